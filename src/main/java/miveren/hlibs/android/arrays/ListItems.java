/*
 * Helpers that search a list with a predicate and turn data into rows of string pairs.
 */
package miveren.hlibs.android.arrays;

import miveren.hlibs.java.F1;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

public class ListItems {

    public static boolean Existed(List<?> list, F1<Boolean, Object> callback) {
        // Returns true at the first element the callback accepts; an empty list gives false.
        for (Object value : list)
            if (callback.f(value)) return true;
        return false;
    }

    public static String[][] ConvertPost(Object data) {

        // Rows start as {null, null}, so a field whose read fails or whose value is null leaves
        // its row as nulls. Only fields declared by the class itself are read, not inherited ones.
        String[][] returnstring = new String[data.getClass().getDeclaredFields().length][2];
        Field[] fields = data.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            field.setAccessible(true);
            try {
                returnstring[i] = new String[]{field.getName(), field.get(data).toString()};
            } catch (Exception ignored) {

            }
        }

        return returnstring;
    }

    public static String[][] ConvertPost(List<?> listDatas, F1<String[], Object> callback) {

        String[][] returnstring = new String[listDatas.size()][2];

        for (int i = 0; i < listDatas.size(); i++) {
            Object value = listDatas.get(i);
            // Each preallocated row is replaced by the callback's array, so a row's length is
            // whatever the callback returns.
            returnstring[i] = callback.f(value);
        }

        return returnstring;
    }
}
