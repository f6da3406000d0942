/*
 * Offers an APK download, then hands the finished file to the package installer. Extras give the
 * link, file name, title and message. Pressing update fetches the file into the ShareStorage cache
 * with Net.getFile and shows progress in the bar. At 100 it opens the file with an install intent
 * and closes. Cancel raises the shared Net.iscancel_getfile flag and closes.
 */
package miveren.hlibs.android.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.java.Net;

import java.io.File;

public class DialogDownloadAPK extends FixedDialog {
    public static final String DEF_EXTRA_UPDATE = "DEF_EXTRA_UPDATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_dialog_download);
        Bundle bundle = getIntent().getExtras();
        final String fileUrl = bundle.getString("link");
        final String fileName = bundle.getString("file_name");
        try {
            // The file name becomes the title only when reading or setting the title throws.
            setTitle(bundle.getString("dialog_title"));
        } catch (Exception ex) {
            setTitle(fileName);
        }
        try {
            ((TextView) findViewById(R.id.textViewDesc)).setText(bundle.getString("dialog_messenger"));
        } catch (Exception ex) {
        }

        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            Net.iscancel_getfile = true;
            finish();
        });

        findViewById(R.id.btnUpdate).setOnClickListener(v -> {
            // Hidden at once so a second press can't start a second download.
            findViewById(R.id.btnUpdate).setVisibility(View.GONE);
            ShareStorage shareStorage = new ShareStorage(this);

            File fpath = new File(shareStorage.getCache(fileName + ".apk"));
            // Any earlier file with the same name is removed before downloading.
            if (fpath.exists())
                fpath.delete();

            ProgressBar progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            // Each progress report is moved to the UI thread before touching the bar, and
            // isDeterminate false switches the bar to indeterminate. finish is passed as
            // Net.getFile's last callback.
            Net.getFile(fileUrl, fpath.getPath(), (progress, isDeterminate) -> runOnUiThread(() -> {
                if (isDeterminate) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(progress);
                } else
                    progressBar.setIndeterminate(true);
                if (progress == 100) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(fpath),
                            "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }), this::finish);

        });
    }
}
