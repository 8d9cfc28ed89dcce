/*
 * Edits one LightSettings object in a custom dialog. applySettings or setSettingValues load the
 * fields, and show builds the views from them. Each spinner, picker and the seek bar writes
 * straight back into those fields, and the save button copies them into the loaded object and
 * hands it to the SettingsListener. The dimmer is held as a seek bar step and converted to and
 * from a percentage at load and save. A nested dialog edits the minutes and seconds, and choosing
 * function 1 disables the time, lux and sensitivity controls.
 */
package com.app.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.atomslabs.sighthd.R;

import core.model.light.LightSettings;

import java.util.Locale;

public class LightSettingDialog {
    private Context context;
    private int themeId;
    private AlertDialog dialog;
    private TextView timeText, timeValueText, luxText, sensitivityText;
    private Spinner functionSpinner, colorSpinner, luxSpinner, sensitivitySpinner;
    private LinearLayout timeLayout;

    /**
     * Defaults before any load: function, color, lux and sensitivity at index 0, a 00:15 time, and
     * dimmer step 4, which saves as 50%.
     */
    private int hours = 0, minutes = 0, seconds = 15, functionValue = 0, colorValue = 0, luxValue = 0, sensitivityValue = 0, dimmerLevel = 4;
    private LightSettings settings;
    private SettingsListener listener;

    // The dimmer is kept as a seek bar step (0..9), shown as 10%..100%.
    private int getDimmerPercent() {
        return (dimmerLevel + 1) * 10;
    }

    private void setDimmerLevel(int level) {
        // Integer division drops the units digit, so an intensity of 55 becomes step 4 and is
        // saved back as 50.
        dimmerLevel = level / 10 - 1;
    }

    public LightSettingDialog(Context context, int themeId) {
        this.context = context;
        this.themeId = themeId;
    }

    /**
     * The reference is kept because the save button writes the edited values into this same
     * object. This call must come before a save that has a listener set.
     */
    public void applySettings(LightSettings settings) {
        this.settings = settings;
        setSettingValues(settings.getFunction(), settings.getColor(), settings.getLux(), settings.getSensitivity(), settings.getIntensity(), settings.getHours(), settings.getMinutes(), settings.getSeconds());
    }

