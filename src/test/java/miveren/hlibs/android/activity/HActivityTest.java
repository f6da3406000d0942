/*
 * Robolectric tests of HActivity's toolbar, drawer binding, locale override and foreground-service
 * start, all run against the Screen subclass that open() builds. Screen inflates a layout holding
 * R.id.toolbar and records every Intent passed to startForegroundService before calling through,
 * so a test can see which start path startService took. tapHome reaches the toolbar's home button
 * by clicking its ImageButton children, so no view id is needed. HLoading.mLocale and the JVM
 * default locale are static and shared across tests, so resetLocale puts both back after each
 * test.
 */
package miveren.hlibs.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import miveren.hclock.weather.WeatherUpdateService;
import miveren.hlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HActivityTest {

  /** A small screen on HActivity with a layout that has R.id.toolbar; records foreground service starts. */
  public static class Screen extends HActivity {
    /**
     * Filled in call order; the language test reads index 0 as the first foreground start.
     */
    final List<Intent> foreground = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // setTheme comes before super.onCreate so the theme is in place before any view is inflated.
      setTheme(R.style.HNTheme);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.hn_activity_crash_viewer);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
      foreground.add(service);
      // Still calls through, so Robolectric's shadow also records the start, which the language
      // test checks with getNextStartedService.
      return super.startForegroundService(service);
    }
  }

  /**
   * JUnit builds a new instance per test, so this holds the default as it was before that test
   * changed anything.
   */
  private final Locale locale = Locale.getDefault();

  @After
  public void resetLocale() {
    // Clearing the static override keeps a locale set by one test out of the screens of the next.
    HLoading.mLocale = null;
    Locale.setDefault(locale);
  }

  static Screen open() {
    // setup() runs the activity through create, start, resume and visible, so the toolbar is
    // attached when the screen is returned.
    return Robolectric.buildActivity(Screen.class).setup().get();
  }

  static void tapHome(Toolbar toolbar) {
    // Every ImageButton child is clicked, not just the first one found.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
    }
  }

  /** The layout's toolbar is the action bar; home goes back; setHomeIcon changes the home icon. */
  @Test
  public void toolbarIsActionBarAndHomeGoesBack() {
    Screen screen = open();
    Toolbar toolbar = screen.findViewById(R.id.toolbar);
    screen.setTitle("Reports");
    assertEquals("Reports", toolbar.getTitle().toString());

    screen.setHomeIcon(R.drawable.hnlibs_ic_delete);
    // After setHomeIcon with that drawable, the navigation icon is expected to be a
    // GradientDrawable of exactly this ARGB colour.
    assertEquals(0xFFF44336, ((GradientDrawable) toolbar.getNavigationIcon()).getColor().getDefaultColor());

    tapHome(toolbar);
    // With no drawer bound, home finishes the activity.
    assertTrue(screen.isFinishing());
  }

  /** With setDrawerLayout(id) home opens the drawer instead of going back. */
  @Test
  public void homeOpensBoundDrawer() {
    Screen screen = open();
    // Wraps the inflated page in a DrawerLayout at runtime: the page leaves android.R.id.content,
    // becomes the drawer's content child, and a 300-pixel-wide, full-height START drawer is added
    // beside it.
    ViewGroup content = screen.findViewById(android.R.id.content);
    View page = content.getChildAt(0);
    content.removeView(page);
    DrawerLayout drawer = new DrawerLayout(screen);
    // setDrawerLayout takes an id, so the drawer built in code needs one.
    drawer.setId(View.generateViewId());
    drawer.addView(page);
    drawer.addView(new FrameLayout(screen), new DrawerLayout.LayoutParams(300, -1, Gravity.START));
    content.addView(drawer);
    screen.setDrawerLayout(drawer.getId());

    tapHome(screen.findViewById(R.id.toolbar));
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    assertFalse(screen.isFinishing());

    // Closed without animation so the next check starts from a closed drawer.
    drawer.closeDrawer(GravityCompat.START, false);
    // Sends android.R.id.home through the menu path directly, which must also open the drawer
    // instead of finishing.
    screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    assertFalse(screen.isFinishing());
  }

  /** HLoading.setLang ("_system" keeps the system's) makes later screens use that locale; startService goes foreground. */
  @Test
  public void languageAndForegroundService() {
    // HRequestPermission serves only as a concrete HLoading activity to call setLang on.
    HLoading loading = Robolectric.buildActivity(HRequestPermission.class).setup().get();
    loading.setLang("_system");
    assertNull(HLoading.mLocale);
    loading.setLang("vi");
    Screen screen = open();
    // Only screens created after setLang pick up the locale, hence a fresh open().
    assertEquals("vi", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
    loading.setLang("_system");
    // Once the override is cleared, a new screen falls back to this environment's system locale,
    // English.
    assertEquals("en", open().getResources().getConfiguration().getLocales().get(0).getLanguage());

    Intent service = new Intent(screen, WeatherUpdateService.class);
    // On this screen startService goes through startForegroundService: the same Intent object
    // lands in Screen.foreground, and the shadow application records a start for its component.
    screen.startService(service);
    assertSame(service, screen.foreground.get(0));
    assertEquals(service.getComponent(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
  }
}
