/*
 * Runs a live view of up to four cameras in a grid, with each slot held as a LiveViewCell bound to
 * a device picked by index from DeviceManager's list. onCreateView reads the slot-to-camera
 * indexes from the arguments, binds each cell to its camera and starts the stream, then starts a
 * ticker that refreshes statistics. Camera events come in through postMessage, are queued on
 * messageHandler, and are routed to the matching cell by camera reference to update overlays,
 * resolution, frame counts, sensor points and light state. Tapping a cell toggles a zoomed
 * single-cell mode with a per-cell control bar, and onDestroyView releases every cell's renderer
 * and stream.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.atomslabs.sighthd.R;
import com.app.view.TouchedTextureView;
import com.app.view.TouchedView;
import com.app.view.ZoomController;

import core.device.CameraDevice;
import core.device.DeviceManager;
import core.device.FrameListener;
import core.device.MessageSink;
import app.device.model.DeviceModel;
import core.net.packet.ByteFormatter;
import core.net.packet.FlashStatus;
import device.sensor.model.SensorInfo;
import core.net.packet.SensorListParser;
import core.net.packet.SessionInfoPacket;
import core.text.TextFormatter;
import core.ui.dialog.DeviceDialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself with every bound camera as both FrameListener and MessageSink, and as the
 * CountdownTimer listener whose onTick drives the periodic statistics refresh.
 */
public class LiveViewFragment extends BaseFragment implements FrameListener, MessageSink,CountdownTimer.CountdownListener {
    String tag = ActivityLiveViewQuad.class.getSimpleName();
    /**
     * When true, extra logging runs and each cell's info panel gets the long-press listener that
     * flips ActivityMain.debugOverride.
     */
    boolean debugMode = false;
    private Context context;
    /**
     * Read by startPlayVideo to pick the stream command and by the spherical layout listener to
     * pick the ratio, as well as by toggleZoom itself.
     */
    private boolean isZoomed = false;
    private LinearLayout quadLayout;
    /**
     * Counts onTick calls so that the statistics work runs on every second tick only.
     */
    private int tickCount = 0;
    private TextView indexText1, indexText2, indexText3, indexText4;
    /**
     * Stays null until initViews fills it with exactly four cells, so every method that loops over
     * it assumes onCreateView has already run.
     */
    private List<LiveViewCell> cells = null;
    /**
     * Started with 1000 in onCreateView and stopped in onDestroyView; its ticks arrive in onTick.
     */
    protected CountdownTimer infoTicker = new CountdownTimer(this);

    /**
     * Walks all four cells and starts playback for each one whose cameraIndex points into the
     * current device list.
     */
    private void startCells() {
        // Setting view mode 1 here is what lets MSG_SD_STATE messages update the recording icon;
        // that case ignores messages in any other mode.
        ActivityMain.m_nViewMode = 1;
        for (int i = 0; i < cells.size(); i++) {
            LiveViewCell cell = cells.get(i);
            // Resets the per-window frame count so the first FPS reading starts from zero.
            cell.frameCounter = 0;
            // Unassigned cells keep cameraIndex -1 and are skipped, and so is an index past the
            // end of the list, which would otherwise make get() throw in startCellPlayback.
            if (cell.cameraIndex < 0 || cell.cameraIndex >= DeviceManager.getInstance(context).getDevices().size()) {
                continue;
            }
            startCellPlayback(i, cell);
        }
    }

