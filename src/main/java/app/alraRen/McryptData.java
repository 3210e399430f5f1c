/*
 * Encrypts and decrypts text with AES in CBC mode, under a key made from the UTF-8 bytes of a
 * string. encrypt writes the 16-byte IV and then the ciphertext as lower-case hex, and decrypt
 * reads that layout back, taking the first 16 bytes as the IV.
 */
package app.alraRen;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher that server lists travel in: AES/CBC with the shared key, a random IV before the
 * ciphertext, all written as hex text.
 */
public class McryptData {
    private static final String HEX = "0123456789abcdef";
    private final SecretKeySpec key;

    public McryptData(String key) {
        // AES accepts only 16, 24 or 32 byte keys. Any other length fails in Cipher.init, which
        // encrypt turns into an IllegalStateException and decrypt into null.
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte[] part : new byte[][]{iv, data}) {
                for (byte b : part) {
                    // Writes the high nibble, then the low one. Masking with 0xF drops the sign
                    // extension of negative bytes, so the byte 0xAB gives "ab".
                    sb.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the text is not hex, too short, or does not decrypt with this key.
     */
    public String decrypt(String text) {
        try {
            // Two hex digits make one byte, and the integer division drops a trailing odd digit.
            byte[] bytes = new byte[text.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Text under 32 hex digits gives fewer than 16 bytes, so building the IV spec throws
            // and the result is null.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 16));
            // Decrypts everything after the IV. doFinal checks the PKCS5 padding, so a wrong key
            // or damaged text normally throws here and ends in null.
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
