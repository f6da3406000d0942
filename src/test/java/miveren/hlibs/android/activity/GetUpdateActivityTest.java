package miveren.hlibs.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import miveren.hlibs.LocalHttps;
import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** The update server https://updates.example/apps/miveren.hclock/ runs on 127.0.0.1:443 with a key made here. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GetUpdateActivityTest {
  /**
   * Only this body's length, 40000 bytes, is compared after download, never its contents.
   */
  private static final byte[] APK = new byte[40000];
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Server threads append and the test thread reads, so a copy-on-write list is used.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * Volatile because the server thread reads it on each request while the test changes it between
   * checks.
   */
  private volatile int build = 101;
  private volatile CountDownLatch hold; // when set, the server stops halfway until released
  private LocalHttps server;

  @Before
  public void serve() throws Exception {
    // Resets these StorageHelper statics before each test so values an earlier test left behind do
    // not carry over.
    ReflectionHelpers.setStaticField(StorageHelper.class, "defaultSDPath", "");
    ReflectionHelpers.setStaticField(StorageHelper.class, "pathIndex", -1);
    server = new LocalHttps("updates.example", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path);
      byte[] body = path.endsWith("/manifest-beta.json") ? ("{\"build\":" + build + "}").getBytes() : APK;
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      // The first half is flushed on its own; the cancel test depends on it arriving, so the size
      // label fills and the partial file exists while the latch holds the rest.
      out.write(body, 0, body.length / 2);
      out.flush();
      try {
        // Waits at most 10 s, so a latch that is never released only delays the reply.
        if (hold != null) hold.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
      }
      out.write(body, body.length / 2, body.length - body.length / 2);
      exchange.close();
    });
  }

  @After
  public void stop() {
    // Releases any held response so its handler thread is not left blocked when the server stops.
    if (hold != null) hold.countDown();
    server.stop();
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls up to 500 rounds of 20 ms, about 10 s, idling the main looper each round, and then
    // fails if the condition is still false.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private GetUpdateActivity open(int newBuild) {
    // getBeta only starts the activity; its started intent is then used to build and set up the
    // real activity.
    GetUpdateActivity.getBeta(app, newBuild);
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return Robolectric.buildActivity(GetUpdateActivity.class, start).setup().get();
  }

  /** betaCheck cleans the cache, asks at most once a minute, and toasts only a newer build. */
  @Test
  public void betaCheckToastsNewerBuildOncePerMinute() throws Exception {
    // A stale download.apk in shared storage must be removed by betaCheck.
    File leftover = new File(new ShareStorage(app).getFiles("download.apk"));
    new FileOutputStream(leftover).close();
    GetUpdateActivity.betaCheck(app);
    // The call right after the first makes no request, as the single-entry request log below
    // shows.
    GetUpdateActivity.betaCheck(app);
    assertFalse(leftover.exists());
    waitFor(() -> ShadowToast.shownToastCount() == 1);
    // Build 101 is newer than the installed code, so one toast names it.
    assertEquals("New beta build 101 HClock update is available", ShadowToast.getTextOfLatestToast());
    assertEquals("[/apps/miveren.hclock/manifest-beta.json]", requests.toString());

    build = 100; // the installed version code: nothing to tell
    // Moves the last check 61 s back, just past the one-minute limit, so the next betaCheck asks
    // again.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putLong("_last_beta_checkupdate", System.currentTimeMillis() - 61000).apply();
    GetUpdateActivity.betaCheck(app);
    waitFor(() -> requests.size() == 2);
    // After the second request is seen, a short wait and an idle give any toast time to appear;
    // the count staying at 1 shows that build 100 is not reported.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ShadowToast.shownToastCount());
  }

  /** Update downloads the APK with progress and hands it to the installer. */
  @Test
  public void updateDownloadsAndInstalls() throws Exception {
    GetUpdateActivity dialog = open(101);
    dialog.findViewById(R.id.btnUpdate).performClick();
    // The install intent appears only after the download ends, so the test polls until one is
    // queued.
    waitFor(() -> shadowOf(dialog).peekNextStartedActivity() != null);
    Intent install = shadowOf(dialog).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(APK.length, new File(install.getData().getPath()).length());
    assertEquals("[/apps/miveren.hclock/app-beta.apk]", requests.toString());
    // Progress reaches 100 and the size label shows the formatted full length once the whole body
    // is read.
    assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressBar)).getProgress());
    assertEquals(Storages.formatSize(APK.length), ((TextView) dialog.findViewById(R.id.txtSize)).getText().toString());
    assertTrue(dialog.isFinishing());
  }

  /** A file already downloaded is installed at once; Skip stores the build; with no build there is no Skip. */
  @Test
  public void installsDownloadedFileAndSkips() throws Exception {
    File downloaded = new File(new ShareStorage(app).getFiles("download.apk"));
    // An empty download.apk already counts as downloaded: Update installs it straight away and the
    // server sees no request.
    new FileOutputStream(downloaded).close();
    GetUpdateActivity dialog = open(101);
    dialog.findViewById(R.id.btnUpdate).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(downloaded.getPath(), shadowOf(dialog).getNextStartedActivity().getData().getPath());
    assertTrue(requests.isEmpty());

    dialog = open(101);
    dialog.findViewById(R.id.btnSkipt).performClick();
    // Skip stores the offered build under _skipt_update_code and closes the dialog.
    assertEquals(101, PreferenceManager.getDefaultSharedPreferences(app).getInt("_skipt_update_code", 0));
    assertTrue(dialog.isFinishing());
    assertEquals(View.GONE, open(0).findViewById(R.id.btnSkipt).getVisibility());
  }

  /** Cancel during the download stops it: the partial file goes and nothing is installed. */
  @Test
  public void cancelStopsDownload() throws Exception {
    // With the latch set, the server stops after the first half, so the download is caught in
    // progress.
    hold = new CountDownLatch(1);
    GetUpdateActivity dialog = open(101);
    dialog.findViewById(R.id.btnUpdate).performClick();
    waitFor(() -> ((TextView) dialog.findViewById(R.id.txtSize)).getText().length() > 0);
    // While the transfer is held, the partial file sits at the first SD path plus download_cache.
    File partial = new File(StorageHelper.getFirstSDPath(app) + "download_cache");
    assertTrue(partial.exists());
    dialog.findViewById(R.id.btnCancel).performClick();
    assertTrue(dialog.isFinishing());
    // Releasing the latch lets the transfer end; the download-failed toast marks that end, after
    // which the partial file must be gone and no installer started.
    hold.countDown();
    waitFor(() -> app.getString(R.string.hn_download_failed).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(partial.exists());
    assertNull(shadowOf(dialog).getNextStartedActivity());
  }
}
