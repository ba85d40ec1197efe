/*
 * Decrypts server data and derives the hex strings passed to the Secrets getters, both built on
 * one hashing helper. decrypt never throws: any failure, whether bad Base64, a wrong key or bad
 * padding, yields an empty string. derive turns any text into 64 lowercase hex characters.
 */
package security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the server's data: the key string is hashed to 32 bytes (SHA-256), the IV string to 16
 * bytes (MD5), and the data is Base64 text of AES/CBC/PKCS5 cipher text.
 */
public final class Crypto {

    private Crypto() {
    }

    // "" when the data cannot be decrypted; callers then fail on the JSON or URL that follows.
    public static String decrypt(String key, String data, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash("SHA-256", key), "AES"), new IvParameterSpec(hash("MD5", iv)));
            // Surrounding whitespace is trimmed before Base64 decoding, and the plain bytes are
            // read as UTF-8.
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // The fixed hash of a text (hex SHA-256) that the Secrets getters take as their argument.
    public static String derive(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : hash("SHA-256", text)) {
            // Each byte becomes two lowercase hex digits, for example 0x0a gives 0a, so the 32
            // digest bytes give 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] hash(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // SHA-256 and MD5 are required on every Java platform, so this path should not occur
            // there.
            throw new IllegalStateException(e);
        }
    }
}
