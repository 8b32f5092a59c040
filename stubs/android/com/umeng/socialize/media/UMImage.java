/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which is not served: a plain
 * share that hands the link to Android's own share sheet and reports back.
 */
package com.umeng.socialize.media;

import android.content.Context;

/** a thumbnail: an image URL or a drawable resource; Android's text share carries none */
public class UMImage {

    /**
     * Arguments are dropped; Umeng's UMImage keeps the image.
     */
    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, int resId) {
    }
}