    /**
     * All values are spinner positions except intensity, which is a percentage. Hours are carried
     * through unchanged, since no control edits them.
     */
    public void setSettingValues(int function, int color, int lux, int sensitivity, int intensity, int hours, int minutes, int seconds) {
        functionValue = function;
        colorValue = color;
        luxValue = lux;
        sensitivityValue = sensitivity;
        setDimmerLevel(intensity);
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    public AlertDialog show() {
        dialog = new AlertDialog.Builder(context, themeId).create();
        // The dialog is shown before the layout is set, because an AlertDialog installs its own
        // content when first shown and would otherwise replace this layout.
        dialog.show();
        dialog.setContentView(R.layout.liveview_light_setting);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background means only the layout's own background is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        timeLayout = dialog.findViewById(R.id.linout_light_time);
        timeText = dialog.findViewById(R.id.txtTime);
        timeValueText = dialog.findViewById(R.id.tv_light_time);
        luxText = dialog.findViewById(R.id.txtLux);
        sensitivityText = dialog.findViewById(R.id.txtSensitivty);
        functionSpinner = dialog.findViewById(R.id.spin_light_function);
        colorSpinner = dialog.findViewById(R.id.spin_light_color);
        luxSpinner = dialog.findViewById(R.id.spin_light_lux);
        sensitivitySpinner = dialog.findViewById(R.id.spin_light_sensitivity);

        updateTimeText(hours, minutes, seconds);

        dialog.findViewById(R.id.btn_light_setting_save).setOnClickListener(view -> {
            if (listener != null) {
                // Without a listener nothing is written into settings, but the dialog still
                // closes.
                settings.setValues(functionValue, colorValue, luxValue, sensitivityValue, getDimmerPercent(), hours, minutes, seconds);
                listener.onSettingsSaved(settings);
            }
            dialog.dismiss();
        });
        dialog.findViewById(R.id.linout_light_time).setOnClickListener(view -> {
            // Each tap builds a fresh picker dialog, and edits go into the fields as the pickers
            // move, so closing the picker keeps them.
            AlertDialog timeDialog = new AlertDialog.Builder(dialog.getWindow().getContext(), android.R.style.Theme_Material_Light_Dialog_Alert).create();
            timeDialog.show();
            timeDialog.setContentView(R.layout.liveview_light_setting_time_picker);

            final NumberPicker minutesPicker = timeDialog.findViewById(R.id.light_minutes_picker);
            final NumberPicker secondsPicker = timeDialog.findViewById(R.id.light_seconds_picker);

            setupTimePicker(minutesPicker, 0, minutes, (picker, oldVal, newVal) -> {
                minutes = newVal;
                // When minutes is 0 the seconds floor becomes 5, so the shortest time is 00:05;
                // any other minute allows 00 seconds. The seconds picker is set up again so its
                // range follows the new minute.
                setupTimePicker(secondsPicker, (minutes == 0 ? 5 : 0), seconds, (picker2, oldVal2, newVal2) -> seconds = newVal2);
                // Seconds below the new minimum are moved into range; the stored value follows
                // the picker.
                seconds = secondsPicker.getValue();
            });
            // The initial range follows the current minutes; for example, 00:15 opens with seconds
            // limited to 5..59.
            setupTimePicker(secondsPicker, (minutes == 0 ? 5 : 0), seconds, (picker, oldVal, newVal) -> seconds = newVal);
            // The label is refreshed only when the picker dialog closes, not on each scroll.
            timeDialog.setOnDismissListener((dialog1) -> updateTimeText(hours, minutes, seconds));
        });

        setupSpinner(context, functionSpinner, functionValue, R.array.light_function, (adapterView, view, pos, id) -> {
            functionValue = pos;
            // Function position 1 turns off the time, lux and sensitivity controls, but their
            // stored values stay and are still saved.
            boolean enable = !(pos == 1);
            timeLayout.setEnabled(enable);
            timeText.setEnabled(enable);
            timeValueText.setEnabled(enable);
            luxText.setEnabled(enable);
            luxSpinner.setEnabled(enable);
            sensitivityText.setEnabled(enable);
            sensitivitySpinner.setEnabled(enable);
        });
        setupSpinner(context, colorSpinner, colorValue, R.array.light_color, (adapterView, view, pos, id) -> colorValue = pos);
        setupSpinner(context, luxSpinner, luxValue, R.array.light_lux, (adapterView, view, pos, id) -> luxValue = pos);
        setupSpinner(context, sensitivitySpinner, sensitivityValue, R.array.light_sensitivity, (adapterView, view, pos, id) -> sensitivityValue = pos);

        final TextView dimmerText = dialog.findViewById(R.id.txt_light_dimmer);
        dimmerText.setText(String.format(Locale.getDefault(), "%d%%", getDimmerPercent()));
        final SeekBar seekBar = dialog.findViewById(R.id.sbar_pir_sensitivity);
        // Steps 0..9 map to 10%..100% through getDimmerPercent.
        seekBar.setMax(9);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dimmerLevel = progress;
                dimmerText.setText(String.format(Locale.getDefault(), "%d%%", getDimmerPercent()));
            }
        });
        // This is set after the listener is installed, so that when the bar moves to this step the
        // field and label follow the bar's value.
        seekBar.setProgress(dimmerLevel);

        return dialog;
    }

    private void updateTimeText(int hours, int minutes, int seconds) {
        // Hours are left out of the label, so only minutes and seconds show; for example, 1 and 5
        // give "01:05".
        timeValueText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
    }

    /**
     * Max is set before min and value, so the value lands inside the floor..59 range. The
     * formatter pads single digits, so 5 shows as 05.
     */
    private void setupTimePicker(View pickerView, int minValue, int value, NumberPicker.OnValueChangeListener callback) {
        @SuppressLint("WrongViewCast") NumberPicker picker = (NumberPicker) pickerView;
        picker.setMaxValue(59);
        picker.setMinValue(minValue);
        picker.setValue(value);
        picker.setOnValueChangedListener(callback);
        picker.setFormatter(num -> String.format(Locale.getDefault(), "%02d", num));
        picker.invalidate();
    }

    private void setupSpinner(Context context, View spinnerView, int initValue, final int itemsId, final ItemSelectedListener callback) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, itemsId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) spinnerView;
        spinner.setAdapter(adapter);
        // initValue is an index into the resource string array, and it is applied before the
        // listener is attached.
        spinner.setSelection(initValue);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                callback.onItemSelected(adapterView, view, pos, id);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterview) {
            }
        });
    }

    /**
     * A narrow form of the item-selected callback that lets callers pass a lambda;
     * nothing-selected events are dropped.
     */
    private interface ItemSelectedListener {
        void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id);
    }

    /**
     * Receives the same object given to applySettings, already updated with the dialog's values.
     */
    public interface SettingsListener {
        void onSettingsSaved(LightSettings settings);
    }
}
