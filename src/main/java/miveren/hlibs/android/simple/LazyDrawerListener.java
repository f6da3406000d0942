/*
 * Narrows a drawer listener down to one action, run each time a drawer finishes opening; closing,
 * sliding and state changes are accepted and ignored.
 */
package miveren.hlibs.android.simple;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Drawer listener that only handle onOpen event with Runnable.
 */
public class LazyDrawerListener implements DrawerLayout.DrawerListener {
    private Runnable action;

    public LazyDrawerListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // A null action makes the listener do nothing on open instead of failing.
        if (action != null) action.run();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
