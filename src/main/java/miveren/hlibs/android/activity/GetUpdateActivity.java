/*
 * Checks a remote manifest for a newer beta build, downloads the beta APK and hands it to the
 * system package installer. betaCheck fetches manifest-beta.json for this package under HNSV and
 * shows a toast when the manifest's build beats the installed versionCode. getBeta opens this
 * dialog with the APK URL and an optional build number. In the dialog, Update either installs a
 * file already at the download.apk location or streams the APK into a download_cache file, renames
 * it to the APK name at 100 percent and calls installApk. cleanUpCache deletes both files, and
 * betaCheck always calls it first.
 */
package miveren.hlibs.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import miveren.hlibs.R;
import miveren.hlibs.android.dialog.FixedDialog;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;
import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.java.JSON;
import miveren.hlibs.java.Net;

import java.io.File;
import java.lang.reflect.Method;

@Deprecated
public class GetUpdateActivity extends FixedDialog {

    public static void betaCheck(final Context context) {
        cleanUpCache(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long last_beta_checkupdate = 0;
        try {
            // getLong throws ClassCastException when the key holds another type; the catch then
            // leaves the timestamp at 0, which forces a check.
            last_beta_checkupdate = pref.getLong("_last_beta_checkupdate", 0);
        } catch (Exception e) {
        }

        // The gap is in milliseconds: with the last check at time t, a call at t+30 s does nothing
        // and one at t+61 s fetches again.
        if (System.currentTimeMillis() - last_beta_checkupdate > 60000) {
            String url = HNSV + context.getPackageName() + "/manifest-beta.json";
            Net.getStringGET(url, body -> Ui.r(() -> {
                // Any exception from parsing the body or looking up the installed package is only
                // printed, so a bad manifest never reaches the user.
                try {
                    int newbuild = JSON.getInt(JSON.getJO(body), "build");
                    PackageManager pm = context.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                    // Only a strictly greater build triggers the toast, e.g. manifest build 42
                    // against installed versionCode 41; an equal build stays silent.
                    if (newbuild > info.versionCode) {
                        Ui.showUiToast(context, context.getString(R.string.new_beta)
                                                + " " + newbuild + " " +
                                                pm.getApplicationLabel(context.getApplicationInfo()) + " " + context.getString(R.string.update_avaiable), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }), null);
            // The timestamp is saved when the request is issued, not when it answers, so a failed
            // fetch still holds off the next check for a minute.
            pref.edit().putLong("_last_beta_checkupdate", System.currentTimeMillis()).apply();
        }
    }

    public final static String HNSV = "https://updates.example/apps/";
    public final static String DEF_EXTRA_UPDATE = "DEF_EXTRA_UPDATE";

    public static void getBeta(Context context) {
        // Build 0 means no specific build; onCreate hides the skip button for it.
        getBeta(context, 0);
    }

    public static void getBeta(Context context, int new_code) {
        Intent intent = new Intent(context, GetUpdateActivity.class);
        intent.putExtra(DEF_EXTRA_UPDATE, HNSV + context.getPackageName() + "/app-beta.apk");
        intent.putExtra("DEF_EXTRA_VERSION", new_code);
        // NEW_TASK lets a non-activity context start the dialog; CLEAR_TASK empties that task
        // first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void cleanUpCache(Context context) {
        File cacheFile = new File(new ShareStorage(context).getFiles("download_cache"));
        File apkFile = new File(new ShareStorage(context).getFiles("download") + ".apk");
        if (cacheFile.exists())
            cacheFile.delete();
        if (apkFile.exists())
            apkFile.delete();
        // Before Android N with path index 0, downloads go to the first SD path, so the copies
        // there are deleted too; an empty path means no such storage exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && StorageHelper.getPathIndex(context) == 0) {
            String dlpath = StorageHelper.getFirstSDPath(context);
            if (!"".equals(dlpath)) {
                File sdCacheFile = new File(dlpath + "/download_cache");
                File sdApkFile = new File(dlpath + "/download.apk");
                if (sdCacheFile.exists())
                    sdCacheFile.delete();
                if (sdApkFile.exists())
                    sdApkFile.delete();
            }
        }
    }

    /**
     * A plain file URI is used, and on N and later such URIs in intents raise
     * FileUriExposedException under StrictMode, so that check is switched off by reflection first;
     * a reflection failure is only printed.
     */
    void installApk(final File apkf) {
        Uri uri = Uri.fromFile(apkf);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_dialog_getupdate);
        // The extras must be present, so the dialog is meant to be started through getBeta or an
        // intent built the same way.
        final String Url_GetAPK = getIntent().getExtras().getString(DEF_EXTRA_UPDATE);
        final int new_build = getIntent().getExtras().getInt("DEF_EXTRA_VERSION");
        setTitle(getString(R.string.update_beta));
        // RESULT_OK is set up front, so every way of leaving the dialog reports success to a
        // caller waiting for a result.
        setResult(Activity.RESULT_OK, new Intent());
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            // Sets the shared static Net.iscancel_getfile flag before closing; the skip button
            // does the same after recording the declined build.
            Net.iscancel_getfile = true;
            finish();
        });
        if (new_build == 0) {
            findViewById(R.id.btnSkipt).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnSkipt).setOnClickListener(v -> {
                PreferenceManager.getDefaultSharedPreferences(GetUpdateActivity.this).edit().putInt("_skipt_update_code",
                        new_build).apply(); // save build deny
                Net.iscancel_getfile = true; // cancel download file
                finish(); // exit
            });
        }
        findViewById(R.id.btnUpdate).setOnClickListener(v -> {
            // Hiding the button stops a second tap from starting another download while one runs;
            // the failure callback shows it again, labelled as resume.
            findViewById(R.id.btnUpdate).setVisibility(View.GONE);
            final File apkf = new File(new ShareStorage(this).getFiles("download.apk"));
            if (apkf.exists()) { // install the file downloaded before
                Ui.postOnUi(() -> installApk(apkf));
            } else { // start download
                final ProgressBar pb = findViewById(R.id.progressBar);
                final AppCompatTextView progressText = findViewById(R.id.txtSize);
                pb.setVisibility(View.VISIBLE);
                String dlpath = "";
                // Mirrors cleanUpCache: before N with path index 0 an SD path is required, and
                // without one the dialog explains this and closes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && StorageHelper.getPathIndex(GetUpdateActivity.this) == 0) {
                    dlpath = StorageHelper.getFirstSDPath(GetUpdateActivity.this);
                    if ("".equals(dlpath)) {
                        Toast.makeText(GetUpdateActivity.this,
                                "With android 6.0 and oldest you need a sdcard or intenal storage to download file!",
                                Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                final String new_getfile;
                // When dlpath is still empty here, the cache target is built from getFirstSDPath
                // directly; otherwise it goes under the SD path found above.
                if ("".equals(dlpath)) {
                    new_getfile = StorageHelper
                            .getFirstSDPath(GetUpdateActivity.this)
                            + "download_cache";
                } else {
                    new_getfile = dlpath + "/download_cache";
                }
                Net.getFile(Url_GetAPK, new_getfile,
                        (percent, progress, isInfinite) -> runOnUiThread(() -> {
                            if (isInfinite) {
                                if (percent == 0) {
                                    pb.setIndeterminate(false);
                                }
                                pb.setProgress(percent);
                            } else {
                                if (percent == 0) {
                                    pb.setIndeterminate(true);
                                }
                            }
                            // A progress of 0 leaves the size text as it was; any other value is
                            // formatted as a size.
                            if (progress != 0) // if length>0
                                progressText.setText(Storages.formatSize(progress));
                            // Completion is signalled only by percent reaching 100; the cached
                            // file is then renamed to the APK name and installed.
                            if (percent == 100) {
                                // move the download to the apk path, then install it
                                final File file = new File(new_getfile);
                                if (file.exists()) {
                                    Runnable install;
                                    // Path index 0 puts the APK on the first SD path, and any
                                    // other index puts it at ShareStorage's download name plus
                                    // .apk. A failed rename is only logged, and installApk is
                                    // still posted with the new path.
                                    if (StorageHelper.getPathIndex(GetUpdateActivity.this) == 0) {
                                        String sdPath = StorageHelper
                                                .getFirstSDPath(GetUpdateActivity.this);
                                        File new_apkf = new File(sdPath
                                                                 + "/download.apk");
                                        if (!file.renameTo(new_apkf))
                                            Log.w(GetUpdateActivity.this
                                                    .getPackageName(), "Move failed!");
                                        install = () -> installApk(new_apkf);
                                    } else {
                                        File new_apkf = new File(
                                                new ShareStorage(
                                                        GetUpdateActivity.this)
                                                        .getFiles("download")
                                                        + ".apk");
                                        if (!file.renameTo(new_apkf))
                                            Log.w(GetUpdateActivity.this
                                                    .getPackageName(), "Move failed!");
                                        install = () -> installApk(new_apkf);
                                    }
                                    Ui.postOnUi(install);
                                }
                            }
                        }), () -> runOnUiThread(() -> {
                            Button btn = findViewById(R.id.btnUpdate);
                            btn.setVisibility(View.VISIBLE);
                            btn.setText(R.string.hnresume);
                            Toast.makeText(GetUpdateActivity.this, R.string.hn_download_failed,
                                           Toast.LENGTH_LONG).show();
                        }));
            }
        });
    }
}
