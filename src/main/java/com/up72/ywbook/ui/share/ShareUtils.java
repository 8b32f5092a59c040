/*
 * Maps a platform code string to an Umeng SHARE_MEDIA and shares a web link with a title,
 * description and thumbnail, reporting the outcome with toasts. shareTo also checks an app-key
 * string for each platform before sharing. shareToFile skips that check, attaches a file next to
 * the link and reports errors with the exception message. Both use only the activity given to the
 * constructor, and neither shares when the code is unknown or the url is null or empty.
 */
package com.up72.ywbook.ui.share;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.up72.library.utils.StringUtils;
import com.up72.ywbook.R;

import java.io.File;

public class ShareUtils {
  /**
   * Used for toasts, for thumbnail images and as the ShareAction host.
   */
  private Activity activity;
  public ShareUtils(Activity activity){
      this.activity=activity;
  }

    /**
     *         分享
     *        String url               分享链接
     *        String type              分享平台
     *            weixin 微信 weixinPYQ  微信朋友圈 cqq QQ qzone QQ空间 tsina 新浪微博
     *        shareType                 分享类型
     *        title                    分享标题
     *        content                  分享内容
     *        img                      缩略图，为空串时使用应用图标
     *        */
    public void shareTo(String url, String type, int shareType, String title, String content,String img)
    {
        // Stays null for any type outside the five cases, which later skips the share without a
        // toast; type must be non-null, since a switch on a null String throws
        // NullPointerException.
        SHARE_MEDIA platform = null;
        // Logs every argument at error level under tag "chen"; content and img are joined with no
        // separator.
        Log.e("chen",url+" "+type+" "+shareType+" "+title+" "+content+img);
        switch (type)
        {
            case "weixin":
                platform = SHARE_MEDIA.WEIXIN;
                // When StringUtils.isEmpty reports the key string empty, the method shows a toast
                // and returns before any share is built.
                if ( StringUtils.isEmpty("YOUR_WEIXIN_APP_ID"))
                {
                    Toast.makeText(activity," 无法分享，请联系管理员",Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case "weixinPYQ":
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                if ( StringUtils.isEmpty("YOUR_WEIXIN_APP_ID"))
                {
                    Toast.makeText(activity," 无法分享，请联系管理员",Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case "cqq":
                platform = SHARE_MEDIA.QQ;
                if ( StringUtils.isEmpty("YOUR_QQ_APP_ID"))
                {
                    Toast.makeText(activity," 无法分享，请联系管理员",Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case "qzone":
                platform = SHARE_MEDIA.QZONE;
                if ( StringUtils.isEmpty("YOUR_QQ_APP_ID"))
                {
                    Toast.makeText(activity," 无法分享，请联系管理员",Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case "tsina":
                platform = SHARE_MEDIA.SINA;
                if ( StringUtils.isEmpty("YOUR_WEIBO_APP_KEY"))
                {
                    Toast.makeText(activity," 无法分享，请联系管理员",Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }
        // Example: type "cqq" with url "" passes the switch but fails the length check here, so
        // nothing is shared and no toast appears.
        if (platform!=null&&url != null && url.length() > 0) {
            UMWeb  web  = new UMWeb(url);
            // Only a default branch exists, so every shareType value builds the same UMWeb.
            switch (shareType) {
                default:
                    web.setTitle(title);//标题
                    // img must be non-null; an empty string gives the launcher icon as thumbnail,
                    // and any other value is passed to UMImage as given.
                    if(img.equals("")){
                        web.setThumb(new UMImage(activity, R.mipmap.ic_launcher));  //缩略图
                    }else {
                        web.setThumb(new UMImage(activity, img));  //缩略图
                    }
                    web.setDescription(content);//描述
                    break;
            }

            // The callback shows a success toast, a fixed failure text on error, or a cancel
            // notice; onStart does nothing.
            new ShareAction(activity).setPlatform(platform).setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media)
                {

                }
                @Override
                public void onResult(SHARE_MEDIA share_media)
                {
                    Toast.makeText(activity," 分享成功啦",Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable)
                {
                    Toast.makeText(activity,"无法分享，请联系管理员",Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onCancel(SHARE_MEDIA share_media)
                {
                    Toast.makeText(activity,"分享取消",Toast.LENGTH_SHORT).show();
                }
            }).withMedia(web).share();
        }
    }







    /**
     * file must be non-null, since its toString is logged first. Platform mapping and UMWeb
     * building match shareTo, without the app-key checks.
     */
    public void shareToFile(String url, String type, int shareType, String title, String content,String img, File file)
    {
        SHARE_MEDIA platform = null;
        Log.e("ccc",file.toString());
        switch (type)
        {
            case "weixin":
                platform = SHARE_MEDIA.WEIXIN;
                break;
            case "weixinPYQ":
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case "cqq":
                platform = SHARE_MEDIA.QQ;
                break;
            case "qzone":
                platform = SHARE_MEDIA.QZONE;
                break;
            case "tsina":
                platform = SHARE_MEDIA.SINA;
                break;
        }
        // Same guard as shareTo: an unknown type or a null or empty url ends the method without
        // sharing or showing a toast.
        if (platform!=null&&url != null && url.length() > 0) {
         UMWeb  web  = new UMWeb(url);
            switch (shareType) {
                default:

                    web.setTitle(title);//标题
                    if(img.equals("")){
                        web.setThumb(new UMImage(activity, R.mipmap.ic_launcher));  //缩略图
                    }else {
                        web.setThumb(new UMImage(activity, img));  //缩略图
                    }
                    web.setDescription(content);//描述
                    break;
            }
            new ShareAction(activity).setPlatform(platform).setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media)
                {

                }
                @Override
                public void onResult(SHARE_MEDIA share_media)
                {
                    Toast.makeText(activity," 分享成功啦",Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable)
                {
                    // Shows the exception message followed by the failure text, or only the
                    // failure text when the message is null; throwable must be non-null.
                    Toast.makeText(activity,(throwable.getMessage() == null ? "" : throwable.getMessage())+"分享失败",Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onCancel(SHARE_MEDIA share_media)
                {
                }
            }).withFile(file).withMedia(web).share();
        }
    }
}
