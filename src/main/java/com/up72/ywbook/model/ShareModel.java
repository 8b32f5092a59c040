/*
 * Immutable value holding the four strings a share needs, set once in the constructor and read
 * through getters.
 */
package com.up72.ywbook.model;

/**
 * What the share sheet shares: link, title, description and logo (relative or full URLs).
 */
public class ShareModel {
    private String url;
    private String title;
    private String desc;
    private String logo;

    /**
     * The constructor stores the values as given; any of them may be null.
     */
    public ShareModel(String url, String title, String desc, String logo) {
        this.url = url;
        this.title = title;
        this.desc = desc;
        this.logo = logo;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getLogo() {
        return logo;
    }
}
