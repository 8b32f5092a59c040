/*
 * Builds a share dialog anchored to the bottom of the screen and turns taps on its icons and
 * labels into Umeng ShareAction calls for WeChat, WeChat Moments, QQ and Sina Weibo, or copies
 * text to the clipboard. Callers get an instance from with() and then call one of the shareDialog
 * overloads. Those overloads store the link, title, description and thumbnail in fields before
 * showing the dialog, and onClick later reads the fields through share(). Each instance owns its
 * own dialog and an RxPermissions bound to the same activity.
 */
package com.up72.ywbook.ui.share;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.up72.ywbook.R;

import rx.functions.Action1;

public   class    Share implements  View.OnClickListener {

    private  Activity  mActivity;
    private  Dialog  shareDialog;
    private  RxPermissions rxPermissions;
    /**
     * Link, title, description and thumbnail address; written by a shareDialog overload and read
     * by share, and they stay null until an overload runs.
     */
    private  String  url,imgUrl,name,subName;

    /**
     * Private so that instances come only from with(); it inflates the layout, wires the ten views
     * to this listener and sizes the dialog, but does not show it.
     */
    private Share(Activity  activity) {
        this.mActivity = activity;
        rxPermissions=new RxPermissions(mActivity);
        View  contentView  = LayoutInflater.from(mActivity).inflate(R.layout.layout_share,null);
        shareDialog = new Dialog(mActivity, R.style.animation_dialog);
        shareDialog.setContentView(contentView);
        if( null != shareDialog.getWindow() ) {
            shareDialog.getWindow().setGravity(Gravity.BOTTOM);
        }

        WindowManager.LayoutParams layoutParams = shareDialog.getWindow().getAttributes();
        // 弹窗宽度设为屏幕宽度
        layoutParams.width = mActivity.getResources().getDisplayMetrics().widthPixels;
        shareDialog.getWindow().setAttributes(layoutParams);
        TextView  tvWeChat        = contentView.findViewById(R.id.tvWeChat);
        ImageView ivWeChat        = contentView.findViewById(R.id.ivWeChat);
        TextView  tvFriendster    = contentView.findViewById(R.id.tvFriendster);
        ImageView ivFriendster    = contentView.findViewById(R.id.ivFriendster);
        TextView  tvQQ            = contentView.findViewById(R.id.tvQq);
        ImageView ivQq            = contentView.findViewById(R.id.ivQq);
        TextView  tvWeiBo         = contentView.findViewById(R.id.tvWb);
        ImageView ivWb            = contentView.findViewById(R.id.ivWb);
        TextView  tvLink          = contentView.findViewById(R.id.tvLink);
        TextView  tvCancel        = contentView.findViewById(R.id.tvCancel);
        // Each platform registers both its icon and its label, so a tap on either reaches the same
        // onClick case.
        ivWeChat.setOnClickListener(this);
        ivFriendster.setOnClickListener(this);
        ivQq.setOnClickListener(this);
        ivWb.setOnClickListener(this);
        tvWeChat.setOnClickListener(this);
        tvFriendster.setOnClickListener(this);
        tvQQ.setOnClickListener(this);
        tvWeiBo.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvLink.setOnClickListener(this);
    }

    /**创建实例*/
    public static Share  with(Activity  activity) {
       return  new Share(activity);
    }

    /**
     * Returns the dialog built in the constructor; showing it directly skips setting the share
     * fields.
     */
    public  Dialog  getShareDialog(){
        return shareDialog;
    }

    /**分享弹窗*/
    public  void shareDialog () {
        // Sets fixed title and description texts and an empty link and thumbnail address, then
        // shows the dialog.
        url="";
        name="测试";
        subName="测试";
        imgUrl="";
        shareDialog.show();
    }

    /**分享弹窗*/
    public  void shareDialog (String   url,String   name,String   subName,String   imgUrl) {
        this.url=url;
        this.name=name;
        this.subName=subName;
        this.imgUrl=imgUrl;
        shareDialog.show();

    }

    /**
     * For QQ on API 23 or later, write access to external storage is requested first, and the
     * share runs only if it is granted. Every other platform, and QQ on older versions, shares at
     * once. Both paths build the same UMWeb from the stored fields.
     */
    private void  share  (final SHARE_MEDIA   share_media) {
        if(Build.VERSION.SDK_INT>=23&&share_media==SHARE_MEDIA.QQ) {
            // The result arrives through the callback, possibly after onClick has already
            // dismissed the dialog; the share reads only the fields and the activity, not the
            // dialog.
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if (aBoolean) {
                                UMWeb web = new UMWeb(url);
                                web.setTitle(name);//标题
                                web.setThumb(new UMImage(mActivity, imgUrl));  //缩略图
                                web.setDescription(subName);//描述
                                new ShareAction(mActivity).setPlatform(share_media)
                                        .withMedia(web)
                                        .setCallback(umShareListener)
                                        .share();
                            }else {
                                Toast.makeText(mActivity,"您拒绝了权限,无法分享",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }else {
            UMWeb web = new UMWeb(url);
            web.setTitle(name);//标题
            web.setThumb(new UMImage(mActivity, imgUrl));  //缩略图
            web.setDescription(subName);//描述
            new ShareAction(mActivity).setPlatform(share_media)
                    .withMedia(web)
                    .setCallback(umShareListener)
                    .share();
        }
    }

    @Override
    public void onClick(View v) {
        // Every share case dismisses the dialog right after starting the share, and the cancel
        // case only dismisses it.
        switch (v.getId()) {
            case  R.id.tvCancel :
                shareDialog.dismiss();
                break;
            case  R.id.ivWeChat:
            case  R.id.tvWeChat:
                share(SHARE_MEDIA.WEIXIN);
                shareDialog.dismiss();
                break;
            case  R.id.ivFriendster: // 朋友圈
            case  R.id.tvFriendster:
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
                shareDialog.dismiss();
                break;
            case  R.id.ivQq:
            case  R.id.tvQq:
                share(SHARE_MEDIA.QQ);
                shareDialog.dismiss();
                break;
            case  R.id.ivWb:
            case  R.id.tvWb:
                share(SHARE_MEDIA.SINA);
                shareDialog.dismiss();
                break;
            case  R.id.tvLink :  //复制连接
                // Copies a fixed plain-text string with a null label to the system clipboard.
                ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText(null, "测试复制链接"));
                shareDialog.dismiss();
                break;
            default:

                break;
        }
    }


    /** 分享回调 */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }


    };




}
