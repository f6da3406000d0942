/*
 * Robolectric tests of SettingActivity: the dark and auto theme switches, and the change-location
 * flow that moves app data to another external storage through StoragePicker. freshProcess resets
 * the static caches in StorageHelper, DayNightConfig and UserConfigs, plus AppCompat's default
 * night mode, before and after each test, so reopening the activity has to read its state back as
 * a new process would. TwoCards swaps ContextImpl's external-dir lookups for two folders under a
 * root the test chooses, giving the picker two cards to list. The move test waits for the
 * background mover to end before it checks where the files are.
 */
package miveren.hlibs.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.daynight.DayNightConfig;
import miveren.hlibs.android.dialog.StoragePicker;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.models.UserConfigs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

  /** A device with two external storages (sd1, sd2), each with its app files and cache folder. */
  @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
  public static class TwoCards extends ShadowContextImpl {
    /**
     * Set by the test before the activity opens; dir() creates folders under it on demand.
     */
    static File root;

    static File dir(int card, String kind) {
      // Gives paths like root/sd2/Android/data/miveren.hclock/cache; mkdirs makes them exist
      // before anyone lists or writes them.
      File dir = new File(root, "sd" + card + "/Android/data/miveren.hclock/" + kind);
      dir.mkdirs();
      return dir;
    }

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
      // Returns card 1 then card 2 for every type asked.
      return new File[] {dir(1, "files"), dir(2, "files")};
    }

    @Implementation
    protected File[] getExternalCacheDirs() {
      return new File[] {dir(1, "cache"), dir(2, "cache")};
    }
  }

  private final Context app = RuntimeEnvironment.getApplication();

  /** Each test starts as a freshly started process: nothing of the library's state is loaded yet. */
  @Before
  @After
  public void freshProcess() {
    // ReflectionHelpers writes these fields by name, so renaming them in StorageHelper or
    // DayNightConfig breaks this reset.
    ReflectionHelpers.setStaticField(StorageHelper.class, "defaultSDPath", "");
    ReflectionHelpers.setStaticField(StorageHelper.class, "pathIndex", -1);
    ReflectionHelpers.setStaticField(DayNightConfig.class, "cachedMode", 0);
    UserConfigs.userconfigs = null;
    // AppCompat's default night mode is process-wide too, so a mode left by one test would shape
    // the next activity.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
  }

  private SettingActivity open() {
    return Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
  }

  /** The dark and auto switches store the mode, show it after a restart, and disable each other. */
  @Test
  public void themeSwitchesStoreAndShowMode() {
    SettingActivity screen = open();
    SwitchCompat dark = screen.findViewById(R.id.sw_darktheme);
    SwitchCompat auto = screen.findViewById(R.id.sw_autotheme);
    // Turning dark on stores NIGHT_MODE and disables auto, since the two exclude each other.
    dark.performClick();
    assertFalse(auto.isEnabled());
    assertEquals(DayNightConfig.NIGHT_MODE, DayNightConfig.getConfigMode());

    // Simulated restart: the switches must come back from stored state, not from the cleared
    // caches.
    freshProcess();
    screen = open();
    dark = screen.findViewById(R.id.sw_darktheme);
    auto = screen.findViewById(R.id.sw_autotheme);
    assertTrue(dark.isChecked());
    assertFalse(auto.isEnabled());

    // Unchecking dark re-enables auto; checking auto then disables dark, and the next restart must
    // show AUTO_MODE.
    dark.performClick();
    assertTrue(auto.isEnabled());
    auto.performClick();
    assertFalse(dark.isEnabled());

    freshProcess();
    screen = open();
    assertTrue(((SwitchCompat) screen.findViewById(R.id.sw_autotheme)).isChecked());
    assertFalse(screen.findViewById(R.id.sw_darktheme).isEnabled());
    assertEquals(DayNightConfig.AUTO_MODE, DayNightConfig.getConfigMode());
  }

  private static File write(File dir, String name) throws IOException {
    dir.mkdirs();
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Each file holds its own name, so after the move a read proves which file landed where.
      out.write(name.getBytes());
    }
    return file;
  }

  /**
   * Change location opens the picker; a storage without room is refused; picking the second card
   * moves databases, backups, files and cache there.
   */
  @Test
  @Config(shadows = TwoCards.class)
  public void changeLocationMovesDataToPickedStorage() throws Exception {
    // The card root is placed beside the app's data dir, two levels above getFilesDir.
    TwoCards.root = new File(app.getFilesDir().getParentFile().getParentFile(), "cards");
    // Starts on internal storage so the move has a source; databases, files/backup, files and
    // cache are filled next.
    StorageHelper.setDefaultToIntenal(app);
    File db = write(new File(app.getApplicationInfo().dataDir, "databases"), "clock.db");
    File backup = write(new File(app.getFilesDir(), "backup"), "clock.bak");
    File file = write(app.getFilesDir(), "notes.txt");
    File cache = write(app.getCacheDir(), "icon.tmp");

    SettingActivity screen = open();
    screen.findViewById(R.id.hn_btnChangeLocation).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(StoragePicker.class.getName(), pick.intent.getComponent().getClassName());
    StoragePicker picker = Robolectric.buildActivity(StoragePicker.class, pick.intent).setup().get();
    RecyclerView rows = picker.findViewById(R.id.hn_rv_list_storages);
    // Three rows for two cards; row 2, titled "Storage 2", is the target.
    assertEquals(3, rows.getChildCount());
    assertEquals("Storage 2", ((TextView) rows.getChildAt(2).findViewById(R.id.hn_tv_title)).getText().toString());

    // StatFs figures for the card root that leave too little room: the click must show an alert
    // and keep the picker open.
    ShadowStatFs.registerStats(TwoCards.root, 100, 10, 10);
    rows.getChildAt(2).performClick();
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(picker.isFinishing());

    // With enough free blocks the pick is accepted and the picker finishes with a result.
    ShadowStatFs.registerStats(TwoCards.root, 100000, 100000, 100000);
    rows.getChildAt(2).performClick();
    assertTrue(picker.isFinishing());
    // Separate activity controllers pass no results to each other, so the picker's result is
    // handed to SettingActivity by hand.
    shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

    // The mover's last step posts System.exit(0) to the main looper, which this test never idles:
    // wait for the mover thread to end, so that post stays in this test's looper, which is reset.
    for (int i = 0; i < 500 && cache.exists(); i++) Thread.sleep(20);
    // Joins every thread whose stack holds SettingActivity code, each join capped at 5 seconds, so
    // the mover is done before the files are checked.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement at : thread.getStackTrace()) {
        if (at.getClassName().equals(SettingActivity.class.getName())) thread.join(5000);
      }
    }
    File moved = new File(TwoCards.dir(2, "cache"), "icon.tmp");
    File card = TwoCards.dir(2, "files");
    // Databases and backup land under card 2's files dir with their subfolder names kept.
    assertEquals("clock.db", read(new File(card, "databases/clock.db")));
    assertEquals("clock.bak", read(new File(card, "backup/clock.bak")));
    assertEquals("notes.txt", read(new File(card, "notes.txt")));
    assertEquals("icon.tmp", read(moved));
    assertFalse(db.exists() || backup.exists() || file.exists() || cache.exists());
    // Card 1's cache stays empty: the cache went to card 2 only.
    assertEquals(0, TwoCards.dir(1, "cache").list().length);
  }

  private static String read(File file) throws IOException {
    // Decodes with the platform charset, matching write(), which used getBytes() without a
    // charset.
    return new String(java.nio.file.Files.readAllBytes(file.toPath()));
  }
}
