/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which is not served: a plain
 * share that hands the link to Android's own share sheet and reports back.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {

    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    /**
     * ShareAction here never calls this, unlike Umeng.
     */
    void onCancel(SHARE_MEDIA platform);
}
