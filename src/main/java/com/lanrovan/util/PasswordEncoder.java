/*
 * Hashes the bytes, then prints each of the 16 digest bytes as two hex digits, giving 32
 * characters.
 */
package com.lanrovan.util;

import java.security.MessageDigest;

/**
 * One-way encoding of a password (lower-case hex MD5 of its UTF-8 bytes), as stored in
 * TBL_USERINFO and sent to the server. Null stays null.
 */
public abstract class PasswordEncoder {
    public static String encode(String password) {
        if (password == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("utf-8"));
            StringBuffer sb = new StringBuffer(32);
            for (byte b : digest) {
                // b & 0xff turns a negative byte such as -1 into 255, printed "ff" instead of a
                // sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A missing MD5 or UTF-8 becomes an unchecked exception, so callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
