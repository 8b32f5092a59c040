/*
 * Binds a WebView to the app. It configures the view's settings, loads pages with a fixed Referer,
 * keeps its own navigation history and exposes itself to page scripts under the name "app". Pages
 * call the @JavascriptInterface methods to trigger login, logout, permission requests, scanning,
 * sharing and playback. Some of these store a script function name in callBack, and
 * callBack(model) later invokes that function with a JSON result and clears it. Image uploads go
 * through FileUploadUtils, whose listener methods end the loading state and return the first path
 * to the page.
 */
package com.up72.ywbook.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.up72.library.picture.Picture;
import com.up72.library.utils.Log;
import com.up72.library.utils.StringUtils;
import com.up72.library.utils.security.BASE64Decoder;
import com.up72.ywbook.event.ClickEvent;
import com.up72.ywbook.manager.RouteManager;
import com.up72.ywbook.manager.UserManager;
import com.up72.ywbook.model.CallBackModel;
import com.up72.ywbook.ui.share.ShareUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class WebController implements FileUploadUtils.UploadListener {

    /**
     * Bundled asset page that replaces the content whenever a load error is reported.
     */
    private static final String NOT_NETWORK_URL = "file:///android_asset/web/index.html";

    private Callback mCallback;
    /**
     * The controller's own back stack of visited http(s) URLs. An empty string marks a page opened
     * with noHistory=true, and consecutive such pages leave only one marker.
     */
    private List<String> historyUrl = new ArrayList<>();
    private Activity activity;

    private WebView webView;

    /**
     * Name of the script function waiting for a result. While it is empty, callBack(model) does
     * nothing.
     */
    private String callBack = "";
    private Log log = new Log(this.getClass());

    private RxPermissions rxPermissions;
    private FileUploadUtils fileUploadUtils;

    /**
     * Set through setType. changePassword acts only when this is 2, and the value is forwarded to
     * the pay web views.
     */
    private int mType;

    public ShareUtils shareUtils;

    /**
     * Registers itself as the upload listener. The settings, the client and the script interface
     * are applied only when the WebView returns settings.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebController(Activity activity, WebView webView, Callback callback) {
        this.activity = activity;
        this.webView = webView;
        this.mCallback = callback;
        rxPermissions = new RxPermissions(activity);
        fileUploadUtils = new FileUploadUtils();
        fileUploadUtils.setUploadListener(this);
        shareUtils = new ShareUtils(activity);
        WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            // Before KitKat, images start disabled; onPageFinished enables them once the first
            // page has finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//如果是4.4以上系统，则自动加载图片
                webSettings.setLoadsImagesAutomatically(true);
            } else {//否则不加载图片
                webSettings.setLoadsImagesAutomatically(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
            webSettings.setDomStorageEnabled(true);//开启DOM storage API功能
            webSettings.setJavaScriptEnabled(true);// 设置支持js
            webSettings.setDefaultTextEncodingName("UTF-8");
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持js打开新窗口

            webView.setWebViewClient(new MyWebViewClient());
            webView.addJavascriptInterface(this, "app");//添加js交互接口类，并起别名 app
        }
    }

    /**
     * Does nothing for a null WebView or an empty URL. Otherwise it signals loading, prefixes
     * non-http(s) URLs with the site base and sends a Referer header. onPageFinished later clears
     * the loading state.
     */
    public void loadUrl(String url) {
        if (webView == null || url == null || url.length() <= 0) {
            return;
        }
        if (mCallback != null) {
            mCallback.loading(true);
        }
        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            url = "https://www.bookreader.example/" + url;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Referer", "https://www.bookreader.example/");
        webView.loadUrl(url, header);
    }

    /**
     * Splits the query after the first "?" into a map, returning null when there is no "?" or
     * nothing follows it. Pieces without exactly one "=" are dropped: "x?a=1&b&c=x=y" yields only
     * a=1. Values are not URL-decoded.
     */
    private Map<String, String> parseParams(@NonNull String url) {
        int index = url.indexOf("?") + 1;
        if (!(index > 0 && index < url.length())) {
            return null;
        }
        url = url.substring(index);
        String[] paramArr = url.split("&");
        Map<String, String> ret = new HashMap<>();
        String[] arr;
        for (String param : paramArr) {
            arr = param.split("=");
            if (arr.length == 2) {
                ret.put(arr[0], arr[1]);
            }
        }

        return ret;
    }

    /**
     * Handles non-http(s) URLs. The decoded URL is split at the first "{", and the lowercased
     * prefix picks the action. "refresh:{}" reloads the newest history entry, and "backToMain:{}"
     * finishes through Callback. Any other prefix, or a URL without "{", does nothing.
     */
    private void parse(@NonNull String url) {
        // 将url进行解码和截取，然后分解组装成json
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = null;
        String paramJson;
        int index = url.indexOf("{");
        String funName = "";
        if (index > -1 && index < url.length()) {
            funName = url.substring(0, index).toLowerCase();
            paramJson = url.substring(index);
            try {
                jsonObject = new JSONObject(paramJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int code = -1;
        switch (funName) {
            case "refresh:":
                code = 0;
                break;
            case "backtomain:":
                code = 1;
                break;
        }
        switch (code) {
            case 0:
                if (webView != null) {
                    if (historyUrl == null || historyUrl.size() <= 0 || webView == null) {
                        return;
                    }
                    webView.loadUrl(historyUrl.get(historyUrl.size() - 1));
                }
                break;
            case 1:
                if (mCallback != null) {
                    mCallback.onFinish();
                }
                break;
        }
    }

    /**
     * Decodes Base64 text into a UTF-8 string, returning null for null input or any decoding
     * failure.
     */
    private String getFromBASE64(String s) {
        if (s == null)
            return null;
        BASE64Decoder decoder = new BASE64Decoder();
        try {
            byte[] b = decoder.decodeBuffer(s);
            return new String(b, Charset.forName("UTF-8").displayName());
        } catch (Exception e) {
            return null;
        }
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Main entry for page scripts: the argument is Base64-encoded JSON whose "type" picks the
     * action and whose optional "callback" names the function to answer. Any well-formed call
     * overwrites callBack, even when its type never answers. Undecodable or non-JSON input is
     * ignored silently.
     */
    @JavascriptInterface
    public void up72(String jsonParams) {
        String jsonStr = getFromBASE64(jsonParams);
        JSONObject jsonObject = null;
        try {
            jsonObject = jsonStr == null ? null : new JSONObject(jsonStr);
        } catch (JSONException e) {
        }
        if (jsonObject != null) {
            String type = jsonObject.isNull("type") ? "":jsonObject.optString("type", "");
            callBack = jsonObject.isNull("callback") ? "":jsonObject.optString("callback");
            android.util.Log.d("type---------",type);
            switch (type) {
                case "uploadImage"://图片上传
                    // The cropping picker opens only when permission is granted and the camera
                    // check passes; otherwise a toast is shown.
                    rxPermissions.request(Manifest.permission.CAMERA)
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean aBoolean) {
                                    if (aBoolean && PermissionUtils.isCameraCanUse()) {
                                        Picture.of(activity).crop().asSquare().start();
                                    } else {
                                        Toast.makeText(activity, "拒绝了权限", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    break;
                case "changePassword"://修改密码
                    // The page's request is acted on only when mType is 2. It then logs the user
                    // out and posts QUIT_LOGIN, the same as logOut.
                    if (mType == 2) {
                        Toast.makeText(activity, "修改密码成功", Toast.LENGTH_SHORT).show();
                        UserManager.getInstance().logout();
                        EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.QUIT_LOGIN, null, ""));
                    }
                    break;
                case "logOut"://退出登录
                    UserManager.getInstance().logout();
                    EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.QUIT_LOGIN, null, ""));
                    break;
                case "backToMain"://返回
                    // callBack is cleared before finishing, so no pending result is sent to the
                    // closing page.
                    callBack = "";
                    mCallback.onFinish();
                    break;
                case "toLogin"://登录 web端uid为空时处理
                    UserManager.getInstance().logout();
                    break;
                case "tel"://打电话
                    // A missing number gives "tel:" with nothing after it. ACTION_DIAL only opens
                    // the dialer with the number filled in and does not place the call.
                    final String phone = jsonObject.isNull("phoneNumber") ? "":jsonObject.optString("phoneNumber");
                    rxPermissions.request(Manifest.permission.CALL_PHONE).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            if(aBoolean) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + phone));
                                activity.startActivity(intent);
                            } else {
                                showToast("拒绝了权限");
                            }
                        }
                    });
                    break;
                case "versionUpdate"://app版本更新
                    EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.VERSION_UPDATE, null, ""));
                    break;
            }
        }
    }

    /**
     * Hands the page's string unchanged to UserManager.login.
     */
    @JavascriptInterface
    public void getUserToken(String json) {
        UserManager.getInstance().login(json);
    }

    /**
     * Logs out whatever token is passed.
     */
    @JavascriptInterface
    public void removeUserToken(String userToken) {
        UserManager.getInstance().logout();
    }

    /**
     * The page's function name is stored only after the permission is granted and the camera check
     * passes, so a denied scan leaves any earlier callBack in place.
     */
    @JavascriptInterface
    public void getCodeStr(final String funName) {
        android.util.Log.d("funName--", funName);
        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean && PermissionUtils.isCameraCanUse()) {
                            callBack = funName;
                            RouteManager.getInstance().toScanCodeActivity(activity);
                        } else {
                            Toast.makeText(activity, "拒绝了权限", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Opens a chat through a custom URL scheme with the given number, but only when the checked
     * package is installed; otherwise a toast is shown.
     */
    @JavascriptInterface
    public void qqService(String qqNum) {
        if (isApplicationAvailable(activity, "com.tencent.mobileqq")) {
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNum + "&version=1";
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            showToast("未安装QQ");
        }
    }


    /**
     * Relative share URLs are made absolute through UrlUtils.getFullUrl before they reach
     * ShareUtils.
     */
    @JavascriptInterface
    public void shareTo(String url, String shareTo, int type, String title, String content, String image) {
        android.util.Log.d("callShare-", title + "," + content + url + image);
        shareUtils.shareTo(UrlUtils.getFullUrl(url), shareTo, type, title, content, image);
    }

    /**
     * Posts the id as GET_PLAY_INFO on the EventBus for whichever subscriber handles playback.
     */
    @JavascriptInterface
    public void playAudio(String id) {
        android.util.Log.d("playAudio-", id + ",,");
        EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.GET_PLAY_INFO, null, id));
    }

    /**
     * 返回
     */
    public void goBack() {
        if (webView != null) {
            webView.clearHistory();
        }

        if (historyUrl == null || historyUrl.size() <= 1) {
            if (mCallback != null) {
                mCallback.onFinish();
            }
            return;
        }
        historyUrl.remove(historyUrl.size() - 1);
        if (webView != null) {
            webView.loadUrl(historyUrl.get(historyUrl.size() - 1));
        }
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public void upLoadImg(List<File> fileList) {
        fileUploadUtils.checkFileMd5(fileList);
    }

    /**
     * WebView calls must run on the UI thread, and this is reached from upload listener callbacks.
     * For callBack "onImg", it loads "javascript:onImg({...})" with the model as JSON. Clearing
     * callBack afterwards means each stored name is answered only once.
     */
    public void callBack(final CallBackModel model) {
        if (model == null || StringUtils.isEmpty(callBack)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.util.Log.d("data--", new Gson().toJson(model));
                webView.loadUrl("javascript:" + callBack + "(" + new Gson().toJson(model) + ")");
                callBack = "";
            }
        });
    }

    /**
     * Expects a non-empty list and sends only the first path back to the page.
     */
    @Override
    public void getUrlList(List<String> urlList) {
        if (mCallback != null) {
            mCallback.loading(false);
        }
        if (urlList.get(0) != null) {
            callBack(new CallBackModel(urlList.get(0)));
        }
    }

    /**
     * Ends the loading state and shows the failure message as a toast.
     */
    @Override
    public void getUpFailure(String message) {
        if (mCallback != null) {
            mCallback.loading(false);
        }
        showToast(message);
    }

    /**
     * Scans the installed packages in order; returns false when the list is null or has no match.
     */
    public static boolean isApplicationAvailable(Context context, String appPackageName) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (appPackageName.equals(pn))
                    return true;
            }
        }
        return false;
    }

    /**
     * The host's side: onFinish asks the host to leave this page, and loading shows or hides its
     * progress state.
     */
    public interface Callback {

        void onFinish();

        void loading(boolean isLoading);

        void noBack(boolean isNoBack);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Returning true means the WebView does not load the URL itself. A payment-scheme URL goes
         * to an external ACTION_VIEW intent, and the payment gateway and PDF viewer pages open in
         * a separate pay web view. Other non-http(s) URLs go to parse. Only http(s) URLs update
         * historyUrl, and the base class then decides the result.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            log.e(url);
            if (url.startsWith("weixin://wap/pay?")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } else if (url.startsWith("https://wappaygw.alipay.com/")) {
                RouteManager.getInstance().toPayWebView(activity, url, "支付宝支付", mType);
            } else if (url.contains("pdfjs/web/viewDetails.jsp")) {
                RouteManager.getInstance().toPayWebView(activity, url, "", mType);
            } else {
                String lowerUrl = url.toLowerCase();
                if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                    parse(url);
                    return result;
                }
                Map<String, String> params = parseParams(url);
                // Trace: [A] plus a noHistory page gives [A, ""], and a second noHistory page
                // leaves it unchanged. A normal page B then removes the marker, giving [A, B].
                if (params != null && params.containsKey("noHistory") && params.get("noHistory").equals("true")) {
                    if (historyUrl.size() <= 0 ||
                            !historyUrl.get(historyUrl.size() - 1).equals(""))
                        historyUrl.add("");
                } else {
                    if (historyUrl.size() > 0 &&
                            historyUrl.get(historyUrl.size() - 1).equals(""))
                        historyUrl.remove(historyUrl.size() - 1);
                    historyUrl.add(url);
                }
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mCallback != null) {
                mCallback.loading(false);
            }
            // Re-enables image loading that the constructor turned off before KitKat.
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported error replaces the content with the bundled page, whichever URL failed.
            view.loadUrl(NOT_NETWORK_URL);
        }
    }

}
