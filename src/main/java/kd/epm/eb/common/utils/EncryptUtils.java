/*
 * Encrypts form parameters with AES-GCM. The key is read from the system property on every call,
 * so a changed setting applies from the next call on. Each output carries its own IV ahead of the
 * cipher text.
 */
package kd.epm.eb.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;

/**
 * Encryption of the parameters handed to forms. The AES key is the setting (system property)
 * {@value #KEY_SETTING}: the Base64 of 16, 24 or 32 bytes.
 */
public class EncryptUtils {
    public static final String KEY_SETTING = "kd.eb.aes.key";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * AES/GCM of the text's UTF-8 bytes under the set key: the Base64 of a random 12-byte IV
     * followed by the cipher text and its tag.
     */
    public static String aesEncrypt(String text) {
        String key = System.getProperty(KEY_SETTING);
        if (StringUtils.isEmpty(key)) {
            throw new KDBizException("The AES key setting " + KEY_SETTING + " is missing.");
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh random IV is drawn per call, so the same text encrypts differently each
            // time; GCM must never reuse an IV under one key.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The output is 12 IV bytes, then the cipher text with its 16-byte tag appended. A
            // 5-byte text gives 33 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException("The AES key setting " + KEY_SETTING + " is not the Base64 of a 16, 24 or 32 byte key: " + e.getMessage());
        }
    }
}
