/*
 * Passes newly selected tabs to a callback; reselecting the current tab and unselecting the old
 * one are ignored, so tapping the active tab does nothing.
 */
package miveren.hlibs.android.simple;

import android.support.design.widget.TabLayout;

import miveren.hlibs.java.Callback;

/**
 * Minimal implementation of tab selected listener. Only listen to select event.
 */
public class LazyTabSelectedListener implements TabLayout.OnTabSelectedListener {
    private Callback<TabLayout.Tab> listener;

    public LazyTabSelectedListener(Callback<TabLayout.Tab> listener) {
        this.listener = listener;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A null callback is allowed and makes selection a no-op.
        if (listener != null)
            listener.invoke(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }
}
