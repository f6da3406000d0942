/*
 * Robolectric tests of the settings entry activity, Preferences, and of its widget-configuration
 * mode. The first test checks that the launcher opens it with six categories in a fixed order and
 * writes a screenshot. The second checks that clicking each category starts the matching screen,
 * which must then set up without error. The third checks how the activity's result and menu differ
 * when it is opened to configure a widget and when it is opened from the launcher.
 */
package miveren.hclock.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import miveren.hclock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NATIVE graphics mode makes drawing produce real pixels, which the screenshot in the first test
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

  /** The start: the launcher intent opens Preferences with its six categories; prints them and saves target/start.png. */
  @Test
  public void launcherShowsSixCategories() throws Exception {
    android.content.Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(Preferences.class.getName(), launch.getComponent().getClassName());
    // setup runs the activity through create, start and resume.
    Preferences activity = Robolectric.buildActivity(Preferences.class, launch).setup().get();
    PreferenceScreen screen = activity.getPreferenceScreen();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      titles.add(screen.getPreference(i).getTitle().toString());
    }
    // This order must match the screens list in eachCategoryOpensItsScreen, which pairs categories
    // with screens by index.
    assertEquals(Arrays.asList("Clock", "Weather", "Calendar", "Notifications", "About", "Location"), titles);

    System.out.println("Title: " + activity.getTitle());
    for (String title : titles) System.out.println("  " + title);
    View root = activity.getWindow().getDecorView();
    // Measured and laid out at exactly 480 by 800, so the drawn view matches the bitmap size.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The target directory must already exist, or FileOutputStream throws FileNotFoundException.
    try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void eachCategoryOpensItsScreen() {
    Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
    PreferenceScreen screen = activity.getPreferenceScreen();
    List<Class<? extends Activity>> screens = Arrays.asList(ClockPreferences.class, WeatherPreferences.class, CalendarPreferences.class,
        NotifyPreferences.class, AboutPreferences.class, LocationPreferences.class);
    for (int i = 0; i < screens.size(); i++) {
      Preference category = screen.getPreference(i);
      // Calls the click listener directly; getNextStartedActivity then returns the intent that the
      // click started.
      category.getOnPreferenceClickListener().onPreferenceClick(category);
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
      // Building the started screen from that intent checks that it sets up without throwing.
      Robolectric.buildActivity(screens.get(i), started).setup();
    }
  }

  @Test
  public void widgetConfigurationResult() {
    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
    ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class, configure).setup();
    ShadowActivity shadow = shadowOf(controller.get());
    // Before the user finishes, the result is cancelled but already carries the widget id, which
    // is 7 here.
    assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    assertEquals(7, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertTrue(optionsMenu(controller.get()).findItem(R.id.menu_done).isVisible());
    // Back turns the result to OK with the same id and finishes the activity.
    controller.get().onBackPressed();
    assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    assertEquals(7, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertTrue(controller.get().isFinishing());

    // Opened from the launcher: no result, the done item hidden, home goes up.
    Preferences plain = Robolectric.buildActivity(Preferences.class).setup().get();
    assertFalse(optionsMenu(plain).findItem(R.id.menu_done).isVisible());
    assertTrue((plain.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    // Home finishes the activity without setting any result intent.
    plain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertNull(shadowOf(plain).getResultIntent());
    assertTrue(plain.isFinishing());
  }

  private static Menu optionsMenu(Preferences activity) {
    // A PopupMenu provides a real Menu outside an action bar for onCreateOptionsMenu to fill.
    Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
    activity.onCreateOptionsMenu(menu);
    return menu;
  }
}