    /**
     * Also reached from the OK button of the connection-full dialog; stopCell returns at once for
     * cells with no camera, so repeat calls do no harm.
     */
    private void stopAllCells() {
        if (debugMode)
            Log.d(tag, "quit(): ");
        for (LiveViewCell cell : cells) {
            stopCell(cell);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAllCells();
        infoTicker.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(tag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "onResume");
    }

    /**
     * Builds a cell and caches its child views; a null view yields a cell with every view field
     * null, which the later null checks on those fields tolerate.
     */
    private LiveViewCell createCell(View cellView) {
        LiveViewCell cell = new LiveViewCell();
        if (cellView != null)
        {
            cell.rootView = cellView;
            cell.rootLayout = cellView.findViewById(R.id.liveCellFrameRoot);
            cell.rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
            cell.intercomIcon = cellView.findViewById(R.id.liveCellUsingIntercom);
            cell.recordingIcon = cellView.findViewById(R.id.liveCellRecordingNow);
            cell.ptLayout = cellView.findViewById(R.id.pt_linear_layout);
            cell.offlineLayout = cellView.findViewById(R.id.liveCellOffline);
            cell.resolutionText = cellView.findViewById(R.id.liveCellResolution);
            cell.sessionInfoText = cellView.findViewById(R.id.liveCellSessionInfo);
            cell.touchView = cellView.findViewById(R.id.liveCellTochvLiveView);
            cell.textureView = cellView.findViewById(R.id.liveCellTochvHwDecodeLiveView);
            cell.sphericalPlayer = cellView.findViewById(R.id.spherical_video_player);
            cell.controllerStub = cellView.findViewById(R.id.layout_stub);
            cell.infoSetLayout = cellView.findViewById(R.id.liveCellSessionInfoSet);
            // The cell is stored as the tag so the shared long-click listener can find which cell
            // was pressed.
            cell.infoSetLayout.setTag(cell);
            if (debugMode) {
                cell.infoSetLayout.setOnLongClickListener(cellLongClickListener);
            }
        }

        return cell;
    }

    private void initViews(View rootView) {

        // Keeps the screen on and forces fullscreen for as long as the live view is shown.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        cells = new ArrayList<LiveViewCell>();
        quadLayout = rootView.findViewById(R.id.liveview_img_quad);
        indexText1 = rootView.findViewById(R.id.tv_index1);
        indexText2 = rootView.findViewById(R.id.tv_index2);
        indexText3 = rootView.findViewById(R.id.tv_index3);
        indexText4 = rootView.findViewById(R.id.tv_index4);

        cells.add(createCell(rootView.findViewById(R.id.liveViewCell1)));
        cells.add(createCell(rootView.findViewById(R.id.liveViewCell2)));
        cells.add(createCell(rootView.findViewById(R.id.liveViewCell3)));
        cells.add(createCell(rootView.findViewById(R.id.liveViewCell4)));

        Bundle bundle = getArguments();
        // The argument is a semicolon list of device indexes, one per slot in order: "0;3;5" gives
        // cells 0 to 2 indexes 0, 3 and 5, while cell 3 keeps -1 and is skipped by startCells.
        String selectFragmentArray = bundle.getString("selectFragmentArray");
        String[] result = selectFragmentArray.split(";");
        for (int i = 0; i < result.length; i++) {
            try {
                cells.get(i).cameraIndex = Integer.parseInt(result[i]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Each page holds four slots, so labels run pages*4+1 to pages*4+4: page 1 shows 5 to 8,
        // and the -1 default when the key is absent shows -3 to 0.
        int pages = bundle.getInt("pages", -1);
        indexText1.setText(pages * 4 + 1 + "");
        indexText2.setText(pages * 4 + 2 + "");
        indexText3.setText(pages * 4 + 3 + "");
        indexText4.setText(pages * 4 + 4 + "");
    }

    /**
     * Switches between the grid and a single-cell view; out-of-range indexes are ignored, and the
     * same call both enters and leaves zoom depending on isZoomed.
     */
    private void toggleZoom(int cellIndex) {
        if (cellIndex < 0 || cellIndex >= cells.size()) {
            return;
        }

        // Tracks the position of the current cell in the loops below, since the loops go by
        // element and not by index.
        int i = 0;
        // Leaving zoom shows every cell again, hides the controllers, resumes the paused videos,
        // sets stream mode 3 and stops audio on each bound camera.
        if (isZoomed) {
            isZoomed = false;

            if (quadLayout != null) {
                quadLayout.setVisibility(View.VISIBLE);
            }
            for (LiveViewCell cell : cells) {
                cell.setCellVisibility(View.VISIBLE);
                cell.setControllerVisibility(View.GONE);

                if (cell.camera != null) {
                    cell.camera.resumeVideo();
                    cell.camera.setStreamMode(3);
                    cell.camera.stopAudio();
                }
                i++;
            }
        }
        else
        {
            // Entering zoom shows only the tapped cell and its control bar, starts its audio
            // through startAudio (which also resumes its video), and pauses the video of every
            // other bound camera.
            isZoomed = true;

            if (quadLayout != null) {
                quadLayout.setVisibility(View.GONE);
            }
            for (LiveViewCell cell : cells) {
                cell.setCellVisibility((cellIndex == i)?View.VISIBLE:View.GONE);
                cell.setControllerVisibility((cellIndex == i)?View.VISIBLE:View.GONE);

                if (cell.camera != null) {
                    if (cellIndex == i) {
                        cell.startAudio();
                    } else {
                        cell.camera.pauseVideo();
                    }
                }
                i++;
            }
        }
    }

    @Override
    public void onTick() {//2秒循环
        tickCount++;
        if ((tickCount % 2) == 0) {
            // Resetting to zero keeps the counter from growing without bound.
            tickCount = 0;
            for (LiveViewCell cell : cells) {
                if (cell != null) {
                    // Info text is built before updateFps runs, so it shows the FPS from the
                    // previous window.
                    updateCellInfo(cell);
                    updateFps(cell, 2);

                    if (cell.camera != null) {
                        cell.receivedBytes = cell.camera.getReceivedBytes();
                        // receivedBytes holds the running total of received bytes. The rate
                        // is that total's change over the 2-second window: 600000 now minus 400000
                        // before gives 100000 bytes per second.
                        cell.bitrate = (cell.receivedBytes - cell.lastBytes) / 2;
                        cell.lastBytes = cell.receivedBytes;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.liveview_landscape, null);
        context = getActivity();
        // Reports RESULT_OK to the host activity's caller as soon as the view is created.
        getActivity().setResult(Activity.RESULT_OK);
        initViews(rootView);

        startCells();

        infoTicker.start(1000);
        return rootView;
    }

    /**
     * Looks up the cell's camera by cameraIndex, hooks this fragment up as its listener, binds the
     * cell's views and controls, then requests the stream.
     */
    private void startCellPlayback(int cellIndex, LiveViewCell cell) {
        CameraDevice camera = DeviceManager.getInstance(context).getDevices().get(cell.cameraIndex);
        if (camera == null) {
            return;
        }

        // The casts pick which registerListener overload receives this object, since it implements
        // both interfaces.
        camera.registerListener((FrameListener)this);
        camera.registerListener((MessageSink)this);
        camera.setDecoderType(MainApplication.getInstance().getDecoderType());
        // bindCamera must run first: it resets channel, playState and netSpeed, which
        // startPlayVideo then reads from the cell.
        cell.bindCamera(camera, cellIndex);
        startPlayVideo(
                camera,
                cell.channel,
                cell.playState,
                cell.netSpeed);

        // The pan-tilt layout is shown only for models that report PTZ support.
        cell.ptLayout.setVisibility(( camera.getModel().hasPtz())?View.VISIBLE:View.GONE);
    }

    /**
     * Undoes startCellPlayback: it releases the renderer bindView chose, unregisters both
     * listeners, stops audio and video, and clears the camera so the cell no longer matches in
     * findCellByCamera.
     */
    private void stopCell(LiveViewCell cell) {
        if (cell.camera == null) {
            return;
        }

        // This branch follows the same useSurface and hardware-decode choice as bindView, so only
        // the view that was attached is released.
        if (cell.useSurface) {
            cell.sphericalPlayer.release();
        } else {
            if (cell.camera.isHwDecode()) {
                if (cell.textureView != null) {
                    cell.textureView.release();
                    // Clearing the texture listener keeps surface callbacks from reaching a
                    // released view.
                    cell.textureView.setSurfaceTextureListener(null);
                }
            } else {
                if (cell.touchView != null) {
                    cell.touchView.release();
                }
            }
        }

        if (cell.camera != null) {
            // Unregistering before stopping the stream means messages raised by stopVideo or
            // stopAudio are no longer delivered to this fragment.
            cell.camera.unregisterListener((MessageSink)this);
            cell.camera.unregisterListener((FrameListener)this);
            // Stop commands are sent only to connected cameras; any exception from them is logged
            // and teardown carries on.
            if (cell.camera.isConnected()) {

                try {
                    cell.camera.stopVideo();
                    cell.camera.stopAudio();
                }
                catch(Exception e)
                {
                    Log.e(tag, "Fail to stop AV while Back To Device List");
                }
            }
        }

        if (cell.camera != null) {
            // Clears the flag that startPlayVideo set, then drops the reference; a second stopCell
            // on the same cell returns at its first check.
            cell.camera.enterLiveView = false;
        }
        cell.camera = null;
    }

    /**
     * Marks the camera as in live view and starts its stream with stream command 3, or 0 under the
     * conditions below; a null camera is only logged.
     */
    private void startPlayVideo(CameraDevice camera, int channel, int playState, long netSpeed) {
        if (camera != null) {
            camera.enterLiveView = true;
            int localCmd = 3;
            // The debug long-press toggle of debugOverride and the zoom state both switch the
            // stream request from command 3 to command 0.
            if (ActivityMain.debugOverride
                    || (isZoomed)) {
                localCmd = 0;
            }

            // The last startVideo argument is always false here.
            boolean getAudioType = false;

            // playState is narrowed to a byte for the device call, so only its low 8 bits are
            // sent.
            camera.startVideo(channel, localCmd, (byte) playState, netSpeed,
                    getAudioType);

        } else {
            Log.w(tag, "startPlayVideo, camera == null");
        }
    }

    @Override
    public void onFrame(Bitmap bm, Object obj) {
    }

    @Override
    public void onDataEnd() {
    }

    /**
     * Rebuilds a cell's session text from its connection type, frame rate, measured FPS and byte
     * rate; nothing changes until MSG_SESSION_INFO sets a known connection type.
     */
    private void updateCellInfo(LiveViewCell cell) {
        if (cell == null) {
            return;
        }
        //UI更新
        String connectionString = "";
        // connectionType starts at -1, so the early return below keeps the text blank until the
        // first session info arrives.
        if (cell.connectionType == 0) {
            connectionString = getText(R.string.Direct_Connection).toString();
        } else if (cell.connectionType == 1) {
            connectionString = getText(R.string.Relay_Connection).toString();
        } else {
            return;
        }

        String text = "";
        // Detailed mode shows numbers and device FIFO sizes; otherwise only a quality word is
        // shown and the detail panel is hidden.
        if (CommonSettingsActivity.isDetailedInfoEnabled()) {
            cell.infoSetLayout.setVisibility(View.VISIBLE);
            String rate = ByteFormatter.format(cell.bitrate, true);

            // With N=15, fps 24.5 and a formatted rate R, this yields "<connection>, N=15,
            // 24.5FPS, R/s"; Locale.US keeps the decimal point a dot.
            text = String.format(Locale.US, "%s, N=%d, %sFPS, %s/s",
                    connectionString, cell.frameRate, formatFps(cell.fps), rate);

            if (cell.camera != null) {
                // The net speed and FIFO lines are added only while a camera is bound.
                text += "\n" + "Net speed:" + ByteFormatter.format(cell.camera.getNetSpeed(), true);
                text += "\n" + "FIFO video:" + cell.camera.getVideoFifoSize() + " audio:" + cell.camera.getAudioFifoSize();
            }
        } else {
            cell.infoSetLayout.setVisibility(View.INVISIBLE);

            text = String.format(Locale.US, "%s, N=%d, %s",
                    connectionString, cell.frameRate, qualityLabel(cell.fps));
        }
        cell.sessionInfoText.setText(text);
    }

    @Override
    public void postMessage(int what, Object target, int arg1, int arg2) {
        messageHandler.obtainMessage(what, arg1, arg2, target).sendToTarget();
    }

    @Override
    public void postMessage(int what, Object target, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.obj = target;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    /**
     * Matches by reference, so only the exact CameraDevice object bound to a cell is found;
     * unbound or foreign cameras give null, and the handler cases check for that.
     */
    private LiveViewCell findCellByCamera(CameraDevice camera) {
        for (LiveViewCell cell : cells) {
            if (cell.camera == camera) {
                return cell;
            }
        }

        return null;
    }

    /**
     * Both this method and updateFps lock on the fragment so a frame count cannot be lost between
     * the read and the reset in updateFps.
     */
    private synchronized void countFrame(LiveViewCell cell) {
        cell.frameCounter += 1;
    }

    /**
     * Converts the frames counted in the window into a rate and starts a new window: 50 frames
     * over 2 seconds gives fps 25.0; an elapsed value of zero or less leaves both fps and the
     * counter untouched.
     */
    private synchronized void updateFps(LiveViewCell cell, int elapsed) {
        if (elapsed <= 0) {
            return;
        }
        cell.fps = cell.frameCounter * 1.0 / elapsed;
        cell.frameCounter = 0;
    }

    /**
     * Gives one decimal place with a dot, for example 24.5 for 24.46.
     */
    private String formatFps(double fps) {
        return String.format(Locale.US, "%.1f", fps);
    }

    /**
     * fps up to 5 is Poor, above 5 and below 15 is Normal, and 15 or more is Good: 5.0 gives Poor,
     * 5.5 gives Normal and 15.0 gives Good.
     */
    private String qualityLabel(double fps) {
        String ret = getText(R.string.Poor).toString();
        if (fps > 5 && fps < 15) {
            ret = getText(R.string.Normal).toString();
        } else if (fps >= 15) {
            ret = getText(R.string.Good).toString();
        }
        return ret;
    }

    /**
     * Picks the overlay from the camera's current connInfo rather than from the message code,
     * which is not read here; a cell with no camera is left as it is.
     */
    private void updateOfflineState(LiveViewCell cell, int what) {
        if (cell.camera != null) {
            // Below the connected state the cell is cleared and the offline overlay and hidden
            // recording icon take its place.
            if (cell.camera.connInfo < CameraDevice.CONN_CONNECTED) {
                cell.resolutionText.setText("");
                cell.sessionInfoText.setText("");
                cell.offlineLayout.setVisibility(View.VISIBLE);
                cell.recordingIcon.setVisibility(View.INVISIBLE);
            } else {
                cell.offlineLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attached only in debug mode; flips debugOverride, which changes the stream command used on
     * the next startPlayVideo, and refreshes the pressed cell's text.
     */
    private View.OnLongClickListener cellLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            LiveViewCell cell = (LiveViewCell) view.getTag();
            ActivityMain.debugOverride = !ActivityMain.debugOverride;
            updateCellInfo(cell);
            return true;
        }
    };

    /**
     * Runs camera events queued by postMessage; msg.obj is the camera that sent them, and the
     * matching cell may be null if that camera was unbound.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            CameraDevice camera = (CameraDevice) msg.obj;
            LiveViewCell cell = findCellByCamera(camera);

            Bundle bundle = msg.getData();
            // Only the byte-array form of postMessage attaches "data", so data stays null for
            // messages posted with arg1 and arg2.
            byte[] data = null;
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }

            // Cases that end in break fall through to the shared return true; only the default
            // returns false, which leaves the message to the Handler's own handleMessage.
            switch (msg.what) {
                case CameraDevice.CONN_CONNECTED:
                    if (cell != null) {
                        updateOfflineState(cell, msg.what);
                        Log.d(tag, "handler, CONN_INFO_CONNECTED");
                    }
                    return true;
                case 5002:
                case CameraDevice.CONN_WRONG_DID:
                case CameraDevice.CONN_WRONG_PASSWORD:
                case CameraDevice.CONN_FAILED:
                    if (cell != null) {
                        updateOfflineState(cell, msg.what);
                    }
                    break;
                // Beyond showing the offline overlay, a closed session also makes the cell
                // disconnect its camera.
                case CameraDevice.CONN_CLOSED: //CONN_INFO_SESSION_CLOSED：
                    if (cell != null) {
                        updateOfflineState(cell, msg.what);
                        Log.e(tag, "handler, CONN_INFO_SESSION_CLOSED");
                        if (cell.camera != null) {
                            cell.camera.disconnect();
                        }
                    }
                    break;
                case 8:
                    return true;
                case 101:
                    // The packet is parsed only when the payload is at least
                    // SessionInfoPacket.SIZE bytes long; shorter or missing data is dropped.
                    if (data != null && data.length >= SessionInfoPacket.SIZE) {
                        SessionInfoPacket pkt = new SessionInfoPacket(data, 0);
                        int reason = pkt.getReason();
                        // A reason of 3 or more shows a dialog that cannot be dismissed by
                        // touching outside it; its OK button stops every cell.
                        if (reason >= 3) {
                            AlertDialog dialog = new AlertDialog.Builder(
                                    context, AlertDialog.THEME_HOLO_LIGHT)
                                    .setMessage(
                                            R.string.tips_connection_full)
                                    .setPositiveButton(
                                            TextFormatter
                                                    .format(getText(R.string.btn_ok)),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    stopAllCells();
                                                }
                                            }).create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }
                    return true;

                case 100:
                    // bindView registers this handler with the spherical player using what 100 and
                    // the cell index, so a tap on a spherical view arrives here instead of through
                    // tapListener.
                    toggleZoom(msg.arg1);
                    return true;
                case 5213:
                    if (cell != null) {
                        cell.offlineLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 181:
                    if (cell != null && data != null) {
                        // Replaces the cell's sensor point list, which showPtzDialog needs before
                        // it will open.
                        cell.sensorPoints = new SensorListParser().parse(data);
                    }
                    return true;
                case CameraDevice.MSG_SESSION_INFO:
                    if (cell != null) {
                        // The frame rate and connection type read by updateCellInfo come only from
                        // this message.
                        cell.frameRate = msg.arg1;
                        cell.connectionType = msg.arg2;
                        // While the resolution is still unknown, the session text is refreshed
                        // here; once it is known, this message refreshes the resolution label
                        // instead.
                        if (cell.width == 0 || cell.height == 0) {
                            updateCellInfo(cell);
                        } else {
                            String resolution = String.format(
                                    Locale.US, "%dX%d", cell.width,
                                    cell.height);
                            cell.resolutionText.setText(resolution);
                        }
                    }
                    break;
                case CameraDevice.MSG_SD_STATE: //UI更新
                    // SD state is applied only in view mode 1, which startCells sets.
                    if (ActivityMain.m_nViewMode != 1) {
                        break;
                    }
                    if (cell != null) {
                        // arg2 is stored as sdState; startRecording reads it to refuse a new
                        // recording in states 1, 2 and 3.
                        cell.sdState = msg.arg2;
                        boolean visible = false;
                        // The recording icon is shown only in state 1, and then only if the model
                        // reports recording support or the camera reports an SD card.
                        if (cell.sdState == 1) {
                            DeviceModel model = cell.camera.getModel();
                            visible = model.hasRecording()
                                    || cell.camera.hasSdCard();
                        }
                        cell.recordingIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    }
                    break;
                case CameraDevice.MSG_RESOLUTION: //UI更新
                    if (cell != null) {
                        // Both dimensions must be positive and both must differ from the stored
                        // ones before the resolution is taken: 1280x720 to 1920x1080 updates it,
                        // but 1280x720 to 1280x960 does not.
                        if (msg.arg1 > 0 && msg.arg1 != cell.width) {
                            if (msg.arg2 > 0 && msg.arg2 != cell.height) {
                                Log.i(tag, "AV_RESOLUTION changed, current:"
                                        + cell.width + "x" + cell.height
                                        + " new:" + msg.arg1 + "x" + msg.arg2);
                                cell.width = msg.arg1;
                                cell.height = msg.arg2;
                            }
                        }
                    }

                    // The label is written even when nothing changed, for example "1920X1080"; it
                    // is skipped while either dimension is still zero.
                    if (cell != null) {
                        if (cell.width == 0 || cell.height == 0) {
                            break;
                        }
                        String resolution = String.format(Locale.US,
                                "%dX%d", cell.width, cell.height);
                        cell.resolutionText.setText(resolution);
                    }
                    break;
                case CameraDevice.MSG_FRAME_RECEIVED:
                    if (cell != null) {
                        // A received frame proves the stream is live, so the offline overlay is
                        // hidden before the frame is counted for FPS.
                        if (cell.offlineLayout.getVisibility() == View.VISIBLE) {
                            cell.offlineLayout.setVisibility(View.GONE);
                        }
                        countFrame(cell);
                    }
                    break;
                case 5116:
                    Log.w(tag, "handler, INFO_TRY_AGAIN_LATER");
                    break;
                case 193:
                    // The light state is applied only when the payload was parsed and a cell
                    // matches; setLight then ignores it unless a flash status request is pending.
                    FlashStatus parser = new FlashStatus();
                    if (data != null) {
                        parser.parse(data);
                    }
                    if ((data != null) && (cell != null)) {
                        cell.setLight(parser.getState() == 1);
                    }
                    break;
                case 143:
                    if (data != null) {
                        // The third payload byte selects the toast: 0 shows the rejected message
                        // and 1 the granted one, and any other value shows nothing.
                        if (data[2] == 0) {
                            Toast.makeText(context, R.string.toast_rvdp_door_lock_action_rejected, Toast.LENGTH_SHORT).show();
                        } else {
                            if (data[2] == 1) {
                                Toast.makeText(context, R.string.toast_rvdp_door_lock_action_granted, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                default:
                    return false;
            }

            return true;
        }

    });

    /**
     * Per-slot state: the bound camera, its stream parameters, the statistics shown on screen, the
     * cached child views and the lazily inflated control bar with its handlers.
     */
    class LiveViewCell {
        private int channel = 1;
        /**
         * -1 until MSG_SESSION_INFO supplies a value; 0 and 1 are the only values updateCellInfo
         * displays.
         */
        private int connectionType = -1;
        private int frameRate = 0;
        private int width = 0;
        private int height = 0;
        /**
         * Index into DeviceManager's device list; -1 marks an empty slot.
         */
        private int cameraIndex = -1;
        private int playState = 0;
        /**
         * Frames seen in the current statistics window; written from the handler and reset by
         * updateFps under the fragment lock.
         */
        private int frameCounter = 0;
        private double fps = 0;
        /**
         * Bytes per second computed by onTick from the change in receivedBytes.
         */
        private long bitrate = 0;
        private long lastBytes = 0;
        private long netSpeed = 0;
        private int sdState = 0;
        private boolean audioOn = false;
        private boolean lightOn = false;
        /**
         * Set while a flash status request is outstanding; it makes setLight act once, when the
         * matching reply arrives.
         */
        private boolean pendingLight = false;
        /**
         * True for fisheye models on API levels above 21; it selects the spherical player as the
         * renderer in binding, release and snapshots.
         */
        private boolean useSurface = false;
        /**
         * Filled by message 181 after requestSensorList; showPtzDialog does nothing while it is
         * null.
         */
        private List<SensorInfo> sensorPoints = null;
        /**
         * Non-null only between bindCamera and stopCell; listeners and handler cases check it
         * before use.
         */
        private CameraDevice camera = null;

        private View rootView = null;
        private TouchedView touchView = null;
        private TouchedTextureView textureView = null;
        private SphericalVideoPlayer sphericalPlayer;
        private RelativeLayout rootLayout = null;
        private LinearLayout offlineLayout = null;
        private ImageView intercomIcon = null;
        private ImageView recordingIcon = null;
        private TextView resolutionText = null;
        private TextView sessionInfoText = null;
        private LinearLayout infoSetLayout;
        private ViewStub controllerStub = null;
        private RelativeLayout ptLayout = null;
        private View controllerView = null;

        private TextView snapshotText = null;
        private TextView soundText = null;
        private TextView recText = null;
        private TextView ptzText = null;
        private TextView intercomText = null;
        private TextView lightText = null;
        private TextView doorLock1Text = null;
        private TextView doorLock2Text = null;
        private long receivedBytes;

        /**
         * The spherical player is given this handler in setupSurface; a what of 1 hands the
         * player's decode surface to the camera.
         */
        private Handler surfaceHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    camera.setDecodeSurface(sphericalPlayer.getVideoDecodeSurface());
                    return true;
                }
                return false;
            }
        });

        /**
         * Each control listener gets its cell back from the view tag set in initControls, so one
         * listener object serves only the view it is attached to.
         */
        private View.OnClickListener snapshotClickListener = view -> {
            LiveViewCell cell = (LiveViewCell) view.getTag();
            cell.takeSnapshot();
        };

        private View.OnClickListener soundClickListener = view -> {
            LiveViewCell cell = (LiveViewCell) view.getTag();
            if (cell.camera == null) {
                return;
            }

            cell.toggleSound();
        };

        private View.OnClickListener recordClickListener = view -> {
            LiveViewCell cell = (LiveViewCell) view.getTag();
            if (cell.camera == null) {
                return;
            }

            cell.startRecording();
        };

        private View.OnClickListener ptzClickListener = view -> {
            LiveViewCell cell = (LiveViewCell) view.getTag();
            if (cell.camera == null) {
                return;
            }

            cell.showPtzDialog();
        };

        /**
         * Press-to-talk: pressing starts talk and releasing stops it; returning true consumes
         * every event on the button, and performClick keeps the button's click handling and
         * accessibility support working.
         */
        private View.OnTouchListener intercomTouchListener = (view, event) -> {
            LiveViewCell cell = (LiveViewCell) view.getTag();
            if (cell.camera == null) {
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cell.onTouchDown();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                cell.onTouchUp();
            }
            view.performClick();
            return true;
        };

        /**
         * Uses whichever light the model supports and flips lightOn only when the device call
         * returns zero or more, so a failed switch leaves the button state unchanged.
         */
        private View.OnClickListener lightClickListener = view -> {
            if (camera == null) {
                return;
            }

            boolean newOn = !lightOn;
            int ret = -1;
            if (camera.getModel().hasLight()) {
                ret = camera.switchLight(newOn);
            } else if (camera.getModel().hasFlashLight()) {
                ret = camera.switchFlashLight(newOn);
            }

            if (ret >= 0) {
                lightOn = newOn;
                updateLightButton();
            }
        };

        private View.OnClickListener doorLock1ClickListener = view -> {
            LiveViewCell cell = (LiveViewCell) view.getTag();
            if (cell.camera == null) {
                return;
            }

            cell.openDoorLock1();
        };

        private View.OnClickListener doorLock2ClickListener = view -> {
            LiveViewCell cell = (LiveViewCell) view.getTag();
            if (cell.camera == null) {
                return;
            }

            cell.openDoorLock2();
        };

        /**
         * Saves the current frame as an image when the activity allows it, taking the frame from
         * whichever renderer is active, and reports success or failure with a message.
         */
        private void takeSnapshot() {
            if (ActivityLiveView.canSaveSnapshot()) {
                File dir = new File(
                        Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/snapshot");

                // Above API 29 the folder is under the app's own Downloads directory rather than
                // the external storage root.
                if (Build.VERSION.SDK_INT > 29) {
                    dir = new File(LiveViewFragment.this.getContext().
                            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/snapshot");
                }

                if (!dir.exists()) {
                    try {
                        // A failed mkdir without an exception is not checked here; the save step
                        // then decides success.
                        dir.mkdir();
                    } catch (SecurityException e) {
                        return;
                    }
                }

                String saveResult = dir.getAbsoluteFile() + "/"
                        + ActivityLiveView.getSnapshotFileName();

                Bitmap bm = null;
                // The bitmap source follows the same choice as bindView: spherical player, texture
                // view for hardware decode, or the software view's last frame.
                if (useSurface) {
                    if (sphericalPlayer != null) {
                        bm = sphericalPlayer.getBitmap();
                    }
                } else if ((camera != null) && camera.isHwDecode()) {
                    if (textureView != null) {
                        bm = textureView.getBitmap();
                    }
                } else {
                    if (touchView != null) {
                        bm = touchView.getLastFrame();
                    }
                }

                // Above API 29 the bitmap goes to the gallery, otherwise to saveResult; a null
                // bitmap counts as failure and shows the tips_snapshot0 message.
                if ((bm != null) &&
                        (Build.VERSION.SDK_INT > 29 ? ActivityLiveView.saveToGallery(bm) : ActivityLiveView.saveBitmap(saveResult, bm))) {

                    // The media scan is asked to index saveResult; its completion callback is
                    // empty.
                    MediaScannerConnection.scanFile(context, new String[]{saveResult}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                    ErrorReporter.show(context, getText(
                            R.string.tips_snapshot1)
                            .toString());
                } else {
                    ErrorReporter.show(context, getText(
                            R.string.tips_snapshot0)
                            .toString());
                }
            } else {
                ErrorReporter.show(context, getText(
                        R.string.tips_save1).toString());
            }
        }

        /**
         * Does nothing unless both the sound button and a camera exist.
         */
        private void toggleSound() {
            if (soundText == null) {
                return;
            }

            if (camera == null) {
                return;
            }

            audioOn = !audioOn;
            // The flag and button are updated before the device call so the button reacts at once.
            updateSoundButton(audioOn);

            if (audioOn) {
                // Audio start and stop run on a new thread each time, so they do not block the UI
                // thread; rapid taps can leave several such threads running at once.
                new Thread(() -> camera.startAudio()).start();
            } else {
                new Thread(() -> camera.stopAudio()).start();
            }
        }

        /**
         * Shows the on or off icon and label to match lightOn; lightText must already have been
         * found by initControls.
         */
        private void updateLightButton() {
            if (lightOn) {
                lightText.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.btn_selor_light_on, 0, 0);
                lightText.setText(getText(R.string.light_on)
                    .toString());
            } else {
                lightText.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.btn_selor_light_off, 0, 0);
                lightText
                    .setText(getText(R.string.light_off)
                        .toString());
            }
        }

        /**
         * Shows the PTZ dialog for recording and recalling the sensor preset points.
         */
        private void showPtzDialog() {
            // Opens only after the sensor list has arrived by message 181; until then it logs a
            // warning and returns.
            if (sensorPoints == null) {
                Log.w(tag,
                    "btnPtzOnClickListener, sensor list not ready.");
                return;
            }

            Resources res = getResources();
            final int colorBlack = res.getColor(R.color.black);
            final Dialog dlg = new Dialog(context, R.style.ptzDialog);
            dlg.setContentView(R.layout.ptz_control);
            dlg.findViewById(R.id.btnRecordPoint1)
                .setOnClickListener(view -> {
                    recordPoint(0);
                    dlg.dismiss();
                });
            dlg.findViewById(R.id.btnRecordPoint2)
                .setOnClickListener(view -> {
                    recordPoint(1);
                    dlg.dismiss();
                });
            dlg.findViewById(R.id.btnRecordPoint3)
                .setOnClickListener(view -> {
                    recordPoint(2);
                    dlg.dismiss();
                });

            // A go-to row is enabled and drawn in black only when that point exists in the list
            // and is marked saved; other rows keep their layout defaults and get no listener.
            if ((sensorPoints.size() > 0)
                && sensorPoints.get(0).isSaved()) {
                ((ImageView) dlg
                    .findViewById(R.id.ivPtzPoint1))
                    .setImageResource(R.drawable.btn_selor_point1);
                ((TextView) dlg
                    .findViewById(R.id.tvPtzPoint1))
                    .setTextColor(colorBlack);
                dlg.findViewById(R.id.ptzLlGoToPoint1)
                    .setOnClickListener(view -> {
                        goToPoint(0);
                        dlg.dismiss();
                    });
            }
            if ((sensorPoints.size() > 1)
                && sensorPoints.get(1).isSaved()) {
                ((ImageView) dlg
                    .findViewById(R.id.ivPtzPoint2))
                    .setImageResource(R.drawable.btn_selor_point2);
                ((TextView) dlg
                    .findViewById(R.id.tvPtzPoint2))
                    .setTextColor(colorBlack);
                dlg.findViewById(R.id.ptzLlGoToPoint2)
                    .setOnClickListener(view -> {
                        goToPoint(1);
                        dlg.dismiss();
                    });
            }
            if ((sensorPoints.size() > 2)
                && sensorPoints.get(2).isSaved()) {
                ((ImageView) dlg
                    .findViewById(R.id.ivPtzPoint3))
                    .setImageResource(R.drawable.btn_selor_point3);
                ((TextView) dlg
                    .findViewById(R.id.tvPtzPoint3))
                    .setTextColor(colorBlack);
                dlg.findViewById(R.id.ptzLlGoToPoint3)
                    .setOnClickListener(view -> {
                        goToPoint(2);
                        dlg.dismiss();
                    });
            }
            // Calibration sends PTZ command 16 with argument 0 and shows a non-cancelable progress
            // bar with max 10; CalibrationTimer is given 10000 and 1000 along with that dialog.
            dlg.findViewById(R.id.btnCalibration)
                .setOnClickListener(view -> {
                    dlg.dismiss();
                    if(camera != null) {
                        camera.sendPtzCommand(16, 0);

                        final ProgressDialog sysCalibrationProgress = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
                        sysCalibrationProgress.setTitle("System Calibration");
                        sysCalibrationProgress.setMessage("Please wait a moment...");
                        sysCalibrationProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        sysCalibrationProgress.setMax(10);
                        sysCalibrationProgress.setProgress(1);
                        sysCalibrationProgress.setCancelable(false);
                        sysCalibrationProgress.setProgressNumberFormat(null);
                        sysCalibrationProgress.setProgressPercentFormat(null);
                        sysCalibrationProgress.show();

                        new CalibrationTimer(this, 10 * 1000, 1000, sysCalibrationProgress).start();
                    }

                });
            dlg.findViewById(R.id.btnCancelPtzSetting)
                .setOnClickListener(view -> {
                    dlg.dismiss();
                });

            // Both calibration and cancel buttons are hidden before the dialog is shown, so their
            // listeners above cannot be reached through these buttons.
            dlg.findViewById(R.id.btnCalibration).setVisibility(View.GONE);
            dlg.findViewById(R.id.btnCancelPtzSetting).setVisibility(View.GONE);

            dlg.show();
        }

        /**
         * Sends PTZ command 13 for the slot and marks the point saved only when the device returns
         * more than zero, which enables its go-to row the next time the dialog opens.
         */
        private void recordPoint(int index) {
            if (camera != null) {
                int ret = camera.sendPtzCommand(13, index);
                if (sensorPoints != null
                        && index < sensorPoints.size() && ret > 0) {
                    sensorPoints.get(index).setSaved(true);
                }
            }
        }

        /**
         * Opens the door lock dialog for lock 1 on this cell's camera; lock 2 is handled the same
         * way below.
         */
        private void openDoorLock1() {
            DeviceDialogs
                    .create(getActivity(),
                            camera).showDoorLock(1);
        }

        /**
         * A TALK_BUSY reply only shows a toast; any other reply shows the intercom icon.
         */
        private void onTouchDown() {
            int ret = camera.startTalk();
            if (ret == CameraDevice.TALK_BUSY) {
                Toast.makeText(context, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();

            } else {
                intercomIcon.setVisibility(View.VISIBLE);

            }
        }

        /**
         * Hides the intercom icon and ends talk on release.
         */
        private void onTouchUp() {
            intercomIcon.setVisibility(View.INVISIBLE);
            camera.stopTalk();
        }

        /**
         * Checks run in order: no SD card, then sdState 1, 2 and 3 each show a message and stop;
         * only a camera with a card in some other state starts SD recording.
         */
        private void startRecording() {
            if (camera == null) {
                return;
            }

            if (!camera.hasSdCard()) {
                ErrorReporter
                        .show(context,
                                getText(R.string.tips_format_no_sdcard)
                                        .toString());
                return;
            }
            if (sdState  == 1) {
                ErrorReporter
                        .show(context,
                                getText(R.string.tips_sdcard_recording)
                                        .toString());
                return;
            }
            if (sdState  == 2) {
                ErrorReporter
                        .show(context,
                                getText(R.string.tips_sdcard_formating)
                                        .toString());
                return;
            }
            if (sdState  == 3) {
                ErrorReporter
                        .show(context,
                                getText(R.string.tips_format_no_sdcard)
                                        .toString());
                return;
            }

            this.camera.startSdRecording();
        }

        private void goToPoint(int index) {
            if (camera != null) {
                camera.sendPtzCommand(12, index);
            }
        }

        private void openDoorLock2() {
            DeviceDialogs
                    .create(getActivity(),
                            camera).showDoorLock(2);
        }

        /**
         * Applies a flash status reply once: without a pending request it does nothing, and
         * otherwise it clears the flag, puts back the click listener removed in applyCapabilities,
         * and redraws the button.
         */
        private void setLight(boolean on) {
            if (!pendingLight) {
                return;
            }

            pendingLight = false;
            lightOn = on;
            lightText.setOnClickListener(lightClickListener);
            updateLightButton();
        }

        /**
         * Inflates the control bar from the stub, hidden at first, ties each button to this cell
         * through its tag, and shows only the buttons the model supports.
         */
        private void initControls(DeviceModel deviceModel) {
            if (controllerStub == null) {
                return;
            }

            controllerStub.setLayoutResource(R.layout.liveview_controller);//设置控制器的布局
            // A ViewStub can be inflated only once, because inflate removes it from its parent, so
            // this must run once per cell.
            controllerView = controllerStub.inflate();//加载tag布局资源，初始化这个布局。
            controllerView.setVisibility(View.GONE);

            snapshotText = controllerView.findViewById(R.id.txvSnapshot);
            if (snapshotText != null) {
                snapshotText.setTag(this);
                snapshotText.setOnClickListener(snapshotClickListener);
                snapshotText.setVisibility(deviceModel.hasSnapshot() ? View.VISIBLE : View.GONE);
            }

            soundText = controllerView.findViewById(R.id.btnSound);
            if (soundText != null) {
                soundText.setTag(this);
                soundText.setOnClickListener(soundClickListener);
                soundText.setVisibility(deviceModel.hasAudio() ? View.VISIBLE : View.GONE);
            }

            recText = controllerView.findViewById(R.id.txvRec);
            if (recText != null) {
                recText.setTag(this);
                recText.setOnClickListener(recordClickListener);
                recText.setVisibility(deviceModel.hasRecording() ? View.VISIBLE : View.GONE);
            }

            ptzText = controllerView.findViewById(R.id.txvPTZ);
            if (ptzText != null) {
                ptzText.setTag(this);
                ptzText.setOnClickListener(ptzClickListener);
                ptzText.setVisibility(deviceModel.hasPtz() ? View.VISIBLE : View.GONE);
            }

            intercomText = controllerView.findViewById(R.id.txvIntercomm);
            if (intercomText != null) {
                intercomText.setTag(this);
                intercomText.setOnTouchListener(intercomTouchListener);
                intercomText.setVisibility(deviceModel.hasIntercom() ? View.VISIBLE : View.GONE);
            }

            lightText = controllerView.findViewById(R.id.txvLight);
            if (lightText != null) {
                lightText.setTag(this);
                lightText.setOnClickListener(lightClickListener);
                lightText.setVisibility((deviceModel.hasFlashLight() || deviceModel.hasLight()) ? View.VISIBLE : View.GONE);
                // Light models show their state now; flash-light models wait for the status reply
                // handled in setLight.
                if (deviceModel.hasLight()) {
                    updateLightButton();
                }
            }

            doorLock1Text = controllerView.findViewById(R.id.txvDoorLock1);
            doorLock1Text.setText(getString(R.string.unlock) + "1");
            if (doorLock1Text != null) {
                doorLock1Text.setTag(this);
                doorLock1Text.setOnClickListener(doorLock1ClickListener);
                doorLock1Text.setVisibility(deviceModel.hasDoorLock1() ? View.VISIBLE : View.GONE);
            }

            doorLock2Text = controllerView.findViewById(R.id.txvDoorLock2);
            doorLock2Text.setText(getString(R.string.unlock) + "2");
            if (doorLock2Text != null) {
                doorLock2Text.setTag(this);
                doorLock2Text.setOnClickListener(doorLock2ClickListener);
                doorLock2Text.setVisibility(deviceModel.hasDoorLock2() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Loads the player settings from a raw resource, starts playback once the surface exists,
         * releases it when the surface goes away, and resizes on layout changes.
         */
        private void setupSurface() {

            try (InputStream is = MainApplication.getInstance().getResources().openRawResource(R.raw.setting_single)) {
                sphericalPlayer.setParameter(is);
            } catch (IOException e) {
                e.printStackTrace();
            }

            sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // surfaceHandler is passed in here, which is how the player later sends what 1
                    // to set the camera's decode surface.
                    sphericalPlayer.start(surface, width, height, surfaceHandler);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    sphericalPlayer.release();
                    // Returning false tells TextureView not to release the SurfaceTexture itself.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });

            sphericalPlayer.setVisibility(View.VISIBLE);


            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Resizes only when both width and height are positive and both differ from
                    // the previous bounds; the ratio is 2 while zoomed and 1 otherwise.
                    if (sphericalPlayer != null
                            && view.getWidth() > 0 && view.getHeight() > 0
                            && view.getWidth() != (oldRight - oldLeft)
                            && view.getHeight() != (oldBottom - oldTop)) {
                        sphericalPlayer.resize(view.getWidth(), view.getHeight());
                        sphericalPlayer.setRatio(isZoomed ? 2 : 1);
                    }
                }

            });
        }

        /**
         * Taps from the texture and software views come here with the index the cell was attached
         * with and toggle zoom; long presses are ignored.
         */
        ZoomController.OnTapListener tapListener = new ZoomController.OnTapListener() {
            @Override
            public void onTap(int i, MotionEvent motionEvent) {
                toggleZoom(i);
            }

            @Override
            public void onLongPress(int i, MotionEvent motionEvent) {
            }
        };

        /**
         * Makes exactly one renderer visible: the spherical player, the texture view for hardware
         * decode, or the software view, and attaches the camera and tap callback to it.
         */
        private void bindView(CameraDevice camera, int cellIndex) {
            if (useSurface) {
                sphericalPlayer.setMessageHandler(messageHandler, 100, cellIndex);
                sphericalPlayer.setVisibility(View.VISIBLE);

                touchView.setVisibility(View.GONE);
                textureView.setVisibility(View.GONE);
            } else {
                sphericalPlayer.setVisibility(View.GONE);
                if (camera.isHwDecode()) {
                    if (touchView != null) {
                        touchView.setVisibility(View.GONE);
                    }
                    if (textureView != null) {
                        textureView.setVisibility(View.VISIBLE);
                        textureView.attachWithCallback(camera, cellIndex, tapListener);
                    }
                } else {
                    if (touchView != null) {
                        touchView.setVisibility(View.VISIBLE);
                        touchView.attachWithCallback(camera, cellIndex, tapListener);
                    }
                    if (textureView != null) {
                        textureView.setVisibility(View.GONE);
                        // The texture view is unused in software mode, so its surface listener is
                        // removed.
                        textureView.setSurfaceTextureListener(null);
                    }
                }
            }
        }

        /**
         * Connects the camera if needed, resets stream parameters to channel 1, state 0 and speed
         * 0, picks the renderer, builds the controls, then applies the sound state and model
         * features, in that order.
         */
        private void bindCamera(CameraDevice device, int cellIndex) {
            camera = device;
            if (!camera.isConnected()) {
                // connect is only started here; the connection result arrives later as a handler
                // message.
                camera.connect(0);
            }
            channel = 1;
            playState = 0;
            netSpeed = 0;
            DeviceModel deviceModel = camera.getModel();
            useSurface = deviceModel.hasFisheye()
                    && (Build.VERSION.SDK_INT > 21);
            // audioOn starts from isAudioOnByDefault, toggleSound starts audio when it turns true,
            // and startAudio plays audio only while it is true.
            audioOn = deviceModel.isAudioOnByDefault();
            bindView(camera, cellIndex);//绑定流
            initControls(deviceModel);
            updateSoundButton(audioOn);
            applyCapabilities(deviceModel);
        }

        /**
         * Runs after initControls, since the light branch uses lightText, and after bindView,
         * which decides whether the spherical surface is set up.
         */
        private void applyCapabilities(DeviceModel deviceModel) {

            if (useSurface) {
                setupSurface();
            }

            if (deviceModel.hasStatusQuery()) {
                // Status and sensor list requests are sent only to models that report those
                // features; their replies come back as handler messages.
                camera.queryStatus();
            }
            if (deviceModel.hasPtz()) {
                camera.requestSensorList();
            }

            if (deviceModel.hasLight()) {
                updateLightButton();
            } else if (deviceModel.hasFlashLight()) {
                // For flash-light models the button is disabled until the status reply arrives and
                // setLight restores it.
                lightText.setOnClickListener(null);
                pendingLight = true;
                camera.requestFlashStatus();
            }
        }
        /**
         * The parameter shadows the audioOn field, so callers pass the state to show and apply.
         */
        private void updateSoundButton(boolean audioOn) {
            if (camera != null){
                // The flag goes straight to setAudioEnabled, so true enables audio.
                camera.setAudioEnabled(audioOn);
            }

            // Without an inflated sound button only the device setting is applied.
            if (soundText == null) {
                return;
            }
            if (audioOn) {
                soundText.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.btn_selor_sound_on, 0, 0);
                soundText
                    .setText(R.string.mute);
            } else {
                soundText.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.btn_selor_sound_off, 0, 0);
                soundText
                    .setText(R.string.unmute);
            }
        }

        /**
         * Resumes the video in all cases and starts audio only when the cell's audio flag is on;
         * toggleZoom calls this for the zoomed cell.
         */
        void startAudio() {
            camera.resumeVideo();
            if (audioOn) {
                camera.startAudio();
            }
        }

        /**
         * Safe to call before initControls has run, because a missing control bar is skipped.
         */
        void setControllerVisibility(int visibility) {
            if (controllerView != null) {
                controllerView.setVisibility(visibility);
            }
        }

        /**
         * Hides or shows the whole cell; cells created from a null view are skipped.
         */
        void setCellVisibility(int visibility) {
            if (rootView != null) {
                rootView.setVisibility(visibility);
            }
        }
    }
}
