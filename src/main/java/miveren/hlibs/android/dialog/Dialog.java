/*
 * Activity base whose setContentView override only passes through to AppCompatActivity.
 */
package miveren.hlibs.android.dialog;

import android.support.v7.app.AppCompatActivity;

public class Dialog extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
}
