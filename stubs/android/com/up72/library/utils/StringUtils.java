/*
 * Stand-in for the maker's utility library (com.up72.library), which is not served: only the
 * member that this app calls.
 */
package com.up72.library.utils;

public class StringUtils {

    /** true for null or "" */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
