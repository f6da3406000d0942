/*
 * Tests the storage helpers: ShareStorage for JSON and text files and its folder layout,
 * StorageHelper for the chosen default storage, Storages for MD5 and sizes, and Assets for reading
 * assets and text files. The chosen storage is shared across the process through preferences, so
 * it is reset before and after every test. ShareStorage instances are created after the choice
 * they should follow has been set. Missing or unparseable inputs are expected to give empty values
 * rather than exceptions.
 */
package miveren.hlibs.android.helper;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  @After
  public void internalStorage() {
    StorageHelper.setDefaultSDPath(app, "", 0); // the chosen storage is process-wide
  }

  @Test
  public void refsAndTextFiles() throws Exception {
    ShareStorage ss = new ShareStorage(app);
    ss.saveRef("custom_locations", new JSONObject().put("home", "Saigon"));
    // With no storage chosen, saveRef writes the name plus .json into the internal files
    // directory.
    assertTrue(new File(app.getFilesDir(), "custom_locations.json").exists());
    assertEquals("Saigon", ss.loadRef("custom_locations").getString("home"));
    ShareStorage.writeText(ss.getFiles("list.json"), "[1,2]");
    assertEquals("[1,2]", ShareStorage.readText(app.getFilesDir() + "/list.json"));
    // loadRefArray adds the .json suffix itself, so list finds list.json with its two elements.
    assertEquals(2, ss.loadRefArray("list").length());
    // Unparseable or missing files give empty values.
    ShareStorage.writeText(ss.getFiles("broken.json"), "{oops");
    assertEquals(0, ss.loadRef("broken").length());
    // A missing file loads as an empty string, for both load and readText.
    assertEquals("", ss.load("absent"));
    assertEquals("", ShareStorage.readText(ss.getFiles("absent.txt")));
  }

  @Test
  public void internalFolders() {
    ShareStorage ss = new ShareStorage(app);
    String files = app.getFilesDir().getPath();
    assertEquals(files + "/backup/", ss.getBackupFolder());
    // Asking for a folder path also creates the folder.
    assertTrue(new File(files, "backup").isDirectory());
    assertEquals(files + "/data/x.bin", ss.getDataFolder("x.bin"));
    assertTrue(new File(files, "data").isDirectory());
    // Databases sit beside files under the app data directory, not inside files.
    assertEquals(app.getDataDir() + "/databases/a.db", ss.getDbPath("a.db"));
    assertTrue(new File(app.getDataDir(), "databases").isDirectory());

    String cached = ss.getCache("c.txt");
    assertEquals(app.getCacheDir() + "/c.txt", cached);
    assertEquals(app.getCacheDir() + "/", ss.getCacheFolder());
    // checkCacheFile is false before the file exists; after the write checkFile finds it, and
    // cleanCache removes it again.
    assertFalse(ss.checkCacheFile("c.txt"));
    ShareStorage.writeText(cached, "x");
    assertTrue(ss.checkFile("c.txt"));
    ss.cleanCache();
    assertFalse(ss.checkCacheFile("c.txt"));
  }

  @Test
  public void chosenStorage() {
    // No storage is chosen after the reset, so the default path is empty.
    assertEquals("", StorageHelper.getDefaultSDPath(app));
    JSONArray list = StorageHelper.getListSDPath(app);
    // The storage list starts with the internal files directory, followed by the external files
    // directory as index 1.
    assertEquals(app.getFilesDir().getPath(), list.optString(0));
    String sd = Path.ensureDirectoryPath(app.getExternalFilesDir(null).getPath());
    assertEquals(sd, list.optString(1));
    assertEquals(sd, StorageHelper.getFirstSDPath(app));

    // As StoragePicker saves a choice: storage 1 holds files, backup and databases; its cache is external.
    StorageHelper.setDefaultSDPath(app, sd, 1);
    // The choice is kept in the _default_storage preferences under _path.
    assertEquals(sd, app.getSharedPreferences("_default_storage", 0).getString("_path", ""));
    ShareStorage ss = new ShareStorage(app);
    assertEquals(sd + "backup/", ss.getBackupFolder());
    assertEquals(sd + "databases/a.db", ss.getDbPath("a.db"));
    // The cache for storage 1 is the external cache directory, not a folder under the chosen path.
    assertEquals(Path.ensureDirectoryPath(app.getExternalCacheDir().getPath()) + "c", ss.getCache("c"));
    // getSD keeps the chosen path up to and including the slash before Android.
    assertEquals(sd.substring(0, sd.indexOf("/Android/") + 1), StorageHelper.getSD(app));
    // An index past the storages falls back to the internal cache.
    StorageHelper.setDefaultSDPath(app, sd, 5);
    // Index 5 matches no storage, so getCache falls back to the internal cache directory.
    assertEquals(app.getCacheDir() + "/c", new ShareStorage(app).getCache("c"));
    new ShareStorage(app).cleanCache();

    StorageHelper.setDefaultToIntenal(app);
    assertEquals(app.getFilesDir().getPath(), StorageHelper.getDefaultSDPath(app));
    assertEquals(0, StorageHelper.getPathIndex(app));
  }

  @Test
  public void md5AndSizes() throws Exception {
    File dir = new File(app.getFilesDir(), "sizes");
    new File(dir, "sub").mkdirs();
    write(new File(dir, "abc.txt"), new byte[]{'a', 'b', 'c'});
    write(new File(dir, "jk8ssl"), "jk8ssl".getBytes("UTF-8"));
    write(new File(dir, "sub/page"), new byte[4096]);
    // Digests are lower-case hex; the second expected value keeps its leading zeros, so the digest
    // is padded to 32 digits.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Storages.calculateMD5(new File(dir, "abc.txt")));
    assertEquals("0000000018e6137ac2caab16074784a6", Storages.calculateMD5(new File(dir, "jk8ssl")));
    // checkMD5 accepts upper-case hex, and is false for an empty expected sum or a missing file.
    assertTrue(Storages.checkMD5("900150983CD24FB0D6963F7D28E17F72", new File(dir, "abc.txt")));
    assertFalse(Storages.checkMD5("", new File(dir, "abc.txt")));
    assertFalse(Storages.checkMD5("900150983cd24fb0d6963f7d28e17f72", new File(dir, "missing")));
    assertNull(Storages.calculateMD5(new File(dir, "missing")));

    // Below 1024 the size has no unit; 5000000 / 1024 = 4882.8 shows as 4,882KB and 20000000 /
    // 1048576 = 19.07 shows as 19MB, so fractions are dropped.
    assertEquals("1,000", Storages.formatSize(1000));
    assertEquals("1KB", Storages.formatSize(1024));
    assertEquals("4,882KB", Storages.formatSize(5000000));
    assertEquals("19MB", Storages.formatSize(20000000));

    // 100 blocks, 50 free, 40 available; the available size is 40 blocks of 4096 bytes.
    ShadowStatFs.registerStats(dir, 100, 50, 40);
    assertEquals(40 * 4096L, Storages.getAvailableSize(dir));
    // Blocks of 4096: 3 bytes and 6 bytes take one each, 4096 bytes take two.
    assertEquals(4 * 4096L, Storages.getDirectorySize(dir));
  }

  @Test
  public void assetsAndTextFiles() throws Exception {
    File apk = new File(app.getCacheDir(), "assets.zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/hello.txt"));
      zip.write("xin chào\n".getBytes("UTF-8"));
    }
    // An AssetManager is built by reflection over the zip, so assets come from it and not from the
    // app.
    AssetManager assets = AssetManager.class.newInstance();
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    // The wrapper only swaps the asset manager; everything else comes from the app context.
    Context ctx = new android.content.ContextWrapper(app) {
      @Override
      public AssetManager getAssets() {
        return assets;
      }
    };
    // mNumRefs is read before and after the reads to check that no stream is left open.
    java.lang.reflect.Field refs = AssetManager.class.getDeclaredField("mNumRefs");
    refs.setAccessible(true);
    int open = refs.getInt(assets);
    assertEquals("xin chào\n", Assets.readAssetText(ctx, "hello.txt"));
    assertArrayEquals("xin chào\n".getBytes("UTF-8"), Assets.readAssetByte(ctx, "hello.txt"));
    assertEquals(open, refs.getInt(assets)); // each read closes its stream
    assertEquals("", Assets.readAssetText(ctx, "missing.txt"));
    assertEquals(0, Assets.readAssetByte(ctx, "missing.txt").length);

    File text = new File(app.getFilesDir(), "lines.txt");
    write(text, "a\nb".getBytes("UTF-8"));
    // readStringFile ends each line with a newline, so a then b without a final newline reads back
    // with one.
    assertEquals("a\nb\n", Assets.readStringFile(text.getPath()));
    assertEquals("", Assets.readStringFile(text.getPath() + ".missing"));
  }

  /**
   * Writes the bytes to the file, replacing any content.
   */
  private static void write(File f, byte[] b) throws Exception {
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(b);
    }
  }
}
