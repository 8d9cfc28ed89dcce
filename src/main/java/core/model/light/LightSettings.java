/*
 * Holds a floodlight's eight setting values as plain ints, set together by the constructor or
 * setValues and read by getters. No value is range-checked here: keeping intensity within 10..100
 * and the spinner positions valid is left to the code that fills it.
 */
package core.model.light;

/**
 * A floodlight's settings: function, colour, lux and PIR sensitivity (spinner positions), the
 * dimmer intensity in percent (10..100) and how long the light stays on (hours, minutes, seconds).
 */
public class LightSettings {
    private int function;
    private int color;
    private int lux;
    private int sensitivity;
    private int intensity;
    /**
     * The on-time is kept as three parts, not one total: 1 h 30 min is hours 1, minutes 30,
     * seconds 0.
     */
    private int hours;
    private int minutes;
    private int seconds;

    public LightSettings(int function, int color, int lux, int sensitivity, int intensity, int hours, int minutes, int seconds) {
        setValues(function, color, lux, sensitivity, intensity, hours, minutes, seconds);
    }

    /**
     * Replaces all eight values in one call, in the same order as the constructor, which uses it.
     */
    public void setValues(int function, int color, int lux, int sensitivity, int intensity, int hours, int minutes, int seconds) {
        this.function = function;
        this.color = color;
        this.lux = lux;
        this.sensitivity = sensitivity;
        this.intensity = intensity;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public int getFunction() {
        return function;
    }

    public int getColor() {
        return color;
    }

    public int getLux() {
        return lux;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public int getIntensity() {
        return intensity;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }
}
