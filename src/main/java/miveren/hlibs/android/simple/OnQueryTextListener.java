/*
 * Hands submitted search queries to a callback and ignores text edits; both methods return false,
 * so the SearchView still performs its own default action after each event.
 */
package miveren.hlibs.android.simple;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.SearchView;

import miveren.hlibs.java.Callback;

/**
 * Listen to query text submit. Consume submit action in listener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OnQueryTextListener implements SearchView.OnQueryTextListener {
    Callback<String> listener;

    public OnQueryTextListener(Callback<String> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false on every keystroke leaves suggestion handling to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (listener != null)
            listener.invoke(query);
        return false;
    }
}
