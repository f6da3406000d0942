/*
 * Checks that CustomExceptionHandler records crashes in the default shared preferences and passes
 * each one on to the previous default handler. It also checks that CrashViewerActivity shows,
 * shares and clears that record. The test installs a collecting default handler, builds the
 * handler and feeds it two exceptions, then restores the old default in finally. It then opens the
 * viewer and drives its share and clear menu items through the toolbar.
 */
package miveren.hlibs.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.debug.CustomExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CrashViewerActivityTest {

  /** Two crashes are stored newest first and handed on; the viewer shows them, shares them, and clear empties them. */
  @Test
  public void showsSharesAndClearsStoredCrashes() {
    Context app = RuntimeEnvironment.getApplication();
    List<Throwable> handedOn = new ArrayList<>();
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // The collector is installed before the handler is built; handedOn reaching 2 proves both
    // crashes were passed on to it.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    try {
      CustomExceptionHandler handler = new CustomExceptionHandler(app);
      handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
      handler.uncaughtException(Thread.currentThread(), new IllegalArgumentException("second crash"));
    } finally {
      // Restoring in finally keeps the runner's own handler in place even if a call above throws.
      Thread.setDefaultUncaughtExceptionHandler(previous);
    }
    assertEquals(2, handedOn.size());

    CrashViewerActivity viewer = Robolectric.buildActivity(CrashViewerActivity.class,
        new Intent(app, CrashViewerActivity.class)).setup().get();
    String shown = ((TextView) viewer.findViewById(R.id.text)).getText().toString();
    // The shown text is the assertion message, so a failure prints it; the dashed separator must
    // come first and the second crash before the first.
    assertTrue(shown, shown.startsWith("---------") && shown.indexOf("second crash") > 0
        && shown.indexOf("second crash") < shown.indexOf("first crash"));

    viewer.toolbar.getMenu().performIdentifierAction(R.id.mn_share, 0);
    Intent chooser = shadowOf(viewer).getNextStartedActivity();
    // Share starts a chooser, and the SEND intent inside it carries exactly the shown text.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(shown, send.getStringExtra(Intent.EXTRA_TEXT));

    viewer.toolbar.getMenu().performIdentifierAction(R.id.mn_clear, 0);
    // Clearing stores an empty string under st_lastcrash rather than removing the key, empties the
    // view and finishes the viewer.
    assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("st_lastcrash", null));
    assertEquals("", ((TextView) viewer.findViewById(R.id.text)).getText().toString());
    assertTrue(viewer.isFinishing());
  }
}
