package com.velvalia.liveview;

import com.velvalia.app02hd.ActivityPlayBack;

/**
 * The in-app player of a camera's ".mp4" recordings: a downloaded file (LiveViewType 4) or the
 * recording on the camera (LiveViewType 2), with ActivityPlayBack's extras and playback.
 */
public class VideoPlayback extends ActivityPlayBack {
}
