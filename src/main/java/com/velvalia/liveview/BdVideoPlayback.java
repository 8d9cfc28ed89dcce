package com.velvalia.liveview;

/** The other in-app player the event list may choose; it plays as VideoPlayback does. */
public class BdVideoPlayback extends VideoPlayback {
}
