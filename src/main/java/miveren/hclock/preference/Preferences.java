/*
 * Top-level settings screen that pairs six preference keys with their sub-screen classes and asks
 * for location permission on creation. When launched as a widget configuration step, it stores the
 * widget ID and at once sets RESULT_CANCELED. The host therefore sees a cancel unless the user
 * leaves by back, up or the done item, which overwrite the result with RESULT_OK. Without a widget
 * ID no result is ever set.
 */
package miveren.hclock.preference;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import miveren.hclock.R;
import miveren.hlibs.android.location.LocationServices;
import miveren.hlibs.android.activity.HPreferenceActivity;

public class Preferences extends HPreferenceActivity {
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LocationServices.requestGPSPermisson(this);
    addPreferencesFromResource(R.xml.preferences);
    resgisterButton(getString(R.string.clock_category),ClockPreferences.class);
    resgisterButton(getString(R.string.weather_category),WeatherPreferences.class);
    resgisterButton(getString(R.string.calendar_category),CalendarPreferences.class);
    resgisterButton("notify_category",NotifyPreferences.class);
    resgisterButton("mn_ref_about", AboutPreferences.class);
    resgisterButton("location_category",LocationPreferences.class);
    Intent intent = getIntent();
    if (intent != null) {
      String action = intent.getAction();
      if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(action)) {
        // Defaults to the current invalid ID, so a configure intent without the extra leaves
        // widgetId invalid and finishWithResult does nothing.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        finishWithResult(RESULT_CANCELED);
      }
    }
  }

  @Override
  public void onBackPressed() {
    finishWithResult(RESULT_OK);
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.options_menu, menu);
    ActionBar actionBar = getSupportActionBar();
    // In normal launches the up arrow is shown and the done item is hidden; during widget
    // configuration the done item stays visible.
    if (actionBar != null && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      MenuItem done = menu.findItem(R.id.menu_done);
      done.setVisible(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
      // Home and done share one path: set RESULT_OK, then finish.
      case R.id.menu_done:
        finishWithResult(RESULT_OK);
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Only sets the result; callers finish the activity themselves.
   */
  private void finishWithResult(int result) {
    if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
      Intent resultValue = new Intent()
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
      setResult(result, resultValue);
    }
  }

  private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
}
