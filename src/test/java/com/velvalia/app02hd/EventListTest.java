package com.velvalia.app02hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.atomslabs.sighthd.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.liveview.VideoPlayback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import core.device.CameraDevice;
import core.device.DeviceDb;
import core.device.DeviceManager;
import core.protocol.data.EventFileNames;
import standin.CameraServer;
import standin.StandInCamera;
import standin.TestCameras;

/**
 * The event list (ActivityEventList) against a stand-in camera holding 12 events (pages of 10):
 * one test per feature of the page, and a download of an event the camera no longer has.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    private static final String DID = "ABCD-123456-XYZAB";
    private static final String PASSWORD = "secret-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private CameraServer server;
    private StandInCamera standIn;
    private DeviceManager manager;
    private CameraDevice camera;
    private ActivityEventList activity;
    private ListView listView;

    @Before
    public void start() throws Exception {
        // Set before the page opens, because downloads and snapshots in these tests are written to
        // files and read back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // no mobile-network warning before a download
        context.getSharedPreferences("tips", 0).edit().putBoolean("mobile_download", true).commit();
        standIn = new StandInCamera(DID, PASSWORD, "Front door", "OV788");
        // 12 events give one full page of 10 rows and a second page of 2.
        standIn.addEvents(12);
        server = TestCameras.serve(standIn);
        manager = DeviceManager.getInstance(context);
        assertEquals(0, manager.init(new Handler(Looper.getMainLooper()), "localhost:" + server.getPort()));
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        manager.loadDevices(context);
        camera = DeviceManager.getDevice(0);
        manager.connectDevice(camera, 0);
        // Waits until the camera is authorised and has reported a model id other than 0, so the
        // page opens on a fully connected camera.
        waitFor(() -> camera.isAuthorized() && camera.getModel().getModelId() != 0);
        // Set to 1 so that the download tests can check it is back at 1 afterwards.
        ActivityMain.liveViewType = 1;

        Intent intent = new Intent(context, ActivityEventList.class).putExtra("P2PDev_index", 0);
        activity = Robolectric.buildActivity(ActivityEventList.class, intent).setup().get();
        listView = (ListView) activity.findViewById(R.id.lstEventList);
        // The first page shows 10 of the 12 events.
        waitFor(() -> rowCount() == 10);
    }

    @After
    public void stop() {
        // Null when setup failed before the page was built.
        if (activity != null) {
            activity.finish();
        }
        manager.closeAll();
        server.stop();
        // Deinitialises the P2P library so that the next test's init starts fresh.
        PPPP_APIs.PPPP_DeInitialize();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles first so that messages already posted are handled before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            // The sleep gives network threads time to deliver replies between idles.
            Thread.sleep(20);
        }
    }

    private int rowCount() {
        // Footer views are excluded, so only event rows are counted.
        return listView.getCount() - listView.getFooterViewsCount();
    }

    private View row(int position) {
        ListAdapter adapter = listView.getAdapter();
        // Builds a new row view for this position with no view to recycle, so it shows the
        // adapter's current data.
        return adapter.getView(position, null, listView);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private File recordFile(long time) {
        return new File(camera.getRecordDir(), EventFileNames.getRecordFileName(time) + ".mp4");
    }

    /** The frame count the player shows. */
    private static int framesShown(VideoPlayback player) {
        String shown = ((TextView) player.findViewById(R.id.playbackStatus)).getText().toString();
        // Status text that is not all digits counts as 0 frames.
        return shown.matches("\\d+") ? Integer.parseInt(shown) : 0;
    }

    private void download(int position) throws InterruptedException {
        row(position).findViewById(R.id.eventDownload).performClick();
        // The progress dialog appears once the download has started.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void listShowsTheEventsWithTypeAndTime() {
        // Channel 0's event times, in the order the page's rows show them.
        List<Long> times = standIn.getEventTimes(0);
        for (int i = 0; i < 10; i++) {
            View row = row(i);
            long time = times.get(i);
            assertEquals(EventFileNames.formatTime(time, EventFileNames.DISPLAY_FORMAT), text(row, R.id.time));
            // The expected type of row i is 1 + (11 - i) % 5. For example, row 0 gives 1 + 11 % 5
            // = 2 and row 1 gives 1 + 10 % 5 = 1.
            byte type = (byte) (1 + (11 - i) % 5);
            assertEquals(ActivityMain.getEventTypeText(activity, type), text(row, R.id.event));
        }
    }

    @Test
    public void aPageForNoSuchCameraCloses() {
        // No device has index 1, so the page must finish during setup.
        Intent intent = new Intent(context, ActivityEventList.class).putExtra("P2PDev_index", 1);
        ActivityController<ActivityEventList> page = Robolectric.buildActivity(ActivityEventList.class, intent).setup();
        assertTrue(page.get().isFinishing());
        // Takes the finished page through the rest of its lifecycle so that it does not linger
        // into later tests.
        page.pause().stop().destroy();
    }

    /** Sets the filter dialog's start (date and time) and, when given, its end date, then OK. */
    private void filter(Calendar start, Calendar endDate) {
        activity.findViewById(R.id.search_btn).performClick();
        // Each click opens its dialog on top, so getLatestDialog returns the one just opened.
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        pickDate(filter, R.id.btn_event_startdate, start);
        filter.findViewById(R.id.btn_event_starttime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (endDate != null) {
            pickDate(filter, R.id.btn_event_enddate, endDate);
        }
        // OK applies the chosen range and starts a new search on the camera.
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pickDate(AlertDialog filter, int id, Calendar date) {
        filter.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void filterByTimeNarrowsTheListAndAnEmptyRangeSaysSo() throws Exception {
        List<Long> times = standIn.getEventTimes(0);
        Calendar from = Calendar.getInstance();
        // One minute before times.get(7), so the five events from index 7 to 11 remain, with index
        // 7 listed first.
        from.setTimeInMillis(times.get(7) - 60000);
        filter(from, null);
        waitFor(() -> rowCount() == 5);
        assertEquals(EventFileNames.formatTime(times.get(7), EventFileNames.DISPLAY_FORMAT), text(row(0), R.id.time));

        Calendar past = Calendar.getInstance();
        past.add(Calendar.YEAR, -2);
        filter(past, past);
        waitFor(() -> context.getString(R.string.toast_search_no_event).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rowCount());
        String filterText = ((TextView) activity.findViewById(R.id.txt_filter)).getText().toString();
        // The filter text starts with the chosen year, which shows that the range is kept even
        // though nothing matched.
        assertTrue(filterText, filterText.startsWith(String.valueOf(past.get(Calendar.YEAR))));
    }

    @Test
    public void nextPageListsTheRestOfTheChosenCamera() throws Exception {
        long latest = standIn.getEventTimes(0).get(11);
        for (int i = 0; i < 12; i++) {
            // Adds 12 events that getEventTimes(1) then returns, one to twelve minutes before
            // times.get(11). They fill a page of 10 rows and a second page of 2.
            standIn.addEvent(latest - 60000L * (i + 1), 2, 1, 1, null);
        }
        List<Long> times = standIn.getEventTimes(1);
        activity.findViewById(R.id.search_btn).performClick();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner cameras = (Spinner) filter.findViewById(R.id.spinner_cam_index);
        // Picks the second camera entry, which matches getEventTimes(1).
        cameras.setSelection(1);
        // Lets the spinner's selection callback run before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rowCount() == 10
                && text(row(0), R.id.time).equals(EventFileNames.formatTime(times.get(0), EventFileNames.DISPLAY_FORMAT)));

        // Scrolls so that the end of the list, footer included, becomes visible.
        listView.setSelection(9);
        waitFor(() -> listView.getLastVisiblePosition() == listView.getCount() - 1);
        AbsListView.OnScrollListener scroll = shadowOf(listView).getOnScrollListener();
        // Delivers the idle scroll state by hand. With the list at its end, this makes the page
        // ask whether to load the next page.
        scroll.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second page holds the remaining 2 events, and its second row is times.get(11).
        waitFor(() -> rowCount() == 2);
        assertEquals(EventFileNames.formatTime(times.get(11), EventFileNames.DISPLAY_FORMAT), text(row(1), R.id.time));
    }

    @Test
    public void timelineChartAndPickingABar() throws Exception {
        ImageView chartIcon = (ImageView) activity.findViewById(R.id.ImageViewBarChart);
        // Waits for the chart icon to appear before clicking it.
        waitFor(() -> chartIcon.getVisibility() == View.VISIBLE);
        chartIcon.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutEventChart).getVisibility());
        BarChart chart = (BarChart) activity.findViewById(R.id.chart1);
        waitFor(() -> chart.getData() != null);
        BarEntry bar = null;
        BarEntry empty = null;
        float sum = 0;
        // Keeps one bar with events and one bar without. The test needs both kinds to exist.
        for (BarEntry e : chart.getData().getDataSetByIndex(0).getValues()) {
            sum += e.getY();
            if (e.getY() > 0) {
                bar = e;
            } else {
                empty = e;
            }
        }
        // The bar heights add up to 12, so each of the 12 events falls into some bar.
        assertEquals(12f, sum, 0.01);
        TextView filterText = (TextView) activity.findViewById(R.id.txt_filter);
        String before = filterText.getText().toString();
        // Picking an empty bar must change neither the filter text nor the list.
        chart.highlightValue(new Highlight(empty.getX(), 0, 0), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, filterText.getText().toString());
        assertEquals(10, rowCount());

        // Picking a bar with events filters the list to that bar, so the row count must equal the
        // bar's height.
        chart.highlightValue(new Highlight(bar.getX(), bar.getY(), 0), true);
        int expected = (int) bar.getY();
        waitFor(() -> rowCount() == expected);
        assertNotEquals(before, filterText.getText().toString());
    }

    @Test
    public void downloadShowsProgressAndSavesTheFile() throws Exception {
        long time = standIn.getEventTimes(0).get(0);
        standIn.setDownloadPacketIntervalMs(200);
        download(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> progress.getProgress() > 0);
        assertTrue(progress.isShowing());
        // On success the saved toast appears and the progress dialog closes.
        waitFor(() -> context.getString(R.string.tips_save8).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertArrayEquals(standIn.getRecording(0, time), Files.readAllBytes(recordFile(time).toPath()));
        // After the download, the row's button offers share instead of download.
        assertEquals(context.getString(R.string.btn_share), text(row(0), R.id.eventDownload));
    }

    @Test
    public void cancelADownloadMidway() throws Exception {
        long time = standIn.getEventTimes(0).get(1);
        // 300 ms between packets leaves time to press cancel.
        standIn.setDownloadPacketIntervalMs(300);
        download(1);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> progress.getProgress() > 0);
        // The dialog's positive button cancels the download.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> context.getString(R.string.tips_download_cancel).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(recordFile(time).exists());
        // Neither the final file nor a .part file may remain.
        assertFalse(new File(recordFile(time).getPath() + ".part").exists());
        // liveViewType must be back at 1 after the cancel.
        assertEquals(1, ActivityMain.liveViewType);
    }

    @Test
    public void downloadOfAnEventGoneFromTheCameraClosesThePage() throws Exception {
        long time = standIn.getEventTimes(0).get(0);
        // Removes the event on the camera only, so the page still lists a row that the camera no
        // longer has.
        assertTrue(camera.removeEvent(0, time));
        waitFor(() -> !standIn.getEventTimes(0).contains(time));
        download(0);
        waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.playback_void_file), ShadowToast.getTextOfLatestToast());
        assertFalse(recordFile(time).exists());
        // liveViewType is back at 1 even though the page closed on the failure.
        assertEquals(1, ActivityMain.liveViewType);
    }

    @Test
    public void playADownloadedAndARemoteEvent() throws Exception {
        download(0);
        // The file existing and liveViewType being back at 1 together show that the download has
        // finished.
        waitFor(() -> recordFile(standIn.getEventTimes(0).get(0)).exists() && ActivityMain.liveViewType == 1);

        listView.performItemClick(row(0), 0, 0);
        Intent local = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayback.class.getName(), local.getComponent().getClassName());
        // A downloaded event plays locally with LiveViewType 4. A remote one, checked below, uses
        // 2.
        assertEquals(4, local.getIntExtra("LiveViewType", 0));
        VideoPlayback player = Robolectric.buildActivity(VideoPlayback.class, local).setup().get();
        // Two seconds of looper time let the local player show at least two frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(framesShown(player) >= 2);
        player.finish();

        // Row 2 was not downloaded, so it plays from the camera.
        listView.performItemClick(row(2), 2, 2);
        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, remote.getIntExtra("LiveViewType", 0));
        VideoPlayback remotePlayer = Robolectric.buildActivity(VideoPlayback.class, remote).setup().get();
        waitFor(() -> framesShown(remotePlayer) >= 2);
        remotePlayer.finish();
    }

    @Test
    public void shareADownloadedFile() throws Exception {
        download(0);
        // The row's button only offers share once the saved toast has appeared.
        waitFor(() -> context.getString(R.string.tips_save8).equals(ShadowToast.getTextOfLatestToast()));
        // The same button now sends the file through a chooser instead of starting a download.
        row(0).findViewById(R.id.eventDownload).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file goes through the app's content provider authority, not a plain file URI.
        assertEquals("com.atomslabs.sighthd.provider", uri.getAuthority());
    }

    @Test
    public void snapshotThumbnailAndPreview() throws Exception {
        long time = standIn.getEventTimes(0).get(0);
        // The page saves the first event's snapshot under this name in the camera's snapshot
        // directory.
        File snapshot = new File(camera.getSnapshotDir(), EventFileNames.getSnapshotFileName(time));
        waitFor(snapshot::exists);
        waitFor(() -> row(0).findViewById(R.id.snapshot).getVisibility() == View.VISIBLE);
        View thumbnail = row(0).findViewById(R.id.snapshot);
        thumbnail.performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        ImageView image = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // The preview shows the snapshot's bitmap, which is expected to be 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void deleteSelectedRows() throws Exception {
        long time = standIn.getEventTimes(0).get(0);
        // Enters delete mode, which lets each row be checked.
        activity.findViewById(R.id.del_recfile_btn).performClick();
        CheckBox box = (CheckBox) row(0).findViewById(R.id.check_del);
        box.performClick();
        activity.findViewById(R.id.del_confirm_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rowCount() == 9);
        assertFalse(standIn.getEventTimes(0).contains(time));
        assertEquals(11, standIn.getEventTimes(0).size());
        assertNotEquals(EventFileNames.formatTime(time, EventFileNames.DISPLAY_FORMAT), text(row(0), R.id.time));
    }

    @Test
    public void deleteSelectedRowsOfACameraWithoutDownloads() throws Exception {
        // A second camera of another model, holding 2 events, whose rows offer no download.
        StandInCamera hall = new StandInCamera("ABCD-654321-XYZAB", PASSWORD, "Hall", "LC-RAS");
        hall.addEvents(2);
        server.add(hall);
        DeviceDb.addDevice(context, "Hall", hall.getDid(), PASSWORD);
        manager.loadDevices(context);
        // The newly loaded camera is second in the device list, at index 1.
        CameraDevice plain = DeviceManager.getDevice(1);
        manager.connectDevice(plain, 0);
        waitFor(() -> plain.isAuthorized() && plain.getModel().getModelId() != 0);
        activity.finish();
        Intent intent = new Intent(context, ActivityEventList.class).putExtra("P2PDev_index", 1);
        activity = Robolectric.buildActivity(ActivityEventList.class, intent).setup().get();
        listView = (ListView) activity.findViewById(R.id.lstEventList);
        waitFor(() -> rowCount() == 2);
        // This model's rows hide the download button.
        assertEquals(View.GONE, row(0).findViewById(R.id.eventDownload).getVisibility());

        activity.findViewById(R.id.del_recfile_btn).performClick();
        row(0).findViewById(R.id.check_del).performClick();
        activity.findViewById(R.id.del_confirm_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rowCount() == 1 && hall.getEventTimes(0).size() == 1);
    }

    @Test
    public void deleteAll() throws Exception {
        activity.findViewById(R.id.del_recfile_btn).performClick();
        // Here del_cancel_btn leads to a confirmation dialog that deletes every event.
        activity.findViewById(R.id.del_cancel_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Every event must be gone from both the page and the camera.
        waitFor(() -> rowCount() == 0 && standIn.getEventTimes(0).isEmpty());
    }
}
