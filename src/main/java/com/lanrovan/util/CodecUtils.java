/*
 * Provides two reversible transforms. mirrorChars reverses a string and mirrors each digit and
 * ASCII letter within its own range. xorBytes XORs a byte range in place with a repeating key, and
 * uses getKey when the key is null.
 */
package com.lanrovan.util;

/**
 * 编解码功能
 */
public abstract class CodecUtils {
    /**
     * 字符反序并镜像映射,比如1234->5678
     * 
     * @param str
     *            要反序的字符串
     * @return 反序后的字符串
     */
    public static String mirrorChars(String str) {
        if (null == str || str.length() <= 0) {
            return "";
        }
        StringBuffer reverse = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                // Each character maps to lowest plus highest minus itself. For "1234" the digits
                // become 8, 7, 6, 5, and since each is inserted at the front the result is "5678".
                // Letters work the same way, with 'a' becoming 'z', while other characters are
                // only reversed.
                char tmp = (char) (('9' + '0') - str.charAt(i));
                reverse.insert(0, tmp);
            }
            else if (str.charAt(i) >= 'a' && str.charAt(i) <= 'z') {
                char tmp = (char) (('z' + 'a') - str.charAt(i));
                reverse.insert(0, tmp);
            }
            else if (str.charAt(i) >= 'A' && str.charAt(i) <= 'Z') {
                char tmp = (char) (('Z' + 'A') - str.charAt(i));
                reverse.insert(0, tmp);
            }
            else {
                reverse.insert(0, str.charAt(i));
            }
        }
        return reverse.toString();
    }

    /**
     * Magic codes
     * 
     * @return The key.
     */
    public static byte[] getKey() {
        // A new array is built on every call, so a caller that alters the returned key cannot
        // change later defaults.
        return new byte[] {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', };
    }

    /**
     * 简单的异或加密算法<br/>
     * 注意：对一串字节数组再使用此算法原数据是可以复原的，用于加密简单字符串效果不错，若想用于加解密较长数据串，建议使用高强度加解密方式
     * 
     * @param bytes
     *            要加解密的字节序列
     * @param off
     *            加解密的起始地址偏移量
     * @param len
     *            截取长度
     * @param key
     *            密钥定义，若传null使用程序默认密钥
     * @return 加解密后的字节序列（原数组）
     */
    public static byte[] xorBytes(byte[] bytes, int off, int len, byte[] key) {
        if (bytes == null || len <= 0 || off >= bytes.length) {
            return bytes;
        }
        if (key == null) {
            key = getKey();
        }
        // Clamps the range to the end of the array: with 5 bytes, off 2 and len 10, only 3 bytes
        // change. The key index starts at 0 at off, so repeating the same call restores the data.
        len = Math.min(len, bytes.length - off);
        int i = 0, j = 0;
        while (i < len) {
            if (j >= key.length) j = 0;
            bytes[i + off] = (byte) (bytes[i + off] ^ key[j]);
            j++;
            i++;
        }
        return bytes;
    }
}
