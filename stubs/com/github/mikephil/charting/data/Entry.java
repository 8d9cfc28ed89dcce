// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): one chart value (x, y).
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;
    private Object data;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Entry(float x, float y, Object data) {
        this(x, y);
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** What the caller attached to the entry, or null. */
    public Object getData() {
        return data;
    }
}
