/*
 * Stops ViewPager from reacting to touches while canSwipe is false. Page changes made in code
 * still work, because only the two touch handlers check the flag.
 */
package com.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager whose swiping can be turned off; setCurrentItem still changes the page. */
public class QuadViewPager extends ViewPager {
    private boolean canSwipe = true;

    public QuadViewPager(Context context) {
        super(context);
    }

    public QuadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so ViewPager never sees the event and the child views keep
        // getting the touches.
        return canSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSwipe && super.onTouchEvent(ev);
    }
}
