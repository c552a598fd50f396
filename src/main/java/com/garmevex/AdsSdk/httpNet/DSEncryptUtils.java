/*
 * MD5 hashing of text, returned as lowercase hex, for request signatures.
 */
package com.garmevex.AdsSdk.httpNet;

import java.security.MessageDigest;

/**
 * 请求签名用的 MD5
 */
public class DSEncryptUtils {
    /**
     * UTF-8 字节的 MD5，小写十六进制
     */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // The mask makes the byte unsigned and %02x pads it to two digits, so -1 gives
                // "ff", 10 gives "0a", and the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
