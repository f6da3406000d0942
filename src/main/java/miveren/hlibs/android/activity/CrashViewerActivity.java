/*
 * Shows the last stored crash text, read from default shared preferences under st_lastcrash. Its
 * menu can clear that text and close, or share it as plain text through a chooser. The text is
 * read once in onCreate into crashLog, which the share action later sends, so the menu relies on
 * onCreate having completed.
 */
package miveren.hlibs.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import miveren.hlibs.R;

@Deprecated
public class CrashViewerActivity extends HActivity {

    public static final String DEF_DATA = "miveren.crash.data";
    private TextView textView;
    private String crashLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no launching intent the activity closes before inflating a layout, so textView and
        // crashLog stay null.
        if (getIntent() == null) {
            finish();
            return;
        }
        setContentView(R.layout.hn_activity_crash_viewer);
        crashLog = PreferenceManager.getDefaultSharedPreferences(this).getString("st_lastcrash", "");
        textView = findViewById(R.id.text);
        textView.setText(crashLog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crash_report, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mn_clear) {
            // Clearing writes an empty string rather than removing the key, which matches the
            // empty default read in onCreate.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("st_lastcrash", "").apply();
            textView.setText("");
            finish();
        } else if (id == R.id.mn_share) {
            Intent intent_share = new Intent(Intent.ACTION_SEND);
            intent_share.setType("text/plain");
            intent_share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.submit_crash));
            intent_share.putExtra(Intent.EXTRA_TEXT, crashLog);
            startActivity(Intent.createChooser(intent_share, getString(R.string.submit_crash)));
        }
        return super.onOptionsItemSelected(item);
    }
}
