/*
 * Edits a lighting schedule with an on time and an off time, each with its own row of weekday
 * toggles, and returns them to the caller. onCreate binds the views, then readIntentExtras loads
 * the passed times and weekday masks into the views before attaching listeners. Tapping the on or
 * off time text chooses which of the two the single time picker edits, and picker changes are
 * written to that side's hour, minute and text. Save reads the weekday toggles back into masks and
 * returns all values with RESULT_OK; back returns RESULT_CANCELED.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.atomslabs.sighthd.R;

public class ActivityLightingSchedule extends Activity{
    private Button backButton;
    private Button saveButton;
    private LinearLayout weekdayOnLayout;
    private LinearLayout weekdayOffLayout;
    private TextView onTimeText;
    private TextView offTimeText;
    private TimePicker timePicker;
    /**
     * True while the picker edits the off time; false for the on time.
     */
    private boolean offSelected;
    /**
     * Set only around refreshTimeViews after a time tap, so the picker change that refresh causes
     * is not taken as an edit.
     */
    private boolean ignoreNextTimeChange;
    private boolean onEnabled;
    private boolean offEnabled;
    private int onHour;
    private int onMin;
    private int offHour;
    private int offMin;
    /**
     * Weekday bit masks: bit n stands for the nth toggle button in the matching row.
     */
    private int onWeek;
    private int offWeek;
    private String tag = "LightingSchedule";

    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // Any view other than the off time text selects the on time.
            offSelected = v.getId() == R.id.tvScheduleOffTime;
            ignoreNextTimeChange = true;
            refreshTimeViews();
            // Cleared again in case the picker value did not change and no callback used up the
            // flag.
            ignoreNextTimeChange = false;
        }
    };

    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged( TimePicker view, int hourOfDay, int minute ) {
            // The picker update caused by switching between on and off time is not a user edit
            if ( ignoreNextTimeChange ) {
                // Only the first callback is skipped. If the refresh fires a second one, it
                // carries the selected side's own stored values, so writing them back changes
                // nothing.
                ignoreNextTimeChange = false;
                return;
            }
            applyPickedTime( hourOfDay, minute );
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            setResult( RESULT_CANCELED );
            finish();
        }
    };



    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // The masks are read from the toggles only at save time; toggling a day does not
            // update these fields.
            onWeek = readWeekMask(weekdayOnLayout);
            offWeek = readWeekMask(weekdayOffLayout);

            Intent data = new Intent();

            // The enabled flags go back as received; nothing in this activity changes them.
            data.putExtra("onenabled", onEnabled);
            data.putExtra("onHour", onHour);
            data.putExtra("onMin", onMin);
            data.putExtra("onWeek", onWeek);

            data.putExtra("offenabled", offEnabled);
            data.putExtra("offHour", offHour);
            data.putExtra("offMin", offMin);
            data.putExtra("offWeek", offWeek);

            setResult(RESULT_OK, data);

            finish();
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        bindViews();
        readIntentExtras();
    }

    private void refreshTimeViews() {
        // The selected side is drawn opaque and raised, and the other side is faded to 30% and
        // flat.
        onTimeText.setAlpha( offSelected ? 0.3f : 1f );
        onTimeText.setElevation( offSelected ? 0f : 4f );
        onTimeText.setTranslationZ( offSelected ? 0f : 12f );
        offTimeText.setAlpha( offSelected ? 1f : 0.3f );
        offTimeText.setElevation( offSelected ? 4f : 0f );
        offTimeText.setTranslationZ( offSelected ? 12f : 0f );
        // Loads the selected side's stored time into the picker.
        timePicker.setCurrentHour( offSelected ? offHour : onHour );
        timePicker.setCurrentMinute( offSelected ? offMin : onMin );
    }

    private void bindViews() {
        // The layout is set here, so bindViews must run before any view lookup.
        setContentView( R.layout.modify_lighting_schedular );
        backButton = findViewById( R.id.btn_back );
        weekdayOnLayout = findViewById( R.id.llRepeatWeekdayOn );
        weekdayOffLayout = findViewById( R.id.llRepeatWeekdayOff );
        onTimeText = findViewById( R.id.tvScheduleOnTime );
        offTimeText = findViewById( R.id.tvScheduleOffTime );
        timePicker = findViewById( R.id.repeatWeekdayTimePicker );
        saveButton = findViewById( R.id.advtimeScheduleBtnSave );
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        onEnabled = intent.getBooleanExtra( "onenabled", false );
        onHour = intent.getIntExtra( "onHour", 0 );
        onMin = intent.getIntExtra( "onMin", 0 );
        onWeek = intent.getIntExtra( "onWeek", 0 );
        offEnabled = intent.getBooleanExtra( "offenabled", false );
        offHour = intent.getIntExtra( "offHour", 0 );
        offMin = intent.getIntExtra( "offMin", 0 );
        offWeek = intent.getIntExtra( "offWeek", 0 );

        Log.i(tag, "Get settings, weekOn:" + onWeek + " on time:" + formatTime(onHour, onMin) + " weekOff:" + offWeek + " off time:" + formatTime(offHour, offMin));
        // Views are filled before the listeners are attached, so the refresh below sends no picker
        // callback into applyPickedTime.
        applyWeekMask( onWeek, weekdayOnLayout );
        applyWeekMask( offWeek, weekdayOffLayout );
        setTimeText( false, onHour, onMin );
        setTimeText( true, offHour, offMin );
        refreshTimeViews();
        timePicker.setIs24HourView( false );
        timePicker.setOnTimeChangedListener( timeChangedListener );
        onTimeText.setOnClickListener( timeClickListener );
        offTimeText.setOnClickListener( timeClickListener );
        backButton.setOnClickListener( cancelClickListener );
        saveButton.setOnClickListener( saveClickListener );
    }

    /**
     * Writes to whichever side, on or off, is currently selected.
     */
    private void applyPickedTime( int hour, int minute ) {
        setTimeText( offSelected, hour, minute );
    }

    /**
     * Builds a mask from the toggle buttons in order. Children that are not toggle buttons throw
     * on the cast and are skipped without using a bit. For example, if only the second toggle
     * button is checked, the mask is 1 << 1 = 2.
     */
    private int readWeekMask( LinearLayout weekContainer ) {
        int mask = 0;
        int index = 0;
        for ( int i = 0; i < weekContainer.getChildCount(); i++ ) {
            try {
                ToggleButton weekdayButton = ( ToggleButton ) weekContainer.getChildAt( i );
                if ( weekdayButton != null ) {
                    if ( weekdayButton.isChecked() ) {
                        mask |= ( 1 << index );
                    }
                    index++;
                }
            } catch ( ClassCastException ignored ) {
            }
        }
        return mask;
    }

    /**
     * The reverse of readWeekMask with the same bit order, so reading the toggles back without
     * changes gives the same bits for every position that has a button.
     */
    private void applyWeekMask(int mask, LinearLayout weekContainer){
        int index = 0;

        for (int i = 0; i < weekContainer.getChildCount(); i++) {
            try {
                ToggleButton weekdayButton = (ToggleButton) weekContainer.getChildAt(i);
                if (weekdayButton != null) {
                    int bit = 1 << index;
                    weekdayButton.setChecked(( bit & mask ) != 0);
                    index++;
                }
            } catch (ClassCastException e) {
            }
        }
    }

    private void setTimeText( boolean isOffTime, int hour, int minute ) {
        if ( isOffTime ) {
            offHour = hour;
            offMin = minute;
            offTimeText.setText( formatTime( hour, minute ) );
        } else {
            onHour = hour;
            onMin = minute;
            onTimeText.setText( formatTime( hour, minute ) );
        }
    }

    private String formatTime( int hour, int minute ) {
        // Hours above 12 drop by 12, and any hour of 12 or later gets the PM text; so 13:05
        // becomes "01:05" with the PM suffix, and 12 stays 12.
        int displayHour = hour > 12 ? hour - 12 : hour;
        String hourText = padTwo( displayHour );
        String minuteText = padTwo( minute );
        String suffix = hour >= 12 ? getString( R.string.timeSchedulePM ) : getString( R.string.timeScheduleAM );
        return hourText + ":" + minuteText + suffix;
    }

    private static String padTwo( int value ) {
        // Single digits get a leading zero: 7 becomes "07".
        return value >= 10 ? String.valueOf( value ) : "0" + String.valueOf( value );
    }
}
