/*
 * Utility that produces one-time hex tokens from random input.
 */
package com.up72.ywbook.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class EncryptUtils {

    /**
     * A one-time token for the upload forms: the MD5 of a random UUID and the time.
     */
    public static String generateToken() {
        try {
            // Hashes a random UUID string with the current time appended; MD5 gives 16 bytes, so
            // the token is 32 hex characters.
            byte[] bytes = MessageDigest.getInstance("MD5")
                    .digest((UUID.randomUUID().toString() + System.currentTimeMillis()).getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // & 0xff turns the signed byte into 0 to 255, so byte -1 becomes "ff", and %02x
                // pads, so 10 becomes "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java requires every platform to support MD5 and UTF-8, so this is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
