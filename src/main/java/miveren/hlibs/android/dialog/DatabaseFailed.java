package miveren.hlibs.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import miveren.hlibs.R;

public class DatabaseFailed extends FixedDialog {
    /**
     * Static and never reset, so show launches the screen at most once per process, however often
     * it is called.
     */
    static boolean shown;

    public static void show(Context context) {
        if (shown)
            return;
        shown = true;
        Intent intent = new Intent(context, DatabaseFailed.class);
        // NEW_TASK lets a non-activity context, such as the application, start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hn_sheet_database_fail);

        findViewById(R.id.btnClose).setOnClickListener(v -> {
            finish();
        });
    }
}
