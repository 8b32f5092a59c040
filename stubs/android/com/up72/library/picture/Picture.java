/*
 * Stand-in for the maker's picture picker (com.up72.library.picture), which is not served:
 * of(activity).crop().asSquare().start() opens PictureActivity, which lets the user pick an
 * image, crops it (square) and returns the saved file's path as IMAGE_PATH to REQUEST_CODE.
 */
package com.up72.library.picture;

import android.app.Activity;
import android.content.Intent;

public class Picture {

    public static final int REQUEST_CODE = 16154;
    public static final String IMAGE_PATH = "IMAGE_PATH";
    static final String CROP = "CROP";
    static final String SQUARE = "SQUARE";

    private final Activity activity;
    private boolean crop;
    private boolean square;

    private Picture(Activity activity) {
        this.activity = activity;
    }

    public static Picture of(Activity activity) {
        return new Picture(activity);
    }

    public Picture crop() {
        crop = true;
        return this;
    }

    public Picture asSquare() {
        square = true;
        return this;
    }

    public void start() {
        activity.startActivityForResult(new Intent(activity, PictureActivity.class)
                .putExtra(CROP, crop)
                .putExtra(SQUARE, square), REQUEST_CODE);
    }
}
