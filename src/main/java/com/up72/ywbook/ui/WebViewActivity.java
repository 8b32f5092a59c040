/*
 * Hosts the app's web front end in a WebView driven by a WebController, and serves as that
 * controller's callback for the loading indicator, the back icon's visibility and finishing.
 * App-wide ClickEvents drive the rest: sharing opens a share dialog, play requests open play
 * details, scan results go back to the page, and version checks query a server. A top icon toggles
 * a player panel (layAudio) while the PlayService can play, and the service is stopped when the
 * activity is destroyed. Images picked through Picture come back in onActivityResult and are
 * uploaded by the controller.
 */
package com.up72.ywbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.up72.library.picture.Picture;
import com.up72.ywbook.R;
import com.up72.ywbook.base.BaseActivity;
import com.up72.ywbook.event.ClickEvent;
import com.up72.ywbook.manager.RouteManager;
import com.up72.ywbook.model.CallBackModel;
import com.up72.ywbook.model.ShareModel;
import com.up72.ywbook.model.VersionModel;
import com.up72.ywbook.service.PlayService;
import com.up72.ywbook.task.Callback;
import com.up72.ywbook.task.Task;
import com.up72.ywbook.ui.share.Share;
import com.up72.ywbook.utils.UrlUtils;
import com.up72.ywbook.utils.WebController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseActivity implements WebController.Callback, View.OnClickListener {

    /**
     * web url
     */
    public static final String WEB_URL = "WEB_URL";

    /**
     * web title
     */
    public static final String WEB_TITLE = "WEB_TITLE";

    /**
     * The app type that the version check asks for.
     */
    private static final int VERSION_TYPE_ANDROID = 1;

    private String url;

    private WebView webView;
    private ImageView ivBack;
    private ImageView ivTop;
    private WebController controller;
    private FrameLayout layAudio;

    private Share share;
    /**
     * The screen width is read once in initView and later used to stretch the share dialog across
     * the screen.
     */
    private int widthPixels, heightPixels;
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 means the first press
     * always shows the hint.
     */
    private long lastBackPressTime = 0;


    @Override
    protected int getContentView() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {

        ivBack = findViewById(R.id.ivBack);
        ivTop = findViewById(R.id.ivTop);
        webView = findViewById(R.id.webView);
        layAudio = findViewById(R.id.layAudio);

        // The activity is passed both as host and as the controller's Callback, so the controller
        // calls loading, noBack and onFinish below.
        controller = new WebController(this, webView, this);
        share = Share.with(this);
        widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        heightPixels = this.getResources().getDisplayMetrics().heightPixels;

    }

    @Override
    protected void initListener() {
        ivBack.setOnClickListener(this);
        ivTop.setOnClickListener(this);
        layAudio.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        if (controller != null) {
            controller.loadUrl("https://www.app.example//jsp/wap/index/ctrl/index.jsp");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The top player icon is shown only while the play service reports it can play. It is
        // checked on every resume, so it is refreshed whenever the activity returns to the
        // foreground.
        if (getPlayService() != null && audioPlayerController.getPlayService().isCanPlay()) {
            ivTop.setVisibility(View.VISIBLE);
        } else {
            ivTop.setVisibility(View.GONE);
        }
    }

    /**
     * 显示隐藏 加载progress
     *
     * @param show
     */
    @Override
    public void loading(boolean show) {
        if (show) {
            showLoading();
        } else {
            cancelLoading();
        }
    }

    @Override
    public void onBackPressed() {
        // In-page history is used up first. The double-press exit logic applies only when no page
        // is left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Example: a press at 10000 ms shows the hint. Another at 11000 ms is within 1500 ms
            // and sends the task to the background instead of finishing the activity. A press at
            // 12000 ms, with no press in between, would only show the hint again.
            if (System.currentTimeMillis() - lastBackPressTime > 1500) {
                showToast(getResources().getString(R.string.exit_info));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                super.moveTaskToBack(false);
            }
        }
    }

    @Override
    public void onFinish() {
        finish();
    }

    /**
     * 隐藏返回按钮
     *
     * @param isShow
     */
    @Override
    public void noBack(boolean isShow) {
        if (isShow) {
            ivBack.setVisibility(View.VISIBLE);
        } else {
            ivBack.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivBack:

                // The on-screen back icon only steps back through page history and does nothing on
                // the first page, unlike the hardware back key.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;

            case R.id.ivTop:

                if (audioPlayerController != null) {
                    // The top icon toggles the player panel. A hidden panel is shown only if the
                    // service can play, and a shown panel is hidden.
                    if (layAudio.getVisibility() == View.GONE) {
                        if (audioPlayerController.getPlayService().isCanPlay()) {
                            layAudio.setVisibility(View.VISIBLE);
                        }
                    } else {
                        layAudio.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onClickEvent(ClickEvent event) {
        super.onClickEvent(event);
        switch (event.type) {
            case START_SHARE:

                ShareModel shareModel = (ShareModel) event.data;
                if (shareModel != null) {
                    // The dialog window is widened to the full screen width before the share
                    // content is set. Page-relative link and logo addresses are turned into full
                    // URLs.
                    WindowManager.LayoutParams lp = share.getShareDialog().getWindow().getAttributes();
                    lp.width = widthPixels;
                    share.getShareDialog().getWindow().setAttributes(lp);
                    share.shareDialog(UrlUtils.getFullUrl(shareModel.getUrl()), shareModel.getTitle(), shareModel.getDesc(), UrlUtils.getFullUrl(shareModel.getLogo()));
                }
                break;

            case GET_PLAY_INFO:
                // The instanceof checks skip events whose payload is missing or of another type.
                if (event.data instanceof String) {
                    String goodsId = (String) event.data;
                    RouteManager.getInstance().toPlayDetails(this, goodsId);
                }
                break;

            case SCAN_CODE_SUCCESS:
                if (event.data instanceof String) {
                    String scanResult = (String) event.data;
                    // The scanned text is passed back to the page through the controller.
                    controller.callBack(new CallBackModel(scanResult));
                }
                break;

            case VERSION_UPDATE:
                checkVersion();
                break;
        }
    }

    /**
     * Offers the server's latest version for download when it is newer than this app's
     * versionCode; otherwise says the app is up to date.
     */
    private void checkVersion() {
        Task.create(VersionService.class).getVersionInfo(VERSION_TYPE_ANDROID).enqueue(new Callback<VersionModel>() {
            @Override
            public void onSuccess(@Nullable final VersionModel model) {
                int versionCode;
                try {
                    // If this package's info cannot be read, the installed version counts as 0, so
                    // any positive server versionCode offers an update.
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    versionCode = 0;
                }
                // Example: with 5 installed, a server value of 6 shows the dialog. A server value
                // of 5, or a null model, shows the up-to-date toast instead.
                if (model != null && model.getVersionCode() > versionCode) {
                    new AlertDialog.Builder(WebViewActivity.this)
                            .setTitle("发现新版本 " + model.getVersionName())
                            .setMessage(model.getContent())
                            .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Download opens the server-given URL with ACTION_VIEW, which
                                    // leaves the download to whatever app handles that URL. The
                                    // negative button only dismisses the dialog.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl())));
                                }
                            })
                            .setNegativeButton("以后再说", null)
                            .show();
                } else {
                    showToast("已是最新版本");
                }
            }

            @Override
            public void onFailure(@NonNull String message) {
                // The failure message from the callback is shown as-is.
                showToast(message);
            }
        });
    }

    @Override
    protected void initMusic(PlayService mPlayService) {
        // layAudio is handed to the base class as the container for the audio player controls.
        initMusicController(AudioPlayerController.AUDIO_TYPE, layAudio);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Observers are detached and then the PlayService is stopped, so playback does not outlive
        // this activity.
        if (getPlayService() != null) {
            getPlayService().removeAllObserver();
        }
        Intent intent = new Intent(this, PlayService.class);
        stopService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, so canceled picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Picture.REQUEST_CODE:
                    if ((data != null) && (data.getExtras() != null)
                            && (data.getExtras().containsKey("IMAGE_PATH"))) {
                        // The "" default and the length check skip an empty path. The single
                        // picked image is wrapped in a list because upLoadImg takes a list, and
                        // the loading indicator is shown before the upload starts.
                        String path = data.getExtras().getString("IMAGE_PATH", "");
                        if (path != null && path.length() > 0) {
                            showLoading();
                            List<File> files = new ArrayList<>();
                            files.add(new File(path));
                            controller.upLoadImg(files);
                        }
                    }
                    break;
            }
        }
    }
}
