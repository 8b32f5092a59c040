/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which is not served: a plain
 * share that hands the link to Android's own share sheet and reports back.
 */
package com.umeng.socialize.bean;

/** the share platforms that the app names */
public enum SHARE_MEDIA {
    /**
     * Umeng's enum lists many more platforms.
     */
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
