/*
 * AES encryption keyed by a password string: the string is hashed with SHA-256 into a 32-byte AES
 * key, so encrypt and decrypt must receive the same string for data to round-trip.
 */
package miveren.hlibs.android.systems;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {

    public static byte[] getDigest(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Encoding as UTF-8 makes the digest the same on every device regardless of the default
        // charset.
        return digest.digest(input.getBytes("UTF-8"));
    }

    public static byte[] encrypt(String key, byte[] plaintext) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyDigest = getDigest(key);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyDigest, "AES");
        // PKCS7 padding rounds output up to whole 16-byte blocks: 5 plaintext bytes give 16 bytes
        // of ciphertext, and 16 bytes give 32 because a full padding block is added.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(plaintext);
    }

    public static byte[] decrypt(String key, byte[] ciphertext) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyDigest = getDigest(key);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyDigest, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        // A wrong key or corrupted input usually surfaces here as BadPaddingException.
        return cipher.doFinal(ciphertext);
    }
}
