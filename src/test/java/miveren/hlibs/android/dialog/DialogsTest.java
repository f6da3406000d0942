/*
 * Covers four activities. DatabaseFailed must open its sheet only once, guarded by a static shown
 * flag that the test clears first. DialogDownloadAPK downloads from a local HttpServer that
 * streams zero bytes and finishes asynchronously, so await polls and idles the main looper until
 * the expected state appears; the server is stopped after each test. DialogFacebookLogin is driven
 * by calling its WebViewClient directly, and CharactorPicker only has to inflate.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import miveren.hlibs.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Where the download should land: the file_name extra "app" plus .apk in the cache dir.
   */
  private final File apk = new File(app.getCacheDir(), "app.apk");
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  /** Serves /app.apk on 127.0.0.1 as 16 KB chunks of zeros, pausing pauseMs after each; opens DialogDownloadAPK on it and taps Update. */
  private DialogDownloadAPK download(int chunks, int pauseMs) throws Exception {
    // Port 0 lets the system pick a free port, which is read back below to build the link.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/app.apk", exchange -> {
      // The declared length equals the bytes sent, for example 5 chunks give 16384 × 5 = 81920
      // bytes.
      exchange.sendResponseHeaders(200, 16384L * chunks);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < chunks; i++) {
          out.write(new byte[16384]);
          out.flush();
          // The pauses keep a long download in flight so cancelStopsDownload can press Cancel
          // midway.
          Thread.sleep(pauseMs);
        }
      } catch (Exception ignored) {
      }
    });
    server.start();
    Intent intent = new Intent(app, DialogDownloadAPK.class).putExtra("file_name", "app")
        .putExtra("link", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
    DialogDownloadAPK activity = Robolectric.buildActivity(DialogDownloadAPK.class, intent).setup().get();
    activity.findViewById(R.id.btnUpdate).performClick();
    return activity;
  }

  /**
   * Polls up to 1000 times at 10 ms, about 10 s in all, idling the main looper each time so UI
   * work posted by the download runs; the final assert fails the test if the condition never held.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** DatabaseFailed.show opens the sheet once per process; Close closes it. */
  @Test
  public void databaseFailedShowsOnce() {
    // Cleared because the flag is static and could still be set from an earlier test.
    DatabaseFailed.shown = false;
    DatabaseFailed.show(app);
    // The second call starts nothing, as the null that follows shows.
    DatabaseFailed.show(app);
    Intent sheet = shadowOf(app).getNextStartedActivity();
    assertNull(shadowOf(app).getNextStartedActivity());
    DatabaseFailed activity = Robolectric.buildActivity(DatabaseFailed.class, sheet).setup().get();
    activity.findViewById(R.id.btnClose).performClick();
    assertTrue(activity.isFinishing());
  }

  /** The download lands in the cache with a determinate progress bar, then the installer opens on it. */
  @Test
  public void downloadApkThenInstall() throws Exception {
    DialogDownloadAPK activity = download(5, 0);
    await(activity::isFinishing);
    ProgressBar bar = activity.findViewById(R.id.progressBar);
    // Progress reaches 100 on a bar that is not indeterminate.
    assertEquals("false 100", bar.isIndeterminate() + " " + bar.getProgress());
    // The installer intent points at the cached file with the package-archive MIME type.
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(apk.getPath(), install.getData().getPath());
    // The file holds exactly the 81920 zero bytes that were served.
    assertArrayEquals(new byte[16384 * 5], Files.readAllBytes(apk.toPath()));
  }

  /** Cancel during the download closes the dialog, drops the partial file and opens no installer. */
  @Test
  public void cancelStopsDownload() throws Exception {
    // 100 chunks with 50 ms pauses take about 5 s, which leaves time to cancel once the first
    // bytes and progress appear.
    DialogDownloadAPK activity = download(100, 50);
    ProgressBar bar = activity.findViewById(R.id.progressBar);
    await(() -> bar.getProgress() > 0 && apk.exists());
    activity.findViewById(R.id.btnCancel).performClick();
    assertTrue(activity.isFinishing());
    // The partial file goes away only after the click, so the test waits for it rather than
    // checking at once.
    await(() -> !apk.exists());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /** Loads fb_login_url hidden, shows only Facebook pages, returns "result_data" when the URL says ready; the menu opens the OpenID store page. */
  @Test
  public void facebookLoginShowsLoginPagesAndReturnsReadyUrl() {
    // The login URL given as an extra is loaded first while the WebView stays hidden.
    Intent intent = new Intent(app, DialogFacebookLogin.class).putExtra("fb_login_url", "https://app.example/login");
    DialogFacebookLogin activity = Robolectric.buildActivity(DialogFacebookLogin.class, intent).setup().get();
    WebView web = activity.findViewById(R.id.webview);
    assertEquals("https://app.example/login", shadowOf(web).getLastLoadedUrl());
    assertEquals(View.GONE, web.getVisibility());
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Calls the client directly in place of a real navigation: a login-page URL is loaded and
    // shown, while any other host hides the WebView again.
    client.shouldOverrideUrlLoading(web, "https://m.facebook.com/login.php");
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals("https://m.facebook.com/login.php", shadowOf(web).getLastLoadedUrl());
    client.shouldOverrideUrlLoading(web, "https://ads.example/");
    assertEquals(View.GONE, web.getVisibility());

    shadowOf(Looper.getMainLooper()).idle();
    ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mnInstallOpenID, 0);
    assertEquals("market://details?id=sampledev.openid", shadowOf(activity).getNextStartedActivity().getDataString());

    // A URL carrying the login-ready call finishes the activity and returns the whole URL as
    // result_data.
    client.shouldOverrideUrlLoading(web, "https://app.example/?call=fb.login_ready&token=1");
    assertTrue(activity.isFinishing());
    assertEquals("https://app.example/?call=fb.login_ready&token=1", shadowOf(activity).getResultIntent().getStringExtra("result_data"));
  }

  /** CharactorPicker opens with its layout. */
  @Test
  public void charactorPickerOpens() {
    CharactorPicker activity = Robolectric.buildActivity(CharactorPicker.class).setup().get();
    // A LinearLayout as the first child of the content view shows that the layout was set.
    assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
  }
}
