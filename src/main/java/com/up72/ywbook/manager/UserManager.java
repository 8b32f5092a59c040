/*
 * Process-wide login state: login stores the user JSON, logout clears it, and isLogin is true
 * while any non-null value is held; PlayService reads it to decide the try-listen flag.
 */
package com.up72.ywbook.manager;

/**
 * Holds the user that the start page hands over (its JSON); logged in while one is held.
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    /**
     * volatile so that a change made on one thread is seen by isLogin on another.
     */
    private volatile String user;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public void login(String userJson) {
        user = userJson;
    }

    public boolean isLogin() {
        return user != null;
    }

    public void logout() {
        user = null;
    }
}
