/*
 * String helpers for cutting text around literal markers, joining and splitting arrays, and simple
 * checks. translate reads multi-language strings in which each variant follows a [[lang]] tag.
 */
package miveren.hlibs.java;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class S {

    public static String Joint(String[] strings) {

        StringBuilder sb = new StringBuilder();
        for (String str : strings) {
            sb.append(str);
        }

        return sb.toString();
    }

    /**
     * joi goes only between elements, so an empty array gives "" and a single element comes back
     * unchanged.
     */
    public static String Joint(String[] strings, String joi) {

        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String str : strings) {
            if (!first) {
                sb.append(joi);
            }

            first = false;
            sb.append(str);
        }

        return sb.toString();
    }

    /**
     * Returns the text after the first tag, or "" when tag is absent. An empty tag matches at 0
     * and returns the whole string. getFromToEnd does the same.
     */
    public static String fromXToEnd(String str, String tag) {
        int findT = str.indexOf(tag);
        if (findT >= 0) {
            return str.substring(findT + tag.length(), str.length());
        }
        return "";
    }

    /**
     * Example: ("a[b]c", "[", "]") gives "b". If to is missing, the rest after from is returned.
     */
    public static String fromXtoY(String str, String from, String to) {
        return getTo(fromXToEnd(str, from), to);
    }

    //lấy chuỗi tính từ ký tự này đến hết
    public static String getFromToEnd(String string, String tag) {
        int findT = string.indexOf(tag);
        if (findT >= 0) {
            return string.substring(findT + tag.length(), string.length());
        }
        return "";
    }

    //cắt chuỗi cho đến khi gặp ký tự này
    public static String getTo(String string, String tag) {
        int findT = string.indexOf(tag);
        if (findT >= 0) {
            return string.substring(0, findT);
        }

        return string;
    }

    //lay index qua mang keysortarr
    public static int indexInArray(String[] keysortarr, String v) {
        int index = 0; //Không có trả '0'
        int max_s = 0;
        for (int i = 0; i < keysortarr.length; i++) {
            if (v.toLowerCase().trim().contains(keysortarr[i].trim().toLowerCase())) {
                if (keysortarr[i].length() > max_s) {
                    index = i + 1;
                    max_s = keysortarr[i].length();
                }
            }
        }
        return index;
    }

    //kiem tra string rong
    public static boolean isBlank(String string) {
        if (string == null) {
            return true;
        }

        return "".equals(string.trim());
    }

    //kiểm tra chuỗi chỉ chứa số
    public static boolean isContainDigitOnly(String v) {
        // Needs at least one character, so "" is false. Separators alone, like ",", pass.
        return v.matches("[0-9.,]+");
    }

    //Check kiểu số
    public static boolean isHasDigit(String v) {
        String[] dig_Arr = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        for (String dig : dig_Arr) {
            if (v.contains(dig)) {
                return true;
            }
        }
        return false;
    }

    //Cắt chuỗi thành mảng
    public static String[] listSpilit(String text, String[] arrSpit) {
        try {
            String modifier_key = new String(new byte[]{-23, -102, -27, 16, 99}, "UTF-8");
            for (int i = 0; i < arrSpit.length; i++) {
                text = text.replace(arrSpit[i], modifier_key);
            }

            return TextUtils.split(text, modifier_key);
        } catch (UnsupportedEncodingException e) {
            String[] arrSC = new String[1];
            arrSC[0] = text;
            return arrSC;
        }
    }

    /**
     * Pattern.quote makes tag literal, and String.split drops trailing empty pieces.
     */
    public static String[] split(String search, String tag) {
        return search.split(Pattern.quote(tag));
    }

    public static String[] split(String search, String tag, int limit) {
        return search.split(Pattern.quote(tag), limit);
    }

    //cắt chuỗi cho đến khi gặp ký tự [[
    public static String translate(String string) {
        return getTo(string, "[[");
    }

    //cắt chuỗi cho đến khi gặp ký tự [[ và có chứa [[lang]]
    public static String translate(String lang, String string) {
        String langTag = "[[" + lang + "]]";
        if (string.contains(langTag)) {
            return getTo(getFromToEnd(string, langTag), "[[");
        }

        return getTo(string, "[[");
    }
}
