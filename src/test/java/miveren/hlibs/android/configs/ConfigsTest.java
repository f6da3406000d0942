/*
 * Checks, under Robolectric, that AppConfigs reads and writes the default shared preferences, that
 * UserConfigs caches a JSON config file kept by ShareStorage, and that DayNightConfig stores its
 * mode in that config and applies it to AppCompatDelegate. UserConfigs and DayNightConfig both
 * keep process-wide static state, so every test begins and ends by clearing it through restart.
 * The day/night test also calls restart partway through to prove the saved mode survives a fresh
 * load. The global AppCompat night mode is saved before each test and restored after it, so a
 * change made by setMode does not carry into the next test.
 */
package miveren.hlibs.android.configs;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import miveren.hlibs.android.daynight.DayNightConfig;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.models.UserConfigs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConfigsTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private int nightMode;

  @Before
  public void fresh() throws Exception {
    // Saved because setMode changes a static default that other tests in the same sandbox would
    // otherwise start with.
    nightMode = AppCompatDelegate.getDefaultNightMode();
    // Set before restart and before any test body, so every ShareStorage made during the test is
    // created after this path is in place.
    StorageHelper.setDefaultSDPath(app, "", 0);
    restart();
  }

  @After
  public void reset() throws Exception {
    restart();
    AppCompatDelegate.setDefaultNightMode(nightMode);
  }

  /** Drops the process-wide caches, as a new process would start. */
  private static void restart() throws Exception {
    // Clearing the static map makes the next UserConfigs call read the file again, not the copy
    // held from an earlier test.
    UserConfigs.userconfigs = null;
    // cachedMode is private to DayNightConfig, so it is reached by reflection; 0 is the value
    // getConfigMode reports before any config is loaded, as the first assertion of
    // dayNightModeIsSavedAndApplied expects.
    Field cached = DayNightConfig.class.getDeclaredField("cachedMode");
    cached.setAccessible(true);
    cached.setInt(null, 0);
  }

  /**
   * A string that was removed or never set reads back as "", a missing boolean reads false, and a
   * missing string set reads null.
   */
  @Test
  public void appConfigs() {
    AppConfigs.putString(app, "city", "Saigon");
    assertEquals("Saigon", AppConfigs.getString(app, "city"));
    AppConfigs.setString(app, "city", "Hue");
    // Reads the preferences directly to show that setString wrote to the default shared
    // preferences and not to another store.
    assertEquals("Hue", PreferenceManager.getDefaultSharedPreferences(app).getString("city", null));
    AppConfigs.remove(app, "city");
    assertEquals("", AppConfigs.getString(app, "city"));
    AppConfigs.putBool(app, "beta", true);
    assertTrue(AppConfigs.getBool(app, "beta"));
    assertFalse(AppConfigs.getBool(app, "other"));
    assertNull(AppConfigs.getList(app, "ids"));
    Set<String> ids = new HashSet<>(Arrays.asList("1", "2"));
    // Writes the set through the editor that getPrefs returns, then checks that getList gives back
    // an equal set.
    AppConfigs.getPrefs(app).edit().putStringSet("ids", ids).apply();
    assertEquals(ids, AppConfigs.getList(app, "ids"));
  }

  /**
   * Writes the config file directly through ShareStorage, so isBetaTest must load it from disk
   * while the cache is empty. The test then edits the cached userconfigs map in place, and
   * saveConfig writes it back.
   */
  @Test
  public void userConfigsLoadSaveReload() throws Exception {
    ShareStorage ss = new ShareStorage(app);
    ss.saveRef(UserConfigs.DEF_KEY_UCONFIG, new JSONObject().put(UserConfigs.DEF_KEY_BETATEST, true));
    assertTrue(UserConfigs.isBetaTest(app));
    UserConfigs.userconfigs.put(UserConfigs.DEF_KEY_BETATEST, false);
    UserConfigs.saveConfig(app);
    assertFalse(ss.loadRef(UserConfigs.DEF_KEY_UCONFIG).getBoolean(UserConfigs.DEF_KEY_BETATEST));

    // The cache sees a file changed behind it only after reloadConfig.
    ss.saveRef(UserConfigs.DEF_KEY_UCONFIG, new JSONObject().put(UserConfigs.DEF_KEY_BETATEST, true));
    // Still false: the cached object, edited to false above, is returned instead of the file just
    // written.
    assertFalse(UserConfigs.isBetaTest(app));
    // reloadConfig is an instance method, so a throwaway UserConfigs is built only to call it; the
    // true that follows shows it replaced the static cache with the file's content.
    new UserConfigs().reloadConfig(app);
    assertTrue(UserConfigs.isBetaTest(app));
    // An unparseable file gives an empty config.
    ShareStorage.writeText(ss.getFiles(UserConfigs.DEF_KEY_UCONFIG + ".json"), "{broken");
    // reloadConfig returns the loaded JSONObject. Length 0 shows that a parse failure gives an
    // empty object instead of an exception, and that empty object becomes the cache, so the beta
    // flag reads false.
    assertEquals(0, new UserConfigs().reloadConfig(app).length());
    assertFalse(UserConfigs.isBetaTest(app));
  }

  /**
   * No config is loaded at first, so getConfigMode gives 0. setMode then applies the AppCompat
   * night mode and writes two booleans into the stored config. After restart, NIGHT_MODE can come
   * only from the saved file. AUTO_MODE and DAY_MODE are then checked to map to MODE_NIGHT_AUTO
   * and MODE_NIGHT_NO.
   */
  @Test
  public void dayNightModeIsSavedAndApplied() throws Exception {
    assertEquals(0, DayNightConfig.getConfigMode()); // configs not loaded yet
    UserConfigs.getConfig(app);
    DayNightConfig.setMode(DayNightConfig.NIGHT_MODE, app);
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    // The saved file shows that setMode stored its choice in the loaded config: night true and
    // auto false.
    JSONObject saved = new ShareStorage(app).loadRef(UserConfigs.DEF_KEY_UCONFIG);
    assertTrue(saved.getBoolean("day_night_mode_night"));
    assertFalse(saved.getBoolean("day_night_mode_auto"));

    // Simulates a new process: both caches drop, so the next getConfig has to read the mode back
    // from storage.
    restart();
    UserConfigs.getConfig(app);
    assertEquals(DayNightConfig.NIGHT_MODE, DayNightConfig.getConfigMode());
    DayNightConfig.setMode(DayNightConfig.AUTO_MODE, app);
    assertEquals(DayNightConfig.AUTO_MODE, DayNightConfig.getConfigMode());
    assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO, AppCompatDelegate.getDefaultNightMode());
    DayNightConfig.setMode(DayNightConfig.DAY_MODE, app);
    assertEquals(DayNightConfig.DAY_MODE, DayNightConfig.getConfigMode());
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
  }
}
