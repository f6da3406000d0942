/*
 * Activity that only inflates hn_activity_charactor_picker; no listeners or results are set here.
 */
package miveren.hlibs.android.dialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import miveren.hlibs.R;

public class CharactorPicker extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_activity_charactor_picker);
    }
}
