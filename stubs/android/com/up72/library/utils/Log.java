/*
 * Stand-in for the maker's utility library (com.up72.library), which is not served: a logger
 * tagged with a class's simple name, writing to Android's log.
 */
package com.up72.library.utils;

public class Log {

    private final String tag;

    public Log(Class<?> clazz) {
        tag = clazz.getSimpleName();
    }

    public void e(String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
