/*
 * Converts a string list into an array; an empty list gives an empty array.
 */
package miveren.hlibs.android.arrays;

import java.util.List;

public class ArrayString {

    /**
     * The list's strings in the same order.
     */
    public static String[] fromList(List<String> list) {
        return list.toArray(new String[0]);
    }
}
