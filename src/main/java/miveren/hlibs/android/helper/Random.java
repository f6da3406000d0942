/*
 * Builds a string of len characters, each drawn uniformly from 62 digits and upper- and lowercase
 * ASCII letters using a new java.util.Random per call; len 0 gives an empty string.
 */
package miveren.hlibs.android.helper;

public class Random {

    public static String getRandomString(int len){
        char[] charset = "0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm".toCharArray();
        java.util.Random random = new java.util.Random();

        char[] result = new char[len];
        for (int i = 0; i < result.length; i++) {
            // picks a random index out of character set > random character
            int randomCharIndex = random.nextInt(charset.length);
            result[i] = charset[randomCharIndex];
        }
        return new String(result);
    }
    
}
