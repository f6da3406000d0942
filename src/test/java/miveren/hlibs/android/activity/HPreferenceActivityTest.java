/*
 * Robolectric tests of the preference screens: list rows that start another activity or run a
 * callback, and an HPreferenceFragment with a nested PreferenceScreen hosted in
 * HActivityTest.Screen. Nested builds a two-level tree in code so the titles are known. The tests
 * drive row clicks, the toolbar home button and the back key, and read the host's title to tell
 * which level is shown.
 */
package miveren.hlibs.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import miveren.hclock.preference.AboutPreferences;
import miveren.hclock.preference.ClockPreferences;
import miveren.hclock.preference.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HPreferenceActivityTest {

  /** A fragment with one nested screen; its host is an HActivity screen. */
  public static class Nested extends HPreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // Root "Settings" holds the sub-screen "Sounds", which holds one plain "Volume" preference;
      // only Sounds is a row of the root list.
      PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());
      root.setTitle("Settings");
      PreferenceScreen sub = getPreferenceManager().createPreferenceScreen(getContext());
      sub.setTitle("Sounds");
      root.addPreference(sub);
      Preference inner = new Preference(getContext());
      inner.setTitle("Volume");
      sub.addPreference(inner);
      setPreferenceScreen(root);
    }
  }

  /** resgisterButton opens its activity (Preferences); registerButton runs its callback (About's help button). */
  @Test
  public void buttonsOpenActivityOrRunCallback() {
    Preferences start = Robolectric.buildActivity(Preferences.class).setup().get();
    // Row 0 is the entry expected to be wired to the next activity, and in About to the help
    // callback.
    shadowOf(start.getListView()).performItemClick(0);
    assertEquals(ClockPreferences.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

    AboutPreferences about = Robolectric.buildActivity(AboutPreferences.class).setup().get();
    shadowOf(about.getListView()).performItemClick(0);
    // The help callback starts an intent whose data string must be this exact address.
    assertEquals("https://t.me/example_support", shadowOf(about).getNextStartedActivity().getDataString());
  }

  /** A nested screen opens with its title; home and back reach the fragment first: pop with title, then close. */
  @Test
  public void nestedScreensPushAndPopOnHome() {
    HActivityTest.Screen host = Robolectric.buildActivity(HActivityTest.Screen.class).setup().get();
    Nested fragment = new Nested();
    // commitNow attaches the fragment synchronously, and idling the main looper lets the list bind
    // its rows before row 0 is clicked.
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    shadowOf(Looper.getMainLooper()).idle();
    fragment.getListView().getChildAt(0).performClick();
    assertEquals("Sounds", host.getTitle().toString());
    // After the sub-screen opens, the fragment's current screen is Sounds, so its first child is
    // Volume.
    assertEquals("Volume", fragment.getPreferenceScreen().getPreference(0).getTitle().toString());

    // Home pops the nested level back to the root title without finishing the host.
    HActivityTest.tapHome(host.findViewById(miveren.hlibs.R.id.toolbar));
    assertEquals("Settings", host.getTitle().toString());
    assertFalse(host.isFinishing());

    // At the root nothing is left to pop, so back finishes the activity.
    host.onBackPressed();
    assertTrue(host.isFinishing());
  }
}
