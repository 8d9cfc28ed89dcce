/*
 * Lists the recorded events of one camera device, and lets the user search, page, play, download,
 * share and delete them. Requests go out through an EventController or the CameraDevice, and every
 * reply comes back as a message to messageHandler on the main thread, which updates eventList and
 * refreshes the adapter. Downloads use a progress dialog: data messages count packets, and
 * refreshPoller's ticks turn those counts into a speed and a remaining-time estimate. Deleting
 * runs in an edit mode, where rows show check boxes; the list is rebuilt only after every removal
 * reply has arrived.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.atomslabs.sighthd.R;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.velvalia.liveview.BdVideoPlayback;
import com.velvalia.liveview.VideoPlayback;

import core.protocol.data.DownloadProgress;
import core.protocol.data.EventFileNames;
import core.protocol.data.EventItem;
import core.protocol.data.EventSearchResult;
import core.protocol.data.RemoveEventResult;
import core.device.CameraDevice;
import core.device.DeviceManager;
import core.text.TextFormatter;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This page used to list all recording video event.
 */

public class ActivityEventList extends Activity implements CountdownTimer.CountdownListener {

     /**
      * Set in onCreate and used as the Context for the pickers, the inflaters and the "tips"
      * preferences, so the dialogs depend on onCreate having run.
      */
     public static ActivityEventList activeInstance;
     /**
      * The static download dialog and counters below are shared by every instance.
      * updateDownloadSpeed reads them once per tick, and showDownloadProgress resets them.
      */
     private static ProgressDialog downloadDialog;
     /**
      * Packets counted since the last speed update; incrementPacketCount raises it and
      * updateDownloadSpeed sets it back to zero.
      */
     private static long packetCount;
     private static long totalPacketCount;
     private static long speedRecord;
     private static long tick;
     /**
      * Total packet count that the TYPE_START progress message reports; it is the target for the
      * remaining-time estimate.
      */
     private static int downloadTotalCount;
     private int dialogTheme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
     private String logTag = ActivityEventList.class.getSimpleName();
     private boolean debugEnabled = false;
     private EventController eventController;
    private boolean showFilterFirst;
    private boolean useEventTimeline;
    private boolean dataLoaded;
    private CountDownTimer eventTimeLineTimer;
    private boolean useBdPlayer = false;
    private TextView titleText = null;
    private ListView eventListView = null;
    /**
     * Starts as a synchronized list, but an event search reply replaces it with the list from
     * searchResult.getEvents(). Use it only through this field, never through a cached reference.
     */
    private List<EventItem> eventList = Collections.synchronizedList(new LinkedList<EventItem>());
    private int camIndex = 0;
    /**
     * Defaults to -1, so onCreate closes the page if the "P2PDev_index" extra is missing.
     */
    private int deviceIndex = -1;
    private CameraDevice device = null;
    private EventListAdapter adapter;
    private View loadingFooter = null;
    private EventItem selectedEvent = null;
    /**
     * True while rows show their delete check boxes; getView and the handler read it.
     */
    private volatile boolean editMode = false;
    /**
     * Set by the delete button and cleared when delete mode turns on. onBackPressed passes it to
     * setDeleteMode, so a back press in edit mode leaves edit mode.
     */
    private volatile boolean editRequested = false;
    private LinearLayout searchLayout;
    private LinearLayout deleteFileLayout;
    private TextView systemNameText;
    private TextView filterText;
    private LinearLayout chartLayout;
    private ImageView barChartView;
    private LinearLayout deleteConfirmLayout;
    private LinearLayout selectAllLayout;
    /**
     * When true, a confirmed delete calls removeAllEvents instead of removing the checked items
     * one at a time.
     */
    private volatile boolean selectAllFlag = false;
    /**
     * The next three fields track a batch delete. Message 109 raises deletedCount until it reaches
     * expectedDeleteCount, and then keptEvents becomes the list.
     */
    private int expectedDeleteCount = 0;
    private int deletedCount = 0;
    private LinkedList<EventItem> keptEvents = null;
    /**
     * Holds the last search reply; the scroll listener reads its status to decide whether to offer
     * another page.
     */
    private EventSearchResult searchResult;
    private ProgressDialog deleteProgressDialog = null;
    // event filter
    private TextView startDateText;
    private TextView startTimeText;
    private TextView endDateText;
    private TextView endTimeText;
    private Spinner camSpinner;
    private AlertDialog filterDialog = null;
    private int tickCount = 0;
    /**
     * Built with this activity as its listener, so its ticks arrive in onTick.
     * showDownloadProgress starts it, and cancelling or ending the download stops it.
     */
    protected CountdownTimer refreshPoller = new CountdownTimer(this);
    /**
     * False only in delete mode; it stops onBackPressed from closing the page.
     */
    private boolean canQuit = true;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against taps on positions past the list, such as the loading footer or a row
            // that a reload removed.
            if ((eventList.size() == 0) || (eventList.size() <= position)) {
                Log.w(logTag, "onItemClick, error position:" + position + " lise size:" + eventList.size());
                return;
            }

