/*
 * Turns text into a lowercase ASCII file name. getLatinVie lower-cases the text and maps accented
 * Vietnamese letters to base letters, and getSimpleCharString then drops anything outside a fixed
 * allowed set. getLatin8bitFileName chains the two with a 250-character cap.
 */
package miveren.hlibs.java;

public class Lang {
    /**
     * fileName must be non-null. The cap is applied before filtering, so the result can be shorter
     * than 250. Example: "Bàn Ghế!.txt" becomes "ban ghe!.txt" and then "ban ghe.txt".
     */
    public static String getLatin8bitFileName(String fileName) {
        if (fileName.equals("")) {
            return "";
        }

        String name = getLatinVie(fileName);
        if (name.length() > 250) {
            name = name.substring(0, 250);
        }

        return getSimpleCharString(name).trim();
    }

    public static String getLatinVie(String str) {
        String str_moi = "";
        String[][] str_cu = {
            {"á", "a"},
            {"à", "a"},
            {"ả", "a"},
            {"ạ", "a"},
            {"ã", "a"},
            {"â", "a"},
            {"ă", "a"},
            {"ấ", "a"},
            {"ầ", "a"},
            {"ẩ", "a"},
            {"ẫ", "a"},
            {"ậ", "a"},
            {"ắ", "a"},
            {"ẵ", "a"},
            {"ằ", "a"},
            {"ẳ", "a"},
            {"ặ", "a"},

            {"đ", "d"},

            {"é", "e"},
            {"è", "e"},
            {"ẻ", "e"},
            {"ẽ", "e"},
            {"ẹ", "e"},
            {"ê", "e"},
            {"ề", "e"},
            {"ế", "e"},
            {"ể", "e"},
            {"ễ", "e"},
            {"ệ", "e"},
            {"ó", "o"},
            {"ò", "o"},
            {"ọ", "o"},
            {"ỏ", "o"},
            {"õ", "o"},
            {"ô", "o"},
            {"ố", "o"},
            {"ồ", "o"},
            {"ỗ", "o"},
            {"ổ", "o"},
            {"ộ", "o"},
            {"ơ", "o"},
            {"ờ", "o"},
            {"ở", "o"},
            {"ớ", "o"},
            {"ỡ", "o"},
            {"ợ", "o"},
            {"ù", "u"},
            {"ú", "u"},
            {"ủ", "u"},
            {"ũ", "u"},
            {"ụ", "u"},
            {"ư", "u"},
            {"ừ", "u"},
            {"ứ", "u"},
            {"ữ", "u"},
            {"ử", "u"},
            {"ự", "u"},
            {"ì", "i"},
            {"í", "i"},
            {"ỉ", "i"},
            {"ĩ", "i"},
            {"ị", "i"},
            {"ý", "y"},
            {"ỷ", "y"},
            {"ỳ", "y"},
            {"ỹ", "y"},
            {"ỵ", "y"}
        };
        // Lower-casing first lets the table hold only lowercase letters. Each character is looked
        // up on its own, and because every replacement is ASCII, at most one pair changes it.
        str = str.toLowerCase();
        for (int i = 0; i < str.length(); i++) {
            String rep = str.substring(i, i + 1);
            for (String[] strVe : str_cu) {

                if (strVe[0].equals(rep)) {
                    rep = strVe[1];
                }
            }
            str_moi += rep;
        }
        return str_moi;
    }

    public static String getSimpleCharString(String str) {
        String result = "";
        // Uppercase letters are not in the set and would be dropped, which is why
        // getLatin8bitFileName lower-cases through getLatinVie first.
        String acceptCharacter = "qwertyuiopasdfghjklzxcvbnm1234567890_-. ";
        for (int i = 0; i < str.length(); i++) {
            String rep = str.substring(i, i + 1);
            if (acceptCharacter.contains(rep)) {
                result += rep;
            }

        }

        return result;
    }
}
