/*
 * Stand-in for the maker's com.ai.ipu.basic.cipher.DES, which can't be had here: only the member
 * that this library calls. The data is the Base64 of DES/ECB/PKCS5Padding cipher text, and the key
 * is the first 8 bytes of the key text in UTF-8.
 */
package com.ai.ipu.basic.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {

    public static String decryptString(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("DES decryption failed", e);
        }
    }
}
