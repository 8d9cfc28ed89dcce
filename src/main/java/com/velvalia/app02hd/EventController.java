/*
 * Drives one camera's event list. It keeps the search filter in two calendars, sends search,
 * timeline, snapshot and delete requests to the CameraDevice, and forwards the camera's replies to
 * the list's Handler. A timeline reply (529) stores event times per channel, draws channel 0's
 * times as hourly bars and starts a search of that channel. Snapshot replies (535) are written to
 * the camera's snapshot dir before they are forwarded. A picked bar narrows the filter to its
 * hour, and nextPageStart lets one search continue after the last listed event.
 */
package com.velvalia.app02hd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import core.device.CameraDevice;
import core.device.MessageSink;
import core.protocol.ioctrl.ByteUtil;
import core.protocol.data.EventFileNames;
import core.protocol.data.EventItem;
import core.protocol.data.EventSearchResult;

/**
 * The event list's link to one camera: the search filter (start and end time, channel, the next
 * page), the timeline of channel 0's events in the first filter's range as a bar chart (one bar
 * per hour) and its selection, the event snapshots and delete
 * all. It hears the camera's messages and hands them to the list's Handler: what, obj = the
 * camera, Bundle "data" = the payload; for 529 (timeline loaded) arg1 = the number of events.
 */
public class EventController implements MessageSink {
    private static final String TAG = "EventController";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";
    private static final long HOUR_MS = 3600 * 1000L;
    private static final long DAY_MS = 24 * HOUR_MS;

    private final CameraDevice device;
    private final Handler handler;
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    /** The time after which the next search starts (its last event), or 0. */
    private volatile long nextPageStart;
    /** The event times of the last timeline, per channel. */
    private final Map<Integer, List<Long>> timeline = Collections.synchronizedMap(new HashMap<Integer, List<Long>>());
    /** The chart shows this channel's timeline. */
    private final int chartChannel = 0;
    private volatile long chartStart;
    private volatile long chartEnd;
    private final Set<Long> pendingSnapshots = Collections.synchronizedSet(new HashSet<Long>());
    private BarChart chart;
    private OnChartValueSelectedListener chartListener;

