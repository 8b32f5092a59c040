/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which is not served: a plain
 * share that hands the link to Android's own share sheet and reports back.
 */
package com.umeng.socialize.media;

/** a web link with its title, description and thumbnail */
public class UMWeb {

    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Android's text share carries no thumbnail */
    public void setThumb(UMImage thumb) {
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
