/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters, or null
 * if any exception occurs; the input is encoded with the platform default charset.
 */
package com.lanbedex.zww360.utils;

import java.security.MessageDigest;

/**
 * 对数据进行MD5加密计算
 */

public class Md5Utils {

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String encoderString;
        final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            byte[] strTemp = s.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance(MD5);
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char[] str = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // Each byte becomes two characters, high nibble first: byte 0xA3 gives 'a' then
                // '3'. The mask after the shift drops the sign bits added when a negative byte
                // widens to int.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            encoderString = new String(str);
        } catch (Exception e) {
            return null;
        }
        return encoderString;
    }
}
