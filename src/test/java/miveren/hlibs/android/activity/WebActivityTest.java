/*
 * Robolectric test of WebActivity.start: a caller screen records the started Intent, open() builds
 * a WebActivity from that Intent, and the test checks the title on the activity and its toolbar
 * and the URL that the WebView's shadow last loaded.
 */
package miveren.hlibs.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import miveren.hlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

  private static WebActivity open(HActivityTest.Screen caller) {
    // getNextStartedActivity takes the intent off the queue, so the second call sees the second
    // start.
    Intent started = shadowOf(caller).getNextStartedActivity();
    return Robolectric.buildActivity(WebActivity.class, started).setup().get();
  }

  /** start(url, title) opens the page under that title; start(url) opens it with an empty title. */
  @Test
  public void startOpensPageWithTitle() {
    HActivityTest.Screen caller = Robolectric.buildActivity(HActivityTest.Screen.class).setup().get();
    WebActivity.start("https://example.org/help", "Help", caller);
    WebActivity page = open(caller);
    assertEquals("Help", page.getTitle().toString());
    assertEquals("Help", page.toolbar.getTitle().toString());
    assertEquals("https://example.org/help", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

    WebActivity.start("https://example.org/", caller);
    page = open(caller);
    // Without a title argument the title is empty, not the URL.
    assertEquals("", page.getTitle().toString());
    assertEquals("https://example.org/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
  }
}
