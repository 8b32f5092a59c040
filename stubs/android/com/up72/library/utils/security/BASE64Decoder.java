/*
 * Stand-in for the maker's utility library (com.up72.library), which is not served: decodes the
 * standard Base64 text of the page bridge, through Android's own decoder.
 */
package com.up72.library.utils.security;

import android.util.Base64;

import java.io.IOException;

public class BASE64Decoder {

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