            // showDownloadProgress sets liveViewType to 3 and resetDownloadState sets it back to
            // 1, so taps are ignored while a download dialog is up.
            if (ActivityMain.liveViewType == 3) {
                Log.w(logTag, "onItemClick, Live view type not Download m_LiveViewType=" + ActivityMain.liveViewType);
            } else {
                EventItem event = eventList.get(position);
                Log.v(logTag, "onItemClick, p:" + position + " name:" + getEventName(event.time));
                // There are three paths. A local .mp4 opens in an in-app player with LiveViewType
                // 4. Another local file goes to an external viewer. A file not found locally opens
                // remote playback with LiveViewType 2.
                if (isEventFileExists(event.time)) {
                    if (device.getSettings().getRecordFileExtension().equals(".mp4")) {
                        Intent intent = new Intent();
                        intent.putExtra("index", deviceIndex);
                        intent.putExtra("LiveViewType", 4);
                        intent.putExtra("CamIndex", camIndex);
                        intent.putExtra("PlaybackTime", event.time);
                        // A local file uses BdVideoPlayback only if the device settings do not
                        // require the default player. The remote branch below checks only
                        // useBdPlayer.
                        if (useBdPlayer && !device.getSettings().isDefaultPlayerRequired()) {
                            intent.setClass(ActivityEventList.this, BdVideoPlayback.class);
                        } else {
                            intent.setClass(ActivityEventList.this, VideoPlayback.class);
                        }
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.setDataAndType(getShareUri(event), "video/*");
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("index", deviceIndex);
                    intent.putExtra("LiveViewType", 2);
                    intent.putExtra("CamIndex", camIndex);
                    intent.putExtra("PlaybackTime", event.time);
                    if (device.getSettings().getRecordFileExtension().equals(".mp4")) {
                        if (useBdPlayer ) {
                            intent.setClass(ActivityEventList.this, BdVideoPlayback.class);
                        } else {
                            intent.setClass(ActivityEventList.this, VideoPlayback.class);
                        }
                    } else {
                        intent.setClass(ActivityEventList.this, ActivityPlayBack.class);
                    }
                    startActivity(intent);
                }
            }
        }
    };
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The row taken is the one at the list view's last index, so a list view with fewer
            // rows than eventList has no event there and returns early.
            if ((eventList.size() == 0) || (eventList.size() <= view.getCount() - 1)) {
                return;
            }
            final EventItem event = eventList.get(view.getCount() - 1);
            // The prompt appears only when scrolling stops on the last row and the last search
            // status is not 1. The next page starts at the time of the last listed event and
            // searches the chosen camera.
            if (scrollState == SCROLL_STATE_IDLE &&
                    view.getLastVisiblePosition() == view.getCount() - 1 &&
                    searchResult.getStatus() != 1) {
                // Shows the current search range so the user can confirm before the next page is
                // requested.
                String message = "Start Time: " + eventController.getStartDateTime() + "\nStop Time: " + eventController.getStopDateTime();
                AlertDialog dialog = new AlertDialog.Builder(ActivityEventList.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.dialog_next_page)
                        .setMessage(message)
                        .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts the next page at the last listed event's time.
                                        // reloadEvents runs only if searchEvents reports that a
                                        // request went out (a result above 0).
                                        eventController.setNextPageStart(event.time);
                                        if (eventController.searchEvents(camIndex) > 0) {
                                            reloadEvents();
                                        }
                                    }
                                })
                        .setNegativeButton(TextFormatter.format(getText(R.string.btn_back)), null)
                        .create();
                // Stays modal, so paging happens only through the OK button.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            System.out.println("searchOnClickListene");
            showSearchFilterDialog();
        }
    };
    private View.OnClickListener startDateListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Edits the start Calendar returned by eventController, then reads the label back from
            // eventController, so the text always comes from the controller. DatePicker and
            // Calendar both count months from 0, so month passes through unchanged.
            final Calendar c = eventController.getStartCalendar();
            DatePickerDialog dialog = new DatePickerDialog(ActivityEventList.activeInstance, dialogTheme, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                    c.set(year, month, day);
                    startDateText.setText(eventController.getStartDateText());
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    };
    private View.OnClickListener startTimeListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Calendar c = eventController.getStartCalendar();
            // The final false turns off the 24-hour view, so the picker shows AM/PM. Only the hour
            // and minute fields change; the date stays as it was.
            TimePickerDialog dialog = new TimePickerDialog(
                    ActivityEventList.activeInstance,
                    dialogTheme,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker timepicker, int hour, int minute) {
                            c.set(Calendar.HOUR_OF_DAY, hour);
                            c.set(Calendar.MINUTE, minute);
                            startTimeText.setText(eventController.getStartTimeText());
                        }
                    },
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    false);
            dialog.show();
        }
    };
    private View.OnClickListener endDateListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Works the same way as the start-date picker, but on the end Calendar and its label.
            final Calendar cal = eventController.getEndCalendar();
            DatePickerDialog dialog = new DatePickerDialog(
                    ActivityEventList.activeInstance,
                    dialogTheme,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker picker, int year, int month, int day) {
                            cal.set(year, month, day);
                            endDateText.setText(eventController.getEndDateText());
                        }
                    },
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    };
    private View.OnClickListener endTimeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Works the same way as the start-time picker, but on the end Calendar and its label.
            final Calendar c = eventController.getEndCalendar();
            TimePickerDialog dialog = new TimePickerDialog(
                    ActivityEventList.activeInstance,
                    dialogTheme,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker timepicker, int hour, int minute) {
                            c.set(Calendar.HOUR_OF_DAY, hour);
                            c.set(Calendar.MINUTE, minute);
                            endTimeText.setText(eventController.getEndTimeText());
                        }
                    },
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    false);
            dialog.show();
        }
    };
    private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // With no events there is nothing to select, so a toast appears and edit mode is not
            // entered.
            if (eventList.size() == 0) {
                Toast.makeText(ActivityEventList.this, ActivityEventList.this.getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
                return;
            }

            // Both flags are set before setDeleteMode. It clears editRequested again, so
            // back-button handling can tell that delete mode is active.
            editMode = true;
            editRequested = true;

            setDeleteMode(editMode);
         }
    };
    private View.OnClickListener confirmDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventList.size() == 0) {
                return;
            }

            // Scans for at least one checked item; the confirm dialog opens only if one is found.
            boolean isEventSelected = false;
            for (EventItem item : eventList) {
                if (item.checked) {
                    isEventSelected = true;
                    break;
                }
            }

            if (!isEventSelected) {
                Toast.makeText(ActivityEventList.this, getText(R.string.tips_sel_events), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirm();
            }
        }
    };
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventList.size() == 0) {
                return;
            }

            // Each press flips the flag and copies it into every item. The confirm dialog then
            // opens right away, so a second press unchecks everything and still asks.
            selectAllFlag = !selectAllFlag;
            for (EventItem item : eventList) {
                item.checked = selectAllFlag;
            }

            showDeleteConfirm();
        }
    };
    /**
     * Builds the Uri of the event's local record file. The FileProvider authority has to match a
     * provider declared for the app, or getUriForFile throws IllegalArgumentException.
     */
    private Uri getShareUri(EventItem event) {
        File imagePath = new File(getEventFilePath(event.time));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this,
                    "com.atomslabs.sighthd.provider",
                     imagePath);
        } else {
            return Uri.fromFile(imagePath);
        }

    }
    /**
     * Asks before downloading over a mobile network. Ticking the check box stores
     * "mobile_download" at once, and on later taps downloadEvent skips this dialog.
     */
    private void showMobileDownloadDialog() {
        final LayoutInflater factory = LayoutInflater.from(activeInstance);
        final View textEntryView = factory.inflate(R.layout.check_box, null);
        final AlertDialog dialog = (new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)).create();
        TextView alertMessage = textEntryView.findViewById(R.id.textView_alert_msg);
        CheckBox checkBox = textEntryView.findViewById(R.id.checkBox_dontShowAgain);
        Button okButton = textEntryView.findViewById(R.id.btn_mobile_ok);
        Button cancelButton = textEntryView.findViewById(R.id.btn_mobile_cancel);

        checkBox.setText(R.string.tips_dont_show_again);
        checkBox.setTextColor(getResources().getColor(R.color.black));
        alertMessage.setText(R.string.tips_mobile_download);
        alertMessage.setTextColor(getResources().getColor(R.color.black));
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                SharedPreferences sharedPreferences = activeInstance.getSharedPreferences("tips", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("mobile_download", isCheck);
                // apply() writes the preference in the background. Each toggle overwrites the last
                // one, so the final state of the box is what is kept.
                editor.apply();//save data
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the download at the same speed argument (3) as downloadEvent's direct
                // path, then closes the prompt.
                startDownload(3);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setView(textEntryView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The record file name comes from the event time plus the device's extension. That extension
     * also decides whether the item-click and download paths treat the file as .mp4.
     */
    private String getEventName(long time) {
        return EventFileNames.getRecordFileName(time) + this.device.getSettings().getRecordFileExtension();
    }

    /**
     * Searches camera 0 whatever camIndex holds. Before any filter dialog, both are 0.
     */
    private void loadEventsIfAny() {
        if (eventController.searchEvents(0) > 0) {
            reloadEvents();
        }
    }

    private Spinner.OnItemSelectedListener onCamIndexSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only records the choice; the search happens when the filter dialog's OK is pressed.
            camIndex = position;
            System.out.println("onItemSelected(..),m_camIndex=" + camIndex);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    /**
     * Checks the device's snapshot folder on disk; getView calls this on every bind to decide
     * whether to show a thumbnail or request one.
     */
    private boolean hasSnapshot(long time) {
        return new File(getSnapshotPath(time)).exists();
    }

    /**
     * A local copy counts as downloaded once this path exists. getView, item clicks, sharing and
     * downloading all depend on this check.
     */
    private boolean isEventFileExists(long time) {
        return new File(getEventFilePath(time)).exists();
    }

    private String getEventTimeText(long time) {
        return EventFileNames.formatTime(time, EventFileNames.DISPLAY_FORMAT);
    }

    private String getEventFilePath(long time) {
        return device.getRecordDir() + File.separator + getEventName(time);
    }

    private String getSnapshotPath(long time) {
        String snapShotPathName = device.getSnapshotDir() + File.separator + EventFileNames.getSnapshotFileName(time);
        if (debugEnabled) {
            Log.i(logTag, "getSnapshotPathName, path=" + snapShotPathName);
        }
        return snapShotPathName;
    }

    /**
     * Precondition: selectedEvent is set, as downloadEvent does. Without mounted external storage,
     * only a toast appears and no request is sent.
     */
    private void startDownload(int speed) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            device.requestDownload(speed, 0, camIndex, selectedEvent.time, false);
            showDownloadProgress();
        } else {
            Toast.makeText(this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
        }
    }

    // Shows the current and average download speed and the estimated remaining time.
    public void updateDownloadSpeed(long delta) {
        // tick and totalPacketCount advance even when delta is 0 or less, but then the speed is
        // not computed and packetCount is not cleared.
        tick += 1;
        totalPacketCount += packetCount;
        if (delta <= 0) {
            return;
        }

        synchronized (this) {
            // Example: 100 packets in one tick with delta 1 give 100 × 8 × 4 / 1 = 3,200 Kbps. The
            // average is the sum of the speeds divided by the number of ticks.
            long speed = packetCount * 8L * 4L / delta;
            speedRecord += speed;
            long avgSpeed = speedRecord / tick;
            int remainingTime;
            if (avgSpeed != 0) {
                // Example: a total of 50,000, 10,000 received and an average of 3,200 give (40,000
                // × 32) / 3,200 = 400 seconds. A zero average falls back to 60.
                remainingTime = (int) ((downloadTotalCount - totalPacketCount) * 4L * 8L / avgSpeed);
            } else {
                remainingTime = 60;
            }

            // Locale.US makes %,d group with commas. A time of 60 or more shows as whole minutes
            // (400 becomes 6 minutes), and anything less shows as seconds.
            String message = String.format(Locale.US, "%s\n\n%,d%s%s%,d%s\n%s%,d%s",
                    getResources().getString(R.string.tips_waiting), speed, " Kbps",
                    "(avg. ", avgSpeed, " Kbps)", getText(R.string.txt_RemainingTime),
                    remainingTime >= 60 ? remainingTime / 60 : remainingTime,
                    remainingTime >= 60 ? getText(R.string.txt_minute) : getText(R.string.txt_seconds));
            if (downloadDialog != null) {
                downloadDialog.setMessage(message);
            }

            // Clears the per-tick count for the next interval. A zero speed restarts the average
            // so that stalls do not drag it down forever.
            packetCount = 0;
            if (speed == 0) {
                speedRecord = 0;
                tick = 0;
            }
            // Publishes the estimate on ActivityMain for other screens to read.
            ActivityMain.downloadRemainingTime = remainingTime;
        }
    }


    /**
     * Called from the handler for every data packet; static, so all instances share one counter.
     */
    public static synchronized void incrementPacketCount() {
        packetCount += 1;
    }

    /**
     * Binds eventList to rows. Each row shows the event type, its time, a snapshot, a download or
     * share button, and a delete check box in edit mode.
     */
    public class EventListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        EventListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return eventList.size();
        }

        public Object getItem(int position) {
            return eventList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Disables every row while the list is empty.
         */
        public boolean isEnabled(int position) {
            if (eventList.size() == 0) {
                return false;
            }

            return super.isEnabled(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            EventItem event = (EventItem) this.getItem(position);
            ViewHolder viewHolder;
            // Recycled rows keep the listeners attached when they were created. Only the position
            // tags are rewritten on each bind, so the listeners always find the current row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.event_list_snapshot, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.iconView = convertView.findViewById(R.id.icon);
                viewHolder.eventText = convertView.findViewById(R.id.event);
                viewHolder.timeText = convertView.findViewById(R.id.time);
                viewHolder.snapshotView = convertView.findViewById(R.id.snapshot);
                viewHolder.snapshotView.setOnClickListener(snapshotClickListener);
                viewHolder.eventLayout = convertView.findViewById(R.id.eventLayout);
                viewHolder.downloadButton = convertView.findViewById(R.id.eventDownload);
                viewHolder.downloadButton.setOnClickListener(downloadClickListener);
                viewHolder.checkBox = convertView.findViewById(R.id.check_del);
                viewHolder.checkBox.setOnClickListener(checkBoxClickListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.iconView.setBackgroundResource(R.mipmap.symbol_star);
            viewHolder.eventText.setText(ActivityMain.getEventTypeText(ActivityEventList.this, event.eventType));
            // A status of 0 shows the event type in black; any other status shows it in grey.
            if (event.status == 0) {
                viewHolder.eventText.setTypeface(null, Typeface.NORMAL);
                viewHolder.eventText.setTextColor(Color.BLACK);
            } else {
                viewHolder.eventText.setTypeface(null, Typeface.NORMAL);
                viewHolder.eventText.setTextColor(0xFF999999);
            }

            viewHolder.timeText.setText(getEventTimeText(event.time));
            if (device.getSettings().isDownloadSupported()) {
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                viewHolder.downloadButton.setTag(position);
                // A row with a local file gets a bold red time. If the event_share_enabled
                // resource is true, its button is relabelled to share; the click listener reads
                // that label.
                if (isEventFileExists(event.time)) {
                    viewHolder.timeText.setTypeface(null, Typeface.BOLD);
                    viewHolder.timeText.setTextColor(Color.RED);
                    if (getResources().getBoolean(R.bool.event_share_enabled)) {
                        viewHolder.downloadButton.setText(R.string.btn_share);
                        Drawable top = ContextCompat.getDrawable(context, R.mipmap.btn_event_share_playback);
                        viewHolder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                    }
                } else {
                    viewHolder.timeText.setTypeface(null, Typeface.NORMAL);
                    viewHolder.timeText.setTextColor(Color.BLACK);
                    viewHolder.downloadButton.setText(R.string.btn_download);
                    Drawable top = ContextCompat.getDrawable(context, R.mipmap.btn_event_download_playback);
                    viewHolder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                }
            } else {
                viewHolder.downloadButton.setVisibility(View.GONE);
            }

            viewHolder.checkBox.setTag(position);
            viewHolder.checkBox.setChecked(event.checked);
            viewHolder.snapshotView.setTag(position);
            if (hasSnapshot(event.time)) {
                viewHolder.snapshotView.setImageBitmap(BitmapFactory.decodeFile(getSnapshotPath(event.time)));
                viewHolder.snapshotView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.snapshotView.setVisibility(View.GONE);
                // Requests a missing snapshot only after the timeline message (529) has set
                // dataLoaded. When the snapshot arrives, message 535 rebinds the rows and the file
                // is found.
                if (dataLoaded) {
                    eventController.requestSnapshot(event);// request the missing snapshot
                }
            }

            // In edit mode the download button is hidden and eventLayout is shown. Leaving edit
            // mode restores the button according to the device settings.
            if (editMode) {
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.eventLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.downloadButton.setVisibility(device.getSettings().isDownloadSupported() ? View.VISIBLE : View.GONE);
                viewHolder.eventLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        private View.OnClickListener downloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses between sharing and downloading by the button's current text, which
                // getView sets for each bind.
                final int index = (Integer) view.getTag();
                if (index < 0) {
                    return;
                }
                CharSequence txtDownload = ((TextView) view).getText();
                if (txtDownload.equals(context.getString(R.string.btn_share))) {
                    shareEvent(eventList.get(index));
                } else {
                    Log.v(logTag, "downloadOnClickListener, index:" + index);
                    downloadEvent(eventList.get(index));
                }
            }
        };
        private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                Log.v(logTag, "check_delOnClickListener, index:" + index);
                if (index < 0) {
                    return;
                }
                CheckBox checkBox = (CheckBox) v;
                // Writes the tick straight into the item. Unchecking any row clears selectAllFlag,
                // so a later delete removes only the checked items.
                eventList.get(index).checked = checkBox.isChecked();
                if (!checkBox.isChecked()) {
                    selectAllFlag = false;
                }
            }
        };
        private View.OnClickListener snapshotClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                if (index < 0) {
                    return;
                }

                // Opens the snapshot full screen over a dark overlay; a tap on the image closes
                // it.
                final Dialog imageDialog = new Dialog(ActivityEventList.this, AlertDialog.THEME_HOLO_LIGHT);
                ImageView imageView = new ImageView(ActivityEventList.this);
                imageView.setImageBitmap(BitmapFactory.decodeFile(getSnapshotPath(eventList.get(index).time)));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageDialog.dismiss();
                    }
                });
                imageDialog.addContentView(imageView, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                Window window = imageDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black_dark_overlay)));
                    // Makes the dialog window fill the screen, since the dialog's default size
                    // would wrap the image.
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);
                }
                imageDialog.show();
            }
        };

        private final class ViewHolder {
            public ImageView iconView;
            public ImageView snapshotView;
            public TextView eventText;
            public TextView timeText;
            public TextView downloadButton;
            public FrameLayout eventLayout;
            public CheckBox checkBox;
        }
    }

    /**
     * Shares only when the local file exists; otherwise nothing happens.
     */
    private void shareEvent(EventItem event) {
        selectedEvent = event;
        if (isEventFileExists(selectedEvent.time)) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("video/mp4");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            i.putExtra(Intent.EXTRA_STREAM, getShareUri(event));
            startActivity(Intent.createChooser(i, "Share image using"));
        }
    }
    private void downloadEvent(EventItem event) {
        selectedEvent = event;
        // Stores the event first, because startDownload reads selectedEvent.
        Log.v(logTag, "eventDownload, " + getEventTimeText(selectedEvent.time) + " p2p mode:" + (device.connectionMode == 0));
        SharedPreferences sharedPreferences = activeInstance.getSharedPreferences("tips", 0);
        // The constant comes first, so a null type name (no active network) counts as not mobile
        // and the prompt is skipped.
        if ("mobile".equalsIgnoreCase(getNetworkTypeName())
                && !sharedPreferences.getBoolean("mobile_download", false)) {
            showMobileDownloadDialog();
        } else {
            // An event already on disk is not downloaded again.
            if (isEventFileExists(selectedEvent.time)) {
                Toast.makeText(this, "File exists already.", Toast.LENGTH_SHORT).show();
            } else {
                startDownload(3);
            }
        }
    }

    /**
     * Turning delete mode on only swaps the toolbars and blocks leaving the page. Turning it off
     * also clears selectAllFlag and every item's checked flag, then restores the normal toolbars.
     */
    private void setDeleteMode(boolean isDeleteMode) {
        if (isDeleteMode) {
            editRequested = false;
            canQuit = false;
            deleteFileLayout.setVisibility(View.GONE);
            deleteConfirmLayout.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.VISIBLE);
        } else {
            selectAllFlag = false;
            canQuit = true;
            editMode = false;
            for (EventItem item : eventList) {
                item.checked = false;
            }

            deleteFileLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
            deleteConfirmLayout.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.GONE);
        }

        // Rebinds all rows so the check boxes appear or disappear and the buttons follow the mode.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (debugEnabled) {
            Log.d(logTag, "onBackPressed(): ");
        }

        // Outside delete mode the page closes. In delete mode, editRequested is false after
        // setDeleteMode(true), so the call below leaves edit mode instead.
        if (canQuit){
            quit();
            super.onBackPressed();
        }

        setDeleteMode(editRequested);
    }

    /**
     * Shows the device name with its id in brackets, though that text is then hidden. The
     * R.bool.filter_enabled resource decides whether the filter bar shows, and the bar-chart icon
     * toggles the chart panel.
     */
    private void setupHeader() {
        titleText.setText(R.string.event_list_page_title);
        String txtSystemName = device.getName();
        txtSystemName += "(" + device.deviceId + ")";
        systemNameText.setText(txtSystemName);
        boolean bFilterVisibility = getResources().getBoolean(R.bool.filter_enabled);
        findViewById(R.id.layout_bar_text).setVisibility(bFilterVisibility ? View.VISIBLE : View.GONE);
        systemNameText.setVisibility(View.GONE);
        chartLayout.setVisibility(View.GONE);
        barChartView.setVisibility(View.GONE);
        barChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chartLayout.setVisibility(
                        chartLayout.getVisibility() == View.VISIBLE ?
                                View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * The adapter exists before it is set on the list, and setupHeader runs last because it uses
     * the views found above.
     */
    private void initViews() {
        titleText = findViewById(R.id.actionBarTitle);
        adapter = new EventListAdapter(this);
        eventListView = findViewById(R.id.lstEventList);
        eventListView.setOnItemClickListener(itemClickListener);
        eventListView.setOnScrollListener(scrollListener);
        eventListView.setAdapter(adapter);

        searchLayout = findViewById(R.id.linoutSearchEvent);
        deleteFileLayout = findViewById(R.id.linoutDelRecFile);
        deleteConfirmLayout = findViewById(R.id.linoutDelectConfirm);
        selectAllLayout = findViewById(R.id.linoutSelectAllFiles);
        findViewById(R.id.actionBarBtnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.search_btn).setOnClickListener(searchClickListener);
        findViewById(R.id.del_recfile_btn).setOnClickListener(deleteButtonListener);
        findViewById(R.id.del_confirm_btn).setOnClickListener(confirmDeleteListener);
        // del_cancel_btn runs the select-all toggle.
        findViewById(R.id.del_cancel_btn).setOnClickListener(selectAllListener);
        loadingFooter = getLayoutInflater().inflate(R.layout.loading_grid, null);

        systemNameText = findViewById(R.id.txt_system_name);
        filterText = findViewById(R.id.txt_filter);
        chartLayout = findViewById(R.id.LinearLayoutEventChart);
        barChartView = findViewById(R.id.ImageViewBarChart);
        setupHeader();
    }

    /**
     * Returns the active network's type name, or null when no network is active.
     */
    private String getNetworkTypeName() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            return info.getTypeName();
        } else {
            return null;
        }
    }

    private void quit() {
        if (debugEnabled) {
            Log.d(logTag, "quit(): ");
        }
        finish();
        return;
    }

    /**
     * Clears the list and shows a loading footer until a reply arrives. Any message to
     * messageHandler removes the footer and re-enables searching.
     */
    private void reloadEvents() {
        filterText.setText(eventController.getFilterText());
        eventList.clear();
        // Checks the footer count so the footer is added only once over repeated reloads.
        if (eventListView.getFooterViewsCount() == 0) {
            eventListView.addFooterView(loadingFooter);
        }

        // Setting the adapter again after adding the footer lets the ListView wrap it with footer
        // support; older Android versions required this.
        eventListView.setAdapter(adapter);
        searchLayout.setEnabled(false);
    }

    /**
     * Runs on every way a download can end. It clears liveViewType so taps work again, and it
     * stops the poller only if a dialog was showing. Rebinding the rows lets newly saved files
     * show as local.
     */
    private synchronized void resetDownloadState() {
        ActivityMain.liveViewType = 1;
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
            refreshPoller.stop();
        }
        adapter.notifyDataSetChanged();
    }
    private synchronized void dismissDeleteProgress() {
        if (deleteProgressDialog != null) {
            deleteProgressDialog.dismiss();
            deleteProgressDialog = null;
        }
    }

    /**
     * The field is not cleared here, so a later call may dismiss a dialog that is already closed.
     */
    private void dismissFilterDialog() {
        if (filterDialog != null) {
            filterDialog.dismiss();
        }
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.event_view);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activeInstance = this;
        if (getIntent() != null) {
            // The device index comes from the "P2PDev_index" extra and must be in range of
            // DeviceManager's list.
            deviceIndex = getIntent().getIntExtra("P2PDev_index", -1);
        }
        if (deviceIndex >= 0 && deviceIndex < DeviceManager.getInstance(activeInstance).getDevices().size()) {
            showFilterFirst = this.getResources().getBoolean(R.bool.show_event_filter_dialog_first);
            useEventTimeline = getResources().getBoolean(R.bool.event_timeline_enabled);
            device = DeviceManager.getInstance(activeInstance).getDevices().get(deviceIndex);
            // The controller reports back through messageHandler, so every search, timeline and
            // snapshot reply goes through the handler's switch.
            eventController = new EventController(device, messageHandler, useEventTimeline);
            eventController.setChart(findViewById(R.id.chart1));
            eventController.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, Highlight highlight) {
                    // Picking a chart bar narrows the range; the filter text updates only when
                    // selectChartEntry returns above 0.
                    if(eventController.selectChartEntry(camIndex, entry, highlight) > 0){
                        filterText.setText(eventController.getFilterText());
                    }
                }

                @Override
                public void onNothingSelected() {
                }
            });

            // Views are found before the first load, because the loading paths write to
            // filterText, the list and the footer.
            initViews();
            startInitialLoad();
        } else {
            // With no such device there is nothing to list, so the page closes.
            finish();
            return;
        }

        // Runs only for a valid device, since the else branch returns; the page starts out of
        // delete mode.
        selectAllLayout.setVisibility(View.GONE);
        deleteConfirmLayout.setVisibility(View.GONE);
    }

    /**
     * Chooses the first load: the filter dialog, a short timer that gives the timeline message a
     * chance to arrive first, or a search right away.
     */
    private void startInitialLoad() {
        if(showFilterFirst){
            showSearchFilterDialog();
        } else if(useEventTimeline) {
            startTimelineTimer();
        } else {
            loadEventsIfAny();
        }
    }

    private void showDeleteConfirm() {
        new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT)
                .setMessage(getText(R.string.tips_del_events))
                .setPositiveButton(TextFormatter.format(getText(R.string.btn_yes)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(logTag, "showDeletDialog, m_bSelAll?" + selectAllFlag);
                                // Select-all sends one removeAllEvents and clears the list only if
                                // the call returns above 0. Otherwise each checked item gets its
                                // own removeEvent, with a 4 ms pause between requests on this
                                // thread.
                                if (selectAllFlag) {
                                      if(eventController.removeAllEvents(camIndex) > 0) {
                                          eventList.clear();
                                          adapter.notifyDataSetChanged();
                                     }
                                } else {
                                    deletedCount = 0;
                                    expectedDeleteCount = 0;
                                    // keptEvents collects the unchecked items that stay. Once
                                    // every removal reply has arrived, message 109 replaces the
                                    // list with them.
                                    keptEvents = new LinkedList<EventItem>();
                                    for (EventItem item : eventList) {
                                        if (item.checked) {
                                            expectedDeleteCount++;
                                            device.removeEvent(camIndex, item.time);
                                            try {
                                                Thread.sleep(4);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            keptEvents.add(item);
                                        }
                                    }
                                }

                                // The progress dialog closes when message 109 or 107 arrives, or
                                // after 5 seconds, whichever comes first.
                                showDeletingProgress();
                                messageHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityEventList.this.dismissDeleteProgress();
                                    }
                                }, 5000);

                                // setDeleteMode(false) clears every checked flag. keptEvents was
                                // already filled, so the list rebuilt later does not depend on
                                // those flags.
                                editMode = false;
                                setDeleteMode(editMode);
                            }
                        }).setNegativeButton(TextFormatter.format(getText(R.string.btn_no)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editMode = false;
                        setDeleteMode(editMode);
                    }
            }).show();
    }

    /**
     * Sets liveViewType to 3, which the item-click and progress handlers check. Any earlier dialog
     * is closed first, so only one download dialog is ever tracked.
     */
    private void showDownloadProgress() {
        ActivityMain.liveViewType = 3;
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }

        downloadDialog = new ProgressDialog(this,AlertDialog.THEME_HOLO_LIGHT);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setTitle(R.string.dialog_video_download);
        downloadDialog.setCancelable(false);
        downloadDialog.setProgress(0);
        downloadDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        refreshPoller.stop();
                        // stopDownload runs on a new thread so the button handler returns at once.
                        // The dialog stays up until a progress message calls resetDownloadState.
                        new Thread(new Runnable() {
                            public void run() {
                                device.stopDownload(true);
                            }
                        }).start();
                    }
                });

        downloadDialog.setMessage(this.getResources().getString(R.string.tips_waiting));
        downloadDialog.show();
        // Resets the speed counters before the poller starts, so the first tick's average covers
        // only this download.
        tickCount = 0;
        totalPacketCount = 0;
        speedRecord = 0;
        tick = 0;
        // A period of 1000 means onTick, and so updateDownloadSpeed, runs about once per second
        // while the dialog is shown.
        refreshPoller.start(1000);
    }

    private void showDeletingProgress() {
        deleteProgressDialog = ProgressDialog.show(this, "", getText(R.string.tips_deleting));
    }
    /**
     * Builds a new dialog each time, so the picker text fields always point at the views now on
     * screen.
     */
    private void showSearchFilterDialog() {
        final LayoutInflater factory = LayoutInflater.from(activeInstance);
        final View textEntryView = factory.inflate(R.layout.event_search, null);
        camSpinner = textEntryView.findViewById(R.id.spinner_cam_index);
        startDateText = textEntryView.findViewById(R.id.btn_event_startdate);
        startTimeText = textEntryView.findViewById(R.id.btn_event_starttime);
        endDateText = textEntryView.findViewById(R.id.btn_event_enddate);
        endTimeText = textEntryView.findViewById(R.id.btn_event_endtime);

        startDateText.setOnClickListener(startDateListener);
        startTimeText.setOnClickListener(startTimeListener);
        endDateText.setOnClickListener(endDateListener);
        endTimeText.setOnClickListener(endTimeListener);
        startDateText.setText(eventController.getStartDateText());
        startTimeText.setText(eventController.getStartTimeText());
        endDateText.setText(eventController.getEndDateText());
        endTimeText.setText(eventController.getEndTimeText());

        camSpinner.setOnItemSelectedListener(onCamIndexSelectedListener);
        String[] camSpinnerItems = DeviceConfigHelper.getInstance(activeInstance).getCameraNames(device.getSettings().getCameraChannels());
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, camSpinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        camSpinner.setAdapter(spinnerAdapter);
        camSpinner.setSelection(camIndex);
        // The camera spinner appears only when the device has more than one camera channel.
        if (camSpinnerItems.length > 1) {
            camSpinner.setVisibility(View.VISIBLE);
        } else {
            camSpinner.setVisibility(View.GONE);
        }

        filterDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.dialog_event_filter).setView(textEntryView)
                .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Searches the camera picked in the spinner. With more than one channel,
                        // the title gets that camera's name, for example "title (name)".
                        if (eventController.searchEvents(camIndex) > 0) {
                            reloadEvents();
                        }

                        if (device.getSettings().getCameraChannels().length > 1 && camSpinner.getSelectedView() instanceof TextView) {
                            String txtCamIndex = ((TextView) camSpinner.getSelectedView()).getText().toString();
                            String txtTitle = getString(R.string.event_list_page_title) + " (" + txtCamIndex + ")";
                            titleText.setText(txtTitle);
                        }
                    }
                }).setNegativeButton(TextFormatter.format(getText(R.string.btn_cancel)), null)
                .create();
        filterDialog.setCanceledOnTouchOutside(false);
        filterDialog.show();
    }
    /**
     * Waits 300 ms, ticking every 100 ms, then loads the first page. A timeline message (529) with
     * arg1 above 0 cancels the timer first, and then no page is loaded.
     */
    private void startTimelineTimer() {
        eventTimeLineTimer = new CountDownTimer(300, 100) {
            public void onFinish() {
                Log.v(logTag, "tryEventTimeLineFunction, onFinish!!");
                loadEventsIfAny();
            }

            public void onTick(long millisUntilFinished) {
                Log.v(logTag, "tryEventTimeLineFunction, onTick!!");
            }
        };
        eventTimeLineTimer.start();

    }

    /**
     * Receives every device and controller reply on the main thread. msg.obj is the sending
     * CameraDevice, the "data" byte array carries the payload, and msg.what picks the case.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final CameraDevice sender = (CameraDevice) msg.obj;
            byte[] response = null;
            if (msg.getData() != null) {
                response = msg.getData().getByteArray("data");
            }

            // Runs for every message, so any reply ends the loading state that reloadEvents set.
            // Search stays disabled while in edit mode.
            eventListView.removeFooterView(loadingFooter);

            if (!editMode){
                searchLayout.setEnabled(true);
            }

            switch (msg.what) {// deposit handle to pass the message
                case 11: // event search response
                    // A reply shorter than the header is ignored, and the list keeps its old
                    // content.
                    if (response == null || response.length < EventSearchResult.HEADER_SIZE) {
                        return;
                    }

                    chartLayout.setVisibility(View.GONE);
                    searchResult = new EventSearchResult(response);
                    // A status of -1 shows the busy dialog and keeps the previous list. Any other
                    // status replaces eventList with the reply's events.
                    if (searchResult.getStatus() == -1) {
                        new AlertDialog.Builder(ActivityEventList.this,AlertDialog.THEME_HOLO_LIGHT)
                                .setMessage(getText(R.string.toast_systembusy))
                                .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)),
                                        null).show();
                    } else {
                        eventList = searchResult.getEvents();
                        if (eventList.size() == 0) {
                            Toast.makeText(ActivityEventList.this, ActivityEventList.this.getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
                        }

                        adapter.notifyDataSetChanged();
                    }

                    break;
                case 8: // download progress
                    // Progress is handled only while liveViewType is neither 1 nor 2, as after
                    // showDownloadProgress sets it to 3.
                    if (ActivityMain.liveViewType == 1
                            || ActivityMain.liveViewType == 2) {
                        return;
                    }

                    if (response == null || response.length < DownloadProgress.HEADER_SIZE) {
                        return;
                    }

                    DownloadProgress progress = new DownloadProgress(response, 0);
                    if (progress.getType() == DownloadProgress.TYPE_START) {
                        if (downloadDialog != null) {
                            // An .mp4 download measures progress by position out of the reported
                            // duration; anything else uses percent out of 100. The data and
                            // position branches below use the dialog's max to tell the two apart.
                            downloadDialog.setMax(device.getSettings().getRecordFileExtension().equals(".mp4") ? progress.getDuration() : 100);
                        }

                        downloadTotalCount = progress.getTotalCount();
                        System.out.println("ActivityEventList, download start totalcount=" + downloadTotalCount);
                    } else if (progress.getType() == DownloadProgress.TYPE_FINISHED) {
                        adapter.notifyDataSetChanged();
                        resetDownloadState();
                        Toast.makeText(ActivityEventList.this, R.string.tips_save8, Toast.LENGTH_SHORT).show();
                    } else if (progress.getType() == 21) {
                        resetDownloadState();
                        Toast.makeText(ActivityEventList.this, R.string.tips_save9, Toast.LENGTH_SHORT).show();
                    } else if (progress.getType() == 19) {
                        resetDownloadState();
                        Toast.makeText(ActivityEventList.this, R.string.tips_download_cancel, Toast.LENGTH_SHORT).show();
                    } else if (progress.getType() == DownloadProgress.TYPE_DATA) {
                        // Each type 15 message counts one packet for the speed estimate that
                        // onTick computes once per second.
                        incrementPacketCount();//record packet
                        if (downloadDialog != null && downloadDialog.getMax() == 100) {
                            downloadDialog.setProgress(progress.getPercent());
                        }
                    } else if (progress.getType() == DownloadProgress.TYPE_POSITION) {
                        if (downloadDialog != null && downloadDialog.getMax() != 100) {
                            downloadDialog.setProgress(progress.getPosition());
                        }
                    } else if (progress.getType() == 240) {
                        resetDownloadState();
                        Toast.makeText(ActivityEventList.this, R.string.playback_void_file, Toast.LENGTH_LONG).show();
                        quit();
                    } else if (progress.getType() == 241) {
                        resetDownloadState();
                        Toast.makeText(ActivityEventList.this, R.string.toast_systembusy, Toast.LENGTH_LONG).show();
                    } else if (progress.getType() == 255) {
                        resetDownloadState();
                        Toast.makeText(ActivityEventList.this, R.string.playback_unknow_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 109: { // single event removed

                    // Counts each removal reply before the length check, so a short reply still
                    // counts. Example: with 3 of 5 rows checked, the third reply swaps in the 2
                    // kept rows.
                    deletedCount++;
                    Log.v(logTag, "REMOVE_EVENT_RESP 1/2 is select all?" + selectAllFlag + " check count (" + deletedCount + "/" + expectedDeleteCount + ")");

                    // The expectedDeleteCount check keeps the list as it is after a select-all
                    // delete, which leaves the count at 0.
                    if (deletedCount >= expectedDeleteCount && expectedDeleteCount > 0) {
                        eventList.clear();
                        if (keptEvents != null) {
                            eventList.addAll(keptEvents);
                        }
                        System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size=" + eventList.size());
                        adapter.notifyDataSetChanged();
                        if (deleteProgressDialog != null) {
                            dismissDeleteProgress();
                        }
                    }

                    if (response == null || response.length < RemoveEventResult.SIZE) {
                        return;
                    }

                    RemoveEventResult result = new RemoveEventResult();
                    result.parse(response, 0);
                    Log.v(logTag, "REMOVE_EVENT_RESP 2/2 result=" + result.getResult() + ",files=" + result.getFileCount() + ",dirs=" + result.getDirCount());
                    break;
                }
                case 107: // event list removed
                    dismissDeleteProgress();
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
                    break;
                // Connection failures close the delete progress and show an offline toast, but the
                // page stays open.
                case CameraDevice.CONN_WRONG_DID:
                case CameraDevice.CONN_WRONG_PASSWORD:
                case CameraDevice.CONN_FAILED:
                    Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_SHORT).show();
                    dismissDeleteProgress();
                    break;
                case 5002:
                // A closed session ends any download and closes the page.
                case CameraDevice.CONN_CLOSED: // session closed
                    if (sender != null) {
                        Log.w(logTag, "handler, P2PDev.CONN_INFO_SESSION_CLOSED, " + sender.deviceId);
                    }

                    Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_LONG).show();
                    resetDownloadState();
                    quit();
                    break;
                case 529: // event time line loaded
                    // dataLoaded lets getView request missing snapshots. The timer cancel, chart
                    // icon and filter update happen only if the timeline has entries and the
                    // filter dialog was not shown first.
                    dataLoaded = true;
                    if (msg.arg1 > 0 && !showFilterFirst) {
                        if (eventTimeLineTimer != null) {
                            eventTimeLineTimer.cancel();
                        }

                        barChartView.setVisibility(View.VISIBLE);
                        dismissFilterDialog();
                        int total = eventController.getTimeLineEventCount(camIndex);
                        // With timeline events for this camera the filter text updates; otherwise
                        // the chart panel opens.
                        if (total > 0) {
                            filterText.setText(eventController.getFilterText());
                        } else {
                            chartLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 535: // event snapshot received
                    adapter.notifyDataSetChanged();
                    break;
                default:
            }
        }
    };

    @Override
    protected void onDestroy() {
        // eventController is null when onCreate closed the page for a bad device index.
        if (eventController != null) {
            this.eventController.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTag, "ActivityEventList onResume");
        // Rebinding when the page returns picks up files saved or snapshots taken while it was
        // hidden.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTick() {
        tickCount++;
        // Any integer modulo 1 is 0, so every tick updates the speed with a delta of 1.
        if (tickCount % 1 == 0) {
            tickCount = 0;
            updateDownloadSpeed(1);
        }
    }
}
