/*
 * Settings screen that shows the notification preferences from its XML resource. The values are
 * stored in shared preferences with no extra handling here.
 */
package miveren.hclock.preference;

import android.os.Bundle;

import miveren.hclock.R;
import miveren.hlibs.android.activity.HPreferenceActivity;

/**
 * Notification settings screen.
 */
public class NotifyPreferences extends HPreferenceActivity {
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_notify);
  }
}
