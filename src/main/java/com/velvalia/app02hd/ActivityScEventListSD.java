package com.velvalia.app02hd;

/**
 * The event list of an Ov-series camera (its SD card's recordings): the same page as
 * ActivityEventList, started with the same "P2PDev_index" extra.
 */
public class ActivityScEventListSD extends ActivityEventList {
}
