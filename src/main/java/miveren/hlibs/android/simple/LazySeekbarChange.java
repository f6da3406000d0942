/*
 * Reports a seek bar's value only when the user lifts their finger, using the last progress that
 * onProgressChanged delivered.
 */
package miveren.hlibs.android.simple;

import android.widget.SeekBar;

import miveren.hlibs.java.TriCallback;

/**
 * Seekbar listener with a simplified TriCallback. Only listen to StopTrackingTouch event.
 */
public class LazySeekbarChange implements SeekBar.OnSeekBarChangeListener {
    private TriCallback<SeekBar, Integer, Boolean> listener;
    /**
     * Last progress from onProgressChanged; it stays 0 until the first change reaches this
     * listener.
     */
    private int progress;

    public LazySeekbarChange(TriCallback<SeekBar, Integer, Boolean> listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            // The third argument is always false here, whatever the fromUser flags of the earlier
            // changes were.
            listener.invoke(seekBar, progress, false);
        }
    }
}
