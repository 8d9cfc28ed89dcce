package com.velvalia.app02hd;

/**
 * The live view of one Ov-series camera (the list starts it for those): the same screen as
 * ActivityLiveView.
 */
public class ActivityScLiveView extends ActivityLiveView {
}
