/*
 * Keeps the chosen storage location as a path and an index in static fields, loaded lazily from
 * the _default_storage preferences and written back by the setters. getListSDPath lists candidate
 * directories, getSD derives a volume root from the chosen or a listed path, and ShareStorage
 * reads these values to place its files.
 */
package miveren.hlibs.android.helper;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;

import miveren.hlibs.java.JSON;

import java.io.File;

import org.json.JSONArray;

public class StorageHelper {

    /**
     * An empty defaultSDPath and a pathIndex of -1 both mean not yet loaded from preferences.
     */
    private static String defaultSDPath = "";
    private static int pathIndex = -1;

    public static String getDefaultSDPath(Context context) {
        // While no path is saved, every call rereads the preferences; loading here also sets
        // pathIndex, defaulting to 0.
        if ("".equals(defaultSDPath)) {
            SharedPreferences sp = context.getSharedPreferences("_default_storage", Context.MODE_PRIVATE);
            if (sp != null) {
                defaultSDPath = sp.getString("_path", "");
                pathIndex = sp.getInt("_path_index", 0);
            }
        }
        return defaultSDPath;
    }

    public static String getFirstSDPath(Context context) {
        String sdPath = "";
        File[] storages = ContextCompat.getExternalFilesDirs(context, null);
        if (storages == null) return sdPath;
        for (File select : storages) {
            // getExternalFilesDirs can hold null entries for storage that is not available; the
            // first non-null one wins.
            if (select == null) continue;
            try {
                sdPath = Path.ensureDirectoryPath(select.getPath());
                break;
            } catch (Exception ex) {
            }
        }
        return sdPath;
    }

    public static JSONArray getListSDPath(Context context) {
        JSONArray list = new JSONArray();

        File definePath = context.getFilesDir();
        // Element 0 is always the internal files directory; external directories follow in
        // platform order, skipping one whose path equals it ignoring case.
        list.put(definePath.getPath());

        File[] storages = ContextCompat.getExternalFilesDirs(context, null);

        if (storages == null) return list;

        for (File select : storages) {
            if (select == null) continue;
            try {
                if (!definePath.getPath().toLowerCase().equals(select.getPath().toLowerCase()))
                    list.put(Path.ensureDirectoryPath(select.getPath()));
            } catch (Exception ex) {
            }
        }
        return list;
    }

    public static int getPathIndex(Context context) {
        if (pathIndex == -1) {
            SharedPreferences sp = context.getSharedPreferences("_default_storage", Context.MODE_PRIVATE);
            if (sp != null) {
                pathIndex = sp.getInt("_path_index", 0);
            }
        }
        return pathIndex;
    }

    public static String getSD(Context context) {
        String SDPath = getDefaultSDPath(context);
        if ("".equals(SDPath) || !SDPath.contains("/Android/")) {
            JSONArray allStorages = getListSDPath(context);
            SDPath = "";
            // Scanning from the end picks the last listed directory under an /Android/ folder.
            for (int i = allStorages.length() - 1; i >= 0; i--) {
                String candidate = JSON.getStringJA(allStorages, i);
                if (!"".equals(candidate) && candidate.contains("/Android/")) {
                    // Keeps everything before the first /Android/, e.g.
                    // /storage/emulated/0/Android/data/app/files/ becomes /storage/emulated/0/; no
                    // match leaves an empty string.
                    SDPath = candidate.split("\\/Android\\/")[0] + "/";
                    break;
                }
            }
        } else {
            SDPath = SDPath.split("\\/Android\\/")[0] + "/";
        }
        return SDPath;
    }

    public static void setDefaultSDPath(Context context, String defaultPath, int mPathIndex) {
        // The static fields change at once, while apply persists to preferences asynchronously.
        defaultSDPath = defaultPath;
        pathIndex = mPathIndex;
        SharedPreferences sp = context.getSharedPreferences("_default_storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("_path", defaultSDPath);
        editor.putInt("_path_index", mPathIndex);
        editor.apply();
    }

    public static void setDefaultToIntenal(Context context) {
        SharedPreferences sp = context.getSharedPreferences("_default_storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        defaultSDPath = context.getFilesDir().getPath();
        pathIndex = 0;
        editor.putString("_path", defaultSDPath);
        editor.putInt("_path_index", pathIndex);
        editor.apply();
    }
}
