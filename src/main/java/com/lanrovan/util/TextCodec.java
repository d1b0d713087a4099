/*
 * Both directions use NO_WRAP, so a string from encode decodes back to the same bytes.
 */
package com.lanrovan.util;

import android.util.Base64;

/**
 * Text form of bytes for HTTP header values: base64 without line breaks.
 */
public abstract class TextCodec {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // Malformed text makes Base64 throw IllegalArgumentException.
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
