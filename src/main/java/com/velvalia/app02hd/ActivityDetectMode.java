/*
 * Lets the user pick one detection mode from a list passed in by the calling activity. For some
 * modes it also lets the user tune day and night motion levels or an IPD sensitivity on seek bars.
 * onCreate reads the intent extras, then setupViews loads the stored values into the texts and
 * seek bars before attaching their listeners, and updateVisibility shows the level panels that fit
 * the current selection and device model. Each list click, and each seek-bar drag when it ends,
 * calls sendBackData, which replaces the pending result with an index and all three level values.
 * The activity stays open while a mode with level controls is selected and finishes on any other
 * choice.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.atomslabs.sighthd.R;

public class ActivityDetectMode extends Activity {
    public String tag = ActivityDetectMode.class.getSimpleName();

    private ListView listView;
    private LinearLayout motionLevelLayout;
    private LinearLayout ipdLevelLayout;
    private Context context = null;
    private DetectModeAdapter adapter;
    private String[] functionItems;
    private int selectedIndex;
    private ImageView backButton;
    private TextView titleText;
    private TextView motionDayText;
    private TextView motionNightText;
    private TextView ipdSensitivityText;
    private TextView ipdLowText;
    private TextView ipdHighText;
    private String title;
    /**
     * Empty until readIntentExtras runs; the model-prefix checks in updateVisibility and the
     * adapter compare against it.
     */
    private String deviceModelName = "";
    /**
     * List positions of the software, PIR and IPD modes; -1 when the caller gives none, which
     * matches no list position.
     */
    private int softwareMotionIndex = -1;
    private int pirIndex = -1;
    private int ipdIndex = -1;
    /**
     * When true, the IPD seek bar measures seconds from 1 to 15 instead of Low, Medium and High,
     * and choosing the IPD mode can open its sensitivity panel.
     */
    private boolean externalChimeSetting = false;
    /**
     * Only when set does choosing the PIR mode count like the software mode for showing the motion
     * levels and reporting the index.
     */
    private boolean smartPir = false;
    /**
     * Stored one above the IPD seek bar progress; see setSensitivityValue.
     */
    private int ipdSensitivity;
    private SeekBar daySeekBar;
    private SeekBar nightSeekBar;
    private SeekBar sensitivitySeekBar;
    /**
     * Day and night levels are stored one above the seek bar progress, so a progress of 0 is
     * stored and shown as 1%.
     */
    private int dayValue;
    private int nightValue;


    private SeekBar.OnSeekBarChangeListener daySeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
            // Progress is zero-based while the stored level starts at 1, so a progress of 49
            // stores 50.
            setDayValue( arg1 + 1 );
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports only when the drag ends, not on every step. The index is -1 unless the
            // software mode or a smart PIR mode is selected, as can happen on a DP-D1 model, where
            // the level panel shows for any choice.
            sendBackData(getSelectedMotionIndex());
        }
    };

    private SeekBar.OnSeekBarChangeListener nightSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
            setNightValue( arg1 + 1 );
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sendBackData(getSelectedMotionIndex());
        }
    };

    SeekBar.OnSeekBarChangeListener sensitivitySeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged( SeekBar seekBar, int arg1, boolean arg2 ) {
            // setSensitivityValue adds one itself, so the raw progress is passed on unchanged.
            setSensitivityValue( arg1 );
        }

        @Override
        public void onStartTrackingTouch( SeekBar seekBar ) {
        }

        @Override
        public void onStopTrackingTouch( SeekBar seekBar ) {
            // Sensitivity changes report the IPD index, since updateVisibility shows this panel
            // only while that mode is selected.
            sendBackData(ipdIndex);
        }
    };

    /**
     * True when the selection should show the day and night motion levels: the software mode, or
     * the PIR mode if smart PIR is on.
     */
    private boolean isSoftwareOrPirSelected() {
        return (selectedIndex == softwareMotionIndex || (smartPir && selectedIndex == pirIndex));
    }

    private void updateVisibility() {
        // DP-D1 models show the motion levels whatever mode is chosen, except on the screen whose
        // title is the external door chime type.
        if (deviceModelName.startsWith("DP-D1") &&
                !getString(R.string.txtExternalDoorChimeType).equals(title)) {
            motionLevelLayout.setVisibility(View.VISIBLE);
        } else {
            motionLevelLayout.setVisibility(isSoftwareOrPirSelected() ? View.VISIBLE : View.GONE);
        }
        // The IPD panel needs both the external chime setting and the IPD mode selected.
        ipdLevelLayout.setVisibility(isIpdSelected() ? View.VISIBLE : View.GONE);
    }

    private void bindViews() {
        listView = this.findViewById(R.id.lvContent);
        motionLevelLayout = this.findViewById( R.id.linearLayoutMotionDetectLevel );
        ipdLevelLayout = this.findViewById( R.id.linearLayoutIpdSensitivityLevel );
        titleText = findViewById(R.id.actionBarTitle);
        backButton = findViewById(R.id.actionBarBtnBack);
        motionDayText = this.findViewById( R.id.txtMotionDetectDay );
        motionNightText = this.findViewById( R.id.txtMotionDetectNight );
        ipdSensitivityText = this.findViewById( R.id.txtIpdSensitivity );
        ipdLowText = this.findViewById( R.id.txtIpdLow );
        ipdHighText = this.findViewById( R.id.txtIpdHigh );
        daySeekBar = this.findViewById( R.id.sBarMotionDetectionDay );
        nightSeekBar = this.findViewById( R.id.sBarMotionDetectionNight );
        sensitivitySeekBar = this.findViewById( R.id.sBarSensitivity );
    }

    private void setDayValue(int value) {
        dayValue = value;
        if ( getResources().getBoolean(R.bool.setting_advanced_motion_detect_value_visible ) ) {
            String text = getText(R.string.motion_detection_day) + ":" + value + "%";
            motionDayText.setText(text);
        }
    }

    private void setSensitivityValue(int value) {
        // The stored value is one above the progress; for example, in seconds mode a progress of 9
        // stores and shows 10 seconds.
        ipdSensitivity = value + 1;

        if (externalChimeSetting) {
            // The progress is written only when it differs, so a call from the listener, which
            // passes the current progress, does not set it again.
            if (sensitivitySeekBar.getProgress() != value) {
                sensitivitySeekBar.setProgress(value);
            }
            String text = ipdSensitivity + " " + getString(R.string.txt_seconds);
            ipdSensitivityText.setText(text);
        } else {
            if (sensitivitySeekBar.getProgress() != value) {
                sensitivitySeekBar.setProgress(value);
            }
            // Progress 0 shows Low, 1 shows Medium, and any other value shows High.
            int resourceId = R.string.txtHigh;
            if (value == 0) {
                resourceId = R.string.txtLow;
            } else if (value == 1) {
                resourceId = R.string.txtMedium;
            }
            ipdSensitivityText.setText(resourceId);
        }
    }

    private void setNightValue(int value) {
        nightValue = value;
        if ( getResources().getBoolean(R.bool.setting_advanced_motion_detect_value_visible) ) {
            String text = getText(R.string.motion_detection_night) + ":" + value + "%";
            motionNightText.setText(text);
        }
    }

    private boolean isIpdSelected() {
        return (externalChimeSetting && selectedIndex == ipdIndex);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped row's box is checked at once, and notifyDataSetChanged then redraws every
            // row from selectedIndex, which clears the old row.
            if (view.findViewById(R.id.checkstatus) instanceof CheckBox) {
                ((CheckBox) view.findViewById( R.id.checkstatus )).setChecked(true);
            }
            selectedIndex = position;
            adapter.notifyDataSetChanged();

            // The result is set before deciding whether to stay, so it holds the new index either
            // way.
            sendBackData(position);
            Log.d(tag, "OnItemClickListener pos=" + selectedIndex + " sw index:" + softwareMotionIndex);
            // Modes with a level panel keep the activity open for tuning; any other choice closes
            // it and returns the result just set.
            if (isSoftwareOrPirSelected() || isIpdSelected()) {
                updateVisibility();
            } else {
                finish();
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used only for the adapter's layout inflater.
        context = this.getApplicationContext();
        setContentView( R.layout.advancedsetting_detectmode );

        // Order matters: views must be bound before setupViews fills them, and the extras must be
        // read first so the seek bars start from the passed values.
        bindViews();
        readIntentExtras();
        setupViews();

        adapter = new DetectModeAdapter();
        listView.setAdapter( adapter );
    }

    /**
     * Builds one row per entry in functionItems and checks the row at selectedIndex. Depending on
     * the device model, it also renames or hides some rows.
     */
    class DetectModeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no extras there are no items, so the list is empty instead of failing.
            return functionItems == null ? 0 : functionItems.length;
        }

        @Override
        public Object getItem(int arg0) {
            // Items are identified only by position; the shown text comes from functionItems in
            // getView.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            // Recycled rows are reused as they are; only new rows are inflated.
            if (arg1 == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                arg1 = inflater.inflate(R.layout.advancedsetting_items_inflater_view,
                        arg2, false);
            }

            TextView detectMode = arg1.findViewById(R.id.info);
            CheckBox checkBox = arg1.findViewById(R.id.checkstatus);

            if (arg0 == selectedIndex) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            detectMode.setText(functionItems[arg0]);

            LinearLayout linearLayout = arg1.findViewById(R.id.linearLayout);
            // Reset on every call, because a recycled row may have been hidden earlier for the IPD
            // mode.
            linearLayout.setVisibility(View.VISIBLE);

            // Renaming is skipped on the external door chime type screen. It changes only the
            // shown text, not functionItems, so the returned index is unaffected.
            if(!getString(R.string.txtExternalDoorChimeType).equals(title)) {
                if (deviceModelName.startsWith("DC-X1") || deviceModelName.startsWith("DC-X2")
                        || deviceModelName.startsWith("DC-X1L") || deviceModelName.startsWith("DC-X2L")) {
                    if (getString(R.string.detect_mode_software).equals(detectMode.getText().toString())) {
                        detectMode.setText(getString(R.string.txtChannelMotionDetection));
                    }
                } else if (deviceModelName.startsWith("WAPP-RAS")) {
                    if (getString(R.string.detect_mode_pir).equals(detectMode.getText().toString())) {
                        detectMode.setText(getString(R.string.detect_mode_smartPir));
                    }
                } else if (deviceModelName.startsWith("DP-D1")) {
                    if (getString(R.string.detect_mode_software).equals(detectMode.getText().toString())) {
                        detectMode.setText(getString(R.string.detect_mode_software_detection));
                    } else if (getString(R.string.detect_mode_ipd).equals(detectMode.getText().toString())) {
                        // DP-D1 models hide the IPD row but keep its position, so the other
                        // indexes stay aligned with functionItems.
                        linearLayout.setVisibility(View.GONE);
                    }
                }
            }

            return arg1;
        }

    }

    /**
     * Without extras, the fields keep their initial values and the list stays empty.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            functionItems = bundle.getStringArray("FunctionItems");
            title = bundle.getString("title");
            deviceModelName = bundle.getString("devModelName");
            selectedIndex = bundle.getInt("SelectedItem");
            // A missing index defaults to -1 so that no list position matches it.
            softwareMotionIndex = bundle.getInt("SoftwareMotionIndex", -1);
            pirIndex = bundle.getInt("PirIndex", -1 );
            ipdIndex = bundle.getInt("IpdIndex", -1 );
            // Day and night default to 10, and IPD sensitivity defaults to 0, when the caller
            // passes none.
            dayValue = bundle.getInt("para_sBarMotionDetectDay", 10);
            nightValue = bundle.getInt("para_sBarMotionDetectNight", 10);
            ipdSensitivity = bundle.getInt("para_ipd_sensitivity", 0);
            externalChimeSetting = bundle.getBoolean("ExternalChimeSetting");
            smartPir = bundle.getBoolean("smart_pir");
            Log.v(tag, "81/getDataFromOriginalActivity, SelectedItem=" + selectedIndex);
        } else {
            Log.e(tag, "getDataFromOriginalActivity, get bundle is null");
        }
    }

    private void setupViews() {
        // In seconds mode the bar runs from progress 0 to 14, shown as 1 to 15 seconds; a stored 0
        // counts as unset and becomes 10 seconds.
        if (externalChimeSetting) {
            sensitivitySeekBar.setMax( 14 );
            ipdLowText.setText( "1 " + getString( R.string.txt_seconds ) );
            ipdHighText.setText( "15 " + getString( R.string.txt_seconds ) );

            if (ipdSensitivity == 0) {
                ipdSensitivity = 10;
            }
        }

        titleText.setText( title );
        setDayValue( dayValue );
        setNightValue( nightValue );
        // Set before the listeners are attached, so these initial values send no result. The
        // progress is one below the stored value, as the listeners add one back.
        daySeekBar.setProgress(dayValue - 1);
        nightSeekBar.setProgress(nightValue - 1);
        // Passes one below the stored value because setSensitivityValue adds it back; for example,
        // 10 seconds gives a progress of 9.
        setSensitivityValue(ipdSensitivity - 1);
        daySeekBar.setOnSeekBarChangeListener(daySeekBarListener);
        nightSeekBar.setOnSeekBarChangeListener(nightSeekBarListener);
        sensitivitySeekBar.setOnSeekBarChangeListener(sensitivitySeekBarListener);

        listView.setOnItemClickListener(itemClickListener);
        backButton.setOnClickListener(backClickListener);

        // Runs last so panel visibility reflects the values read from the extras.
        updateVisibility();
    }

    /**
     * Uses the same test as isSoftwareOrPirSelected and returns selectedIndex when it passes,
     * otherwise -1.
     */
    private int getSelectedMotionIndex() {
        return (selectedIndex == softwareMotionIndex || (smartPir && selectedIndex == pirIndex)) ? selectedIndex : -1;
    }

    /**
     * Sets the pending result without finishing. Each call replaces the one before, so when the
     * activity closes the caller gets the values from the last call, always with RESULT_OK, even
     * if the user then taps back.
     */
    private void sendBackData(int index) {
        Log.v(tag, "sendBackData, index:" + index + " Dat:" + dayValue + " Night:" + nightValue );
        Intent data = new Intent();
        data.putExtra("IndexOfFunctionItems", index);
        data.putExtra("para_sBarMotionDetectDay", dayValue);
        data.putExtra("para_sBarMotionDetectNight", nightValue);
        data.putExtra("para_ipd_sensitivity", ipdSensitivity);
        setResult(RESULT_OK, data);
    }
}
