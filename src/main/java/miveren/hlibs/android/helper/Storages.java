/*
 * Provides file and storage measurements: an MD5 hex digest of a file and a comparison against an
 * expected value, a human-readable size string, free space on a volume, and a directory's size
 * summed as whole filesystem blocks. StatFs supplies block size and free block counts, using the
 * long-returning getters on API 18 and later.
 */
package miveren.hlibs.android.helper;

import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Storages {


    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        // Returns null when MD5 is unavailable or the file cannot be opened; a read error instead
        // throws a RuntimeException.
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // BigInteger drops leading zeros, so the hex string is left-padded with 0 to the full
            // 32 characters.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static boolean checkMD5(String md5, File updateFile) {
        if (TextUtils.isEmpty(md5) || updateFile == null) {

            return false;
        }

        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {

            return false;
        }


        // Case-insensitive, so upper- and lowercase hex both match the lowercase digest.
        return calculatedDigest.equalsIgnoreCase(md5);
    }

    public static String formatSize(long size) {
        String suffix = null;

        // Bytes under 1024 keep no suffix; otherwise the value becomes whole KB, and from 10240 KB
        // on, whole MB: 5,000,000 gives 4882 KB, shown as 4,882KB, while 20,000,000 gives 19531 KB
        // and then 19MB.
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 10240) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a comma every three digits from the right; 4882 has length 4, so one comma goes
        // at offset 1.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    public static long getAvailableSize(File path) {
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
        long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks();

        return availableBlocks * blockSize;
    }

    public static long getDirectorySize(File directory) {
        StatFs statFs = new StatFs(directory.getAbsolutePath());
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
        return getDirectorySize(directory, blockSize);
    }

    public static long getDirectorySize(File directory, long blockSize) {
        long size = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += getDirectorySize(file, blockSize);
                } else {
                    // Each file counts as its length divided by blockSize plus one block: with
                    // 4096-byte blocks, 5000 bytes counts as 8192 and an empty file as 4096.
                    size += (file.length() / blockSize + 1) * blockSize;
                }
            }
        }
        return size;
    }
}
