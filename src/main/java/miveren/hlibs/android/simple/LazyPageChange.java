/*
 * Reports selected pages to a callback, and also reports the starting page once by treating the
 * first scroll callback that arrives at rest as a selection.
 */
package miveren.hlibs.android.simple;

import android.support.v4.view.ViewPager;

import miveren.hlibs.java.Callback;

/**
 * Minimal implementation of page change listener.
 * Only listen to select event.
 */
public class LazyPageChange implements ViewPager.OnPageChangeListener {
    private boolean initial = true;
    private Callback<Integer> listener;

    public LazyPageChange(Callback<Integer> listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Example: a first call with (2, 0f, 0) reports page 2 and clears the flag; a first call
        // mid-swipe with offset 0.4 leaves the flag set for a later at-rest call.
        if (initial && positionOffset == 0 && positionOffsetPixels == 0) {
            onPageSelected(position);
            initial = false;
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (listener != null)
            listener.invoke(position);
    }
}
