/*
 * Reads whole files into memory: two methods load a bundled asset through the context's
 * AssetManager as UTF-8 text or raw bytes, and one reads a filesystem path as text line by line;
 * each returns an empty result instead of throwing when reading fails.
 */
package miveren.hlibs.android.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Assets {

    public static String readAssetText(Context context, String fileName) {
        // The try-with-resources closes the asset stream on both the normal and the failure path;
        // a missing asset surfaces as an IOException and so yields an empty string.
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static byte[] readAssetByte(Context context, String fileName) {
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            return new byte[]{};
        }
    }

    public static String readStringFile(String file) {
        File mFile = new File(file);
        if (mFile.exists()) {
            try {
                // Decodes with the platform default charset, and every line gets a trailing
                // newline, so a file without a final newline still comes back ending in one.
                BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(mFile)));
                String readString = "";
                StringBuilder strBuilder = new StringBuilder();
                while ((readString = buf.readLine()) != null) {
                    strBuilder.append(readString + "\n");
                }
                buf.close();
                return strBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }
}
