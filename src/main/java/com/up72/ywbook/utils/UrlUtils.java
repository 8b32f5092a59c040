/*
 * Turns a possibly relative path into a full URL: null becomes "", and a non-empty value not
 * starting with "http" in any letter case gets the site base prefixed.
 */
package com.up72.ywbook.utils;

import android.support.annotation.NonNull;

public class UrlUtils {

    @NonNull
    public static String getFullUrl(String urls) {
        String url = "";
        if (urls == null) {
            url = "";
        } else {
            url = urls;
            if (url.length() > 0 && !url.toLowerCase().startsWith("http")) {
                url = "https://www.bookreader.example/" + url;
            }
        }
        return url;
    }
}
