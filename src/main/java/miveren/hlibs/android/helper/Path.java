/*
 * String helper for directory paths.
 */
package miveren.hlibs.android.helper;

public class Path {

    /**
     * The path with exactly one trailing "/". Example: "a/b" and "a/b//" both give "a/b/".
     */
    public static String ensureDirectoryPath(String path) {
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') end--;
        // All trailing slashes are removed first, so "/" and the empty string both give "/".
        return path.substring(0, end) + "/";
    }
}
