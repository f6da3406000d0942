/*
 * Resolves and creates the app's storage folders and reads or writes whole files under them. The
 * base path comes from StorageHelper's saved default storage, falling back to the internal files
 * directory, while cache and database locations follow StorageHelper's saved path index. Text and
 * JSON documents are read and written in one piece, with JSON stored as tag plus .json directly in
 * the base path. I/O errors are swallowed or printed, and reads return an empty string when the
 * file is absent.
 */
package miveren.hlibs.android.helper;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.ContextWrapper;

import miveren.hlibs.java.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareStorage {

    private Context context;
    private String basePath;
    private String dbFolder = "";

    /**
     * getDefaultSDPath also loads the saved path index into StorageHelper, which getCache and
     * getDbFolder read later.
     */
    public ShareStorage(Context _context) {
        context = _context;
        String sdPath = StorageHelper.getDefaultSDPath(context);
        if ("".equals(sdPath)) {
            basePath = context.getFilesDir().getPath();
        }
        else {
            basePath = sdPath;
        }
    }

    public static void ensureFolderExist(String folderPath) {
        if (folderPath == null) return;
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public static String readText(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // The buffer is sized from the file length cast to int and filled by a single read
            // call; the bytes are then decoded with the platform default charset.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                if (fis != null) fis.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            return new String(buffer);
        }
        return "";
    }

    public static void writeText(String filePath, String str) {
        File file = new File(filePath);

        if (!file.exists()) {
            file.delete();
        }

        FileOutputStream fs = null;
        try {
            // FileOutputStream creates the file or truncates an existing one, so the whole
            // previous content is replaced; open and write failures are ignored silently.
            fs = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {

        }
        if (fs != null) {
            try {
                fs.write(str.getBytes());
            } catch (IOException ex) {

            } finally {
                try {
                    fs.close();
                } catch (IOException e) {

                }
            }
        }
    }

    public Boolean checkCacheFile(String filename) {
        if (basePath != null) {
            // Checks the path under the cache directory chosen by getCache, not under basePath.
            File file = new File(getCache(filename));
            return file.exists();
        } else {
            return false;
        }
    }

    public Boolean checkFile(String filename) {
        return checkCacheFile(filename);
    }

    public void cleanCache() {
        File dir = new File(getCacheFolder());

        // list returns null when the cache folder is missing or unreadable, which ends the call
        // with nothing deleted.
        String[] children = dir.list();
        if (children == null) return;

        for (String aChildren : children) {
            try {
                // Only direct children are deleted; File.delete fails on a non-empty subdirectory,
                // which is then left in place.
                new File(dir, aChildren).delete();
            } catch (Exception e) {
            }
        }
    }

    public String getBackupFolder() {
        // The backup folder is created, if absent, on every call.
        String folder = Path.ensureDirectoryPath(basePath) + "backup/";
        ensureFolderExist(folder);
        return folder;
    }

    /**
     * Path index 0 selects the internal cache. Index n > 0 selects element n-1 of ContextCompat.getExternalCacheDirs(context).
     * Any exception, such as an out-of-range index, falls back to the internal cache directory.
     */
    public String getCache(String filename) {
        if (StorageHelper.getPathIndex(context) > 0) {
            File[] cacheDirs = ContextCompat.getExternalCacheDirs(context);
            try{
                return Path.ensureDirectoryPath(cacheDirs[StorageHelper.getPathIndex(context)-1].getPath()) + filename;
            }
            catch (Exception e) {
                return Path.ensureDirectoryPath(new ContextWrapper(context).getCacheDir().getPath()) + filename;
            }
        }
        return Path.ensureDirectoryPath(new ContextWrapper(context).getCacheDir().getPath()) + filename;
    }

    public String getCacheFolder() {
        // Same index mapping as getCache: 0 gives the context cache directory, n gives element
        // n-1, and an index past the storages falls back to the internal cache.
        File cache = new File(getCache(""));
        return Path.ensureDirectoryPath(cache.getPath());
    }

    public String getDataFolder() {
        // Creates basePath/data/ on every call; the filename variant creates only the folder, not
        // the file.
        ensureFolderExist(basePath + "/data/");
        return basePath + "/data/";
    }

    public String getDataFolder(String filename) {
        ensureFolderExist(basePath + "/data/");
        return basePath + "/data/" + filename;
    }

    public String getDbFolder() {
        // The resolved folder is memoized in dbFolder, so later calls reuse it without rereading
        // the storage selection.
        if (!"".equals(dbFolder)) return dbFolder + "databases/";
        // Index 0 places databases in the app's data directory; any other index uses the saved
        // default storage path.
        dbFolder = (StorageHelper.getPathIndex(context) == 0) ? ContextCompat.getDataDir(context).getPath() : StorageHelper.getDefaultSDPath(context);
        if (!dbFolder.endsWith("/")) dbFolder += "/";
        ensureFolderExist(dbFolder + "databases/");
        return dbFolder + "databases/";
    }

    public String getDbPath(String dbFile) {
        return getDbFolder() + dbFile;
    }

    public String getFiles() {
        // Appends a slash even if basePath already ends with one, unlike getFiles(String), which
        // adds it only when missing: basePath /x gives /x/a.txt for file a.txt.
        return basePath + "/";
    }

    public String getFiles(String file) {
        return (basePath.endsWith("/") ? basePath : (basePath + "/")) + file;
    }

    public String load(String tag) {
        // Reads basePath/tag.json the same way readText does, returning an empty string when it
        // does not exist.
        File file = new File(basePath, tag + ".json");
        if (file.exists()) {
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                if (fis != null) fis.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            return new String(buffer);
        }
        return "";
    }

    public JSONObject loadRef(String tag) {
        // Parsing is left to JSON.getJO on the loaded text, which is the empty string for a
        // missing tag.
        return JSON.getJO(load(tag));
    }

    public JSONArray loadRefArray(String tag) {
        return JSON.getJA(load(tag));
    }

    public void saveRef(String tag, JSONObject jo) {
        File file = new File(basePath, tag + ".json");

        if (!file.exists()) {
            file.delete();
        }

        FileOutputStream fs = null;
        try {
            // Overwrites basePath/tag.json with jo.toString() in the platform default charset, the
            // same file that load reads for this tag.
            fs = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {

        }
        if (fs != null) {
            try {
                fs.write(jo.toString().getBytes());
            } catch (IOException ex) {

            } finally {
                try {
                    fs.close();
                } catch (IOException e) {

                }
            }
        }
    }

}
