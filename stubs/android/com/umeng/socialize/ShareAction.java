/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which is not served: a plain
 * share that hands the link to Android's own share sheet and reports back.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.io.File;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private File file;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withFile(File file) {
        this.file = file;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Opens the system share sheet with the link (title, description and URL as text, the file
     * as a stream); the listener hears onStart, then onResult, or onError when it cannot open.
     */
    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (web != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
            send.putExtra(Intent.EXTRA_TEXT, web.getTitle() + "\n" + web.getDescription() + "\n" + web.getUrl());
        }
        if (file != null) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        try {
            // This opens Android's chooser, titled with the platform's name, where Umeng would
            // hand the share straight to that platform.
            activity.startActivity(Intent.createChooser(send, String.valueOf(platform)));
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onError(platform, e);
            }
            return;
        }
        // Reported as soon as the chooser opens, whether or not anything gets shared; Umeng
        // reports onResult only on success.
        if (listener != null) {
            listener.onResult(platform);
        }
    }
}
