/*
 * Feeds a ViewPager from a fixed list of fragments given by the caller; a position indexes that
 * list directly, and the count is its size.
 */
package com.velvalia.app02hd;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/** The quad live view's pages: one LiveViewFragment per page of four cameras. */
public class LiveViewPagerAdapter extends FragmentPagerAdapter {
    private final List<LiveViewFragment> fragments;

    public LiveViewPagerAdapter(FragmentManager fm, List<LiveViewFragment> fragments) {
        // With this behavior only the page on screen is moved to resumed, and the other pages stay
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
