/*
 * Computes a file's MD5 digest as a lowercase hex string, using one static MessageDigest created
 * in the static block. getMd5 is synchronized so that calls never interleave reset, update and
 * digest on that shared instance.
 */
package com.up72.ywbook.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5Util {

    static MessageDigest messageDigest = null;

    //将一个任意大小的数据转换成一个128比特位的数字指纹信息
    static {
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Reads the file in 8192-byte chunks into the digest, then writes each byte as two hex digits.
     * Returns null if the file can't be opened or read, and closes the stream in every case.
     */
    public static synchronized String getMd5(File  file) {

        FileInputStream  in = null;
        messageDigest.reset();
        try {
            in = new FileInputStream  (file);
            byte[] buffer = new byte[8192];
            int length = -1;
            while ((length = in.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, length);
            }
            byte[] bytes = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("");
            for (int i = 0; i < bytes.length; i++) {
                // Java bytes are signed, so -1 becomes 255 ("ff"). A value below 16, such as 10,
                // gets a leading zero ("0a"), so each byte takes exactly two characters.
                int c = bytes[i];
                if (c < 0)
                    c += 256;
                if (c < 16)
                    stringBuffer.append("0");
                stringBuffer.append(Integer.toHexString(c));
            }
            return stringBuffer.toString().toLowerCase();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