    /** Filters the last 24 hours up to the end of today; with useTimeline asks for channel 0's timeline. */
    public EventController(CameraDevice device, Handler handler, boolean useTimeline) {
        this.device = device;
        this.handler = handler;
        long now = System.currentTimeMillis();
        // Start is exactly 24 hours before now, cut to the minute: for example, now 16:27:45 gives
        // yesterday 16:27:00.
        startCalendar.setTimeInMillis(now - DAY_MS);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        // End is moved to the last millisecond of today, so the default range covers parts of two
        // calendar days.
        endCalendar.setTimeInMillis(now);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 999);
        // Registered before the timeline request, so the reply to that request reaches
        // postMessage.
        device.registerListener(this);
        if (useTimeline) {
            requestTimeline();
        }
    }

    public void setChart(BarChart chart) {
        this.chart = chart;
        // Either setter may run first; whichever runs second attaches the listener to the chart.
        if (chart != null && chartListener != null) {
            chart.setOnChartValueSelectedListener(chartListener);
        }
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.chartListener = listener;
        if (chart != null) {
            chart.setOnChartValueSelectedListener(listener);
        }
    }

    /**
     * The picked bar's hour becomes the filter and channel cam is searched in it.
     * Returns &gt; 0 when the filter changed and the search was sent; 0 for another channel than
     * the chart's or an empty bar.
     */
    public int selectChartEntry(int cam, Entry entry, Highlight highlight) {
        if (entry == null || cam != chartChannel || entry.getY() <= 0) {
            return 0;
        }
        // Bar x is the hour index from chartStart. For example, x 3 with chartStart 16:27 gives a
        // filter from 19:27 to 20:26:59.999.
        long start = chartStart + (long) entry.getX() * HOUR_MS;
        startCalendar.setTimeInMillis(start);
        endCalendar.setTimeInMillis(start + HOUR_MS - 1);
        // Clears any page cursor, so the search starts at the bar's hour and not after an event
        // from an earlier list.
        nextPageStart = 0;
        return searchEvents(cam);
    }

    /** The filter's range as text, e.g. "2026-12-14 16:27 ~ 2026-12-15 23:59". */
    public String getFilterText() {
        return getStartDateTime() + " ~ " + getStopDateTime();
    }

    public String getStartDateTime() {
        return EventFileNames.formatTime(startCalendar.getTimeInMillis(), DATE_FORMAT + " " + TIME_FORMAT);
    }

    public String getStopDateTime() {
        return EventFileNames.formatTime(endCalendar.getTimeInMillis(), DATE_FORMAT + " " + TIME_FORMAT);
    }

    /** The filter's start; the caller may change it. */
    public Calendar getStartCalendar() {
        return startCalendar;
    }

    /** The filter's end; the caller may change it. */
    public Calendar getEndCalendar() {
        return endCalendar;
    }

    public String getStartDateText() {
        return EventFileNames.formatTime(startCalendar.getTimeInMillis(), DATE_FORMAT);
    }

    public String getStartTimeText() {
        return EventFileNames.formatTime(startCalendar.getTimeInMillis(), TIME_FORMAT);
    }

    public String getEndDateText() {
        return EventFileNames.formatTime(endCalendar.getTimeInMillis(), DATE_FORMAT);
    }

    public String getEndTimeText() {
        return EventFileNames.formatTime(endCalendar.getTimeInMillis(), TIME_FORMAT);
    }

    /** The next searchEvents lists the events after eventTime (the last one listed). */
    public void setNextPageStart(long eventTime) {
        nextPageStart = eventTime;
    }

    /**
     * Asks the camera for the events of channel in the filter's range (from the next-page start
     * when one is set; it is used once). The reply is message 11. Returns 1 when the request was
     * sent, 0 when the camera is not logged in.
     */
    public int searchEvents(int channel) {
        // Adds 1 ms so the event at nextPageStart is not listed again. For example, a last event
        // at 1000 starts the next page at 1001.
        long start = nextPageStart > 0 ? nextPageStart + 1 : startCalendar.getTimeInMillis();
        // Cleared before sending, so the cursor serves one search only, even when the request is
        // not sent.
        nextPageStart = 0;
        Log.v(TAG, "searchEvents ch" + channel + " " + start + ".." + endCalendar.getTimeInMillis());
        return device.requestEventSearch(channel, start, endCalendar.getTimeInMillis()) ? 1 : 0;
    }

    /**
     * Asks for the event's picture unless it is already asked for; once it is saved at
     * getSnapshotDir()/EventFileNames.getSnapshotFileName(time), message 535 follows.
     */
    public void requestSnapshot(EventItem event) {
        // add is false for a time already pending, which keeps out duplicate requests. A request
        // that cannot be sent is removed again, so a later call can retry it.
        if (pendingSnapshots.add(event.time) && !device.requestEventSnapshot(event.channel, event.time)) {
            pendingSnapshots.remove(event.time);
        }
    }

    /** Asks the camera to remove all events of channel (reply 107); 1 when sent, else 0. */
    public int removeAllEvents(int channel) {
        if (!device.removeAllEvents(channel)) {
            return 0;
        }
        // Drops that channel's timeline and, for channel 0, redraws every bar empty as soon as the
        // request is sent, not when reply 107 arrives.
        timeline.remove(channel);
        if (channel == chartChannel) {
            showChart(new ArrayList<Long>());
        }
        return 1;
    }

    /** The number of events in the last timeline of channel. */
    public int getTimeLineEventCount(int channel) {
        List<Long> times = timeline.get(channel);
        return times == null ? 0 : times.size();
    }

    /** Stops hearing the camera. */
    public void release() {
        device.unregisterListener(this);
    }

    private void requestTimeline() {
        // Fixes the chart's range here. Later filter changes move the list search but not the
        // bars, and selectChartEntry keeps using this start.
        chartStart = startCalendar.getTimeInMillis();
        chartEnd = endCalendar.getTimeInMillis();
        device.requestEventTimeline(chartChannel, chartStart, chartEnd);
    }

    /** One bar per hour of the chart's range, its height the number of events in it. */
    private void showChart(List<Long> times) {
        long range = chartEnd - chartStart;
        // Rounds the range up to whole hours, with at least one bar. For example, with now 16:27
        // the default range is 31 h 33 min minus 1 ms, which gives 32 bars.
        int buckets = (int) Math.max(1, (range + HOUR_MS - 1) / HOUR_MS);
        float[] counts = new float[buckets];
        for (long t : times) {
            // The index is the whole hours since chartStart, so an event 2 h 10 min after
            // chartStart goes to bar 2. Indexes outside 0..buckets-1 are skipped.
            int i = (int) ((t - chartStart) / HOUR_MS);
            if (i >= 0 && i < buckets) {
                counts[i]++;
            }
        }
        final List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < buckets; i++) {
            entries.add(new BarEntry(i, counts[i]));
        }
        // The entries are built on the calling thread, and the chart is only touched on the
        // Handler's thread.
        handler.post(new Runnable() {
            public void run() {
                if (chart != null) {
                    chart.setData(new BarData(new BarDataSet(entries, "events")));
                }
            }
        });
    }

    @Override
    public void postMessage(int what, Object camera, int arg1, int arg2) {
        handler.obtainMessage(what, arg1, arg2, camera).sendToTarget();
    }

    @Override
    public void postMessage(int what, Object camera, byte[] data) {
        int arg1 = 0;
        if (what == 529) {
            if (data == null || data.length < EventSearchResult.HEADER_SIZE) {
                return;
            }
            EventSearchResult result = new EventSearchResult(data);
            List<Long> times = new ArrayList<>();
            for (EventItem item : result.getEvents()) {
                times.add(item.time);
            }
            // Replaces the channel's earlier times; arg1 then tells the list how many events the
            // timeline holds.
            timeline.put(result.getChannel(), times);
            arg1 = times.size();
            if (result.getChannel() == chartChannel) {
                showChart(times);
            }
            // the list shows the events of the whole range once the timeline is known
            if (arg1 > 0) {
                // With no events no search is sent, so the list only gets the 529 message.
                searchEvents(result.getChannel());
            }
        } else if (what == 535) {
            // The first 8 bytes are the event time that keys pendingSnapshots; shorter replies are
            // dropped.
            if (data == null || data.length < 8) {
                return;
            }
            long time = ByteUtil.readLong(data, 0);
            pendingSnapshots.remove(time);
            // Exactly 8 bytes means no picture: the time is no longer pending, so it can be asked
            // for again, but the list is not told.
            if (data.length == 8) {
                return;
            }
            File file = new File(device.getSnapshotDir(), EventFileNames.getSnapshotFileName(time));
            // Writes the picture bytes that follow the time; try-with-resources closes the file
            // even when writing fails.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data, 8, data.length - 8);
            } catch (IOException e) {
                Log.w(TAG, "cannot save " + file + ": " + e);
                // When saving fails the list gets no 535, so it is never pointed at an unsaved
                // file.
                return;
            }
        }
        // Every other message, and any 529 or 535 that got this far, goes to the list with the raw
        // payload under "data".
        Message msg = handler.obtainMessage(what, arg1, 0, camera);
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        msg.setData(bundle);
        msg.sendToTarget();
    }
}
