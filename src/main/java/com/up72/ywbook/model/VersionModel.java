/*
 * Read-only record of the server's latest version; it has no setters, so its fields are filled
 * from outside this class.
 */
package com.up72.ywbook.model;

/**
 * The server's latest app version: its versionCode, name, what is new and where to download it.
 */
public class VersionModel {
    private int versionCode;
    private String versionName;
    private String content;
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
