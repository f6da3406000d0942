/*
 * Forwards each received broadcast intent to a single callback and discards the context, so the
 * callback runs on whatever thread delivers onReceive.
 */
package miveren.hlibs.android.simple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import miveren.hlibs.java.Callback;

/**
 * Broadcast receiver.
 * Consume intent in lambda.
 */
public class LazyBroadcast extends BroadcastReceiver {
    private Callback<Intent> listener;

    public LazyBroadcast(Callback<Intent> listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.invoke(intent);
    }
}
