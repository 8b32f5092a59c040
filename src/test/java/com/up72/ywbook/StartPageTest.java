/*
 * Covers the start WebViewActivity and everything the page reaches through it. Links go through
 * the WebViewClient's shouldOverrideUrlLoading, and page commands go through the bridge object
 * registered as "app". The up72 commands arrive as Base64-encoded JSON with a "type". Every result
 * is read from what Robolectric records rather than from real screens: intents that were started,
 * requested permissions, toasts, dialogs and the WebView's last loaded URL. Each test starts from
 * a fresh stub server and a logged-out user. Network calls reach either that server or a small
 * HttpServer, and their answers arrive on the main looper, so tests wait for them with
 * AppHost.waitFor.
 */
package com.up72.ywbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.up72.ywbook.event.ClickEvent;
import com.up72.ywbook.manager.UserManager;
import com.up72.ywbook.model.ShareModel;
import com.up72.ywbook.service.PlayService;
import com.up72.ywbook.task.Task;
import com.up72.ywbook.ui.PayWebViewActivity;
import com.up72.ywbook.ui.WebViewActivity;
import com.up72.ywbook.ui.scan.ScanCodeActivity;
import com.up72.ywbook.utils.FileMd5Util;
import com.up72.ywbook.utils.WebController;
import com.up72.library.picture.PictureActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** Jobs 1 to 8: the start page, its links, its bridge and the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    /**
     * Action of the intent Robolectric records when an activity requests permissions, used to spot
     * the permission prompt.
     */
    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * First URL the start activity loads.
     */
    private static final String START_URL = "https://www.app.example//jsp/wap/index/ctrl/index.jsp";

    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private WebController bridge;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.bindPlayService();
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
        AppHost.idle();
        webView = activity.findViewById(R.id.webView);
        bridge = (WebController) shadowOf(webView).getJavascriptInterface("app");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        UserManager.getInstance().logout();
    }

    private void up72(String json) {
        bridge.up72(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Command handlers may post their work to the main looper, so it is drained before any
        // check.
        AppHost.idle();
    }

    /**
     * True when the app handles the URL itself; false when the WebView is left to load it.
     */
    private boolean link(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startPageLoadsWithRefererAndLoadingShowsUntilFinished() {
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
        // The start page is loaded with a Referer header naming the site.
        assertEquals("https://www.bookreader.example/", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("a secure page loads no plain http script", WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The loading dialog shown at creation stays up until the page reports it has finished.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, START_URL);
        assertFalse(loading.isShowing());
    }

    @Test
    public void backIconAndBackKeyStepBackThenDoublePressMovesTaskBack() {
        View ivBack = activity.findViewById(R.id.ivBack);
        // noBack(false) hides the back icon and noBack(true) shows it.
        activity.noBack(false);
        assertEquals(View.GONE, ivBack.getVisibility());
        activity.noBack(true);
        assertEquals(View.VISIBLE, ivBack.getVisibility());

        ivBack.performClick();
        // With no web history the icon does not call goBack. Once history exists, the icon and the
        // back key each step back once, giving 2.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(true);
        ivBack.performClick();
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // A back press with no history only shows the exit toast; the second press moves the task
        // to the back instead of finishing.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_info), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void closingBeforeThePlayerIsBoundStillStopsIt() {
        // An unbindable service makes the new activity's bind fail, so it never gets a
        // PlayService. Destroying it must still stop the service.
        shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, PlayService.class));
        ActivityController<WebViewActivity> early = Robolectric.buildActivity(WebViewActivity.class).setup();
        assertNull(early.get().getPlayService());
        early.pause().stop().destroy();
        assertEquals(PlayService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void payLinksOpenTheirPages() {
        // A weixin: link is handed to the system as ACTION_VIEW on the same URL, and the WebView
        // does not load it.
        assertTrue(link("weixin://wap/pay?prepayid=1"));
        Intent weixin = nextStarted();
        assertEquals(Intent.ACTION_VIEW, weixin.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", weixin.getDataString());

        String alipay = "https://wappaygw.alipay.com/service/rest.htm?token=1";
        assertTrue(link(alipay));
        Intent pay = nextStarted();
        assertEquals(PayWebViewActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(alipay, pay.getStringExtra(WebViewActivity.WEB_URL));
        assertEquals("支付宝支付", pay.getStringExtra(WebViewActivity.WEB_TITLE));

        // The PDF viewer link also opens in PayWebViewActivity, with an empty title.
        link("https://www.bookreader.example/pdfjs/web/viewDetails.jsp?file=1");
        Intent pdf = nextStarted();
        assertEquals(PayWebViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("", pdf.getStringExtra(WebViewActivity.WEB_TITLE));

        // the pay page shows its title and loads its url through its own controller, of its type
        ActivityController<PayWebViewActivity> payPage = Robolectric.buildActivity(PayWebViewActivity.class,
                new Intent(pay).putExtra(PayWebViewActivity.TYPE, 2)).setup();
        WebView payWeb = payPage.get().findViewById(R.id.webView);
        assertEquals("支付宝支付", ((TextView) payPage.get().findViewById(R.id.tvTitleName)).getText().toString());
        assertEquals(alipay, shadowOf(payWeb).getLastLoadedUrl());
        UserManager.getInstance().login("{\"uid\":\"7\"}");
        ((WebController) shadowOf(payWeb).getJavascriptInterface("app"))
                .up72(Base64.encodeToString("{\"type\":\"changePassword\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertFalse(UserManager.getInstance().isLogin());
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        payPage.pause().stop().destroy();
    }

    @Test
    public void historyLinksRefreshReturnAndFallBackOffline() {
        String page = "https://www.bookreader.example/jsp/wap/book.jsp?id=1";
        // An ordinary page is left to the WebView and recorded in the controller's history;
        // refresh: then reloads it.
        assertFalse(link(page));
        assertTrue(link("refresh:{}"));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // a noHistory page stays out of the controller's history
        assertFalse(link("https://www.bookreader.example/jsp/wap/pay.jsp?noHistory=true"));
        assertFalse(link("https://www.bookreader.example/jsp/wap/done.jsp"));
        bridge.goBack();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // Error -2 is WebViewClient.ERROR_HOST_LOOKUP; a load error swaps in the offline page
        // bundled in the app's assets.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", page);
        assertEquals("file:///android_asset/web/index.html", shadowOf(webView).getLastLoadedUrl());

        assertTrue(link("backtomain:{}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeAccountCalls() {
        // Input that is not Base64 JSON must be ignored without changing the login.
        bridge.up72("x");
        bridge.getUserToken("{\"uid\":\"7\",\"token\":\"abc\"}");
        assertTrue(UserManager.getInstance().isLogin());
        // removeUserToken logs the user out.
        bridge.removeUserToken("abc");
        assertFalse(UserManager.getInstance().isLogin());

        bridge.getUserToken("{\"uid\":\"7\"}");
        up72("{\"type\":\"changePassword\"}");
        // On the start page changePassword leaves the login alone; logOut and toLogin both clear
        // it.
        assertTrue("the start page is not of type 2", UserManager.getInstance().isLogin());
        up72("{\"type\":\"logOut\"}");
        assertFalse(UserManager.getInstance().isLogin());
        bridge.getUserToken("{\"uid\":\"7\"}");
        up72("{\"type\":\"toLogin\"}");
        assertFalse(UserManager.getInstance().isLogin());

        up72("{\"type\":\"backToMain\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telDialsOnlyWithThePermission() {
        // Without the permission a tel command only asks for CALL_PHONE. A denial shows a toast
        // and dials nothing.
        up72("{\"type\":\"tel\",\"phoneNumber\":\"10086\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        assertEquals(PERMISSION_DIALOG, nextStarted().getAction());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("拒绝了权限", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        up72("{\"type\":\"tel\",\"phoneNumber\":\"10086\"}");
        Intent call = nextStarted();
        // With the permission granted, the number goes to the dialer with ACTION_DIAL rather than
        // being called directly.
        assertEquals("the user places the call", Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void versionUpdateOffersANewerVersionElseSaysUpToDate() throws Exception {
        up72("{\"type\":\"versionUpdate\"}");
        // ProgressDialog is also an AlertDialog, so the wait skips the progress dialog and stops
        // at the offer itself.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Accepting the offer opens the download URL the server gave for the newer version.
        assertEquals(AppHost.server.url() + "download/ywbook-1.1.apk", nextStarted().getDataString());

        // With versionCode 1 in the server data there is nothing newer to offer, and the page
        // shows the up-to-date toast instead.
        AppHost.startServerReplacing("\"versionCode\": 2", "\"versionCode\": 1");
        up72("{\"type\":\"versionUpdate\"}");
        AppHost.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scannedTextReachesThePageCallback() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // onScan is the page's callback name. With the camera granted, the scan page opens at
        // once.
        bridge.getCodeStr("onScan");
        Intent scan = nextStarted();
        assertEquals(ScanCodeActivity.class.getName(), scan.getComponent().getClassName());

        ActivityController<ScanCodeActivity> scanPage = Robolectric.buildActivity(ScanCodeActivity.class, scan).setup();
        // ScanCodeActivity starts the scanner for a result; feeding a result back finishes it and
        // passes the text on.
        Intent scanner = shadowOf(scanPage.get()).getNextStartedActivityForResult().intent;
        assertEquals(ScanCodeActivity.SCAN_ACTION, scanner.getAction());
        shadowOf(scanPage.get()).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(ScanCodeActivity.SCAN_RESULT, "BOOK-101"));
        assertTrue(scanPage.get().isFinishing());
        AppHost.idle();
        // The scanned text comes back as a javascript: call to the callback, wrapped as {"data":
        // ...}.
        assertEquals("javascript:onScan({\"data\":\"BOOK-101\"})", shadowOf(webView).getLastLoadedUrl());
        scanPage.pause().stop().destroy();
    }

    /** the picker's part: the user picks image, the picker answers the start page */
    private void pickAndUpload(File image) {
        up72("{\"type\":\"uploadImage\",\"callback\":\"onUpload\"}");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // 16154 is the request code the start page uses for the picture picker.
        assertEquals(16154, pick.requestCode);
        ActivityController<PictureActivity> picker = Robolectric.buildActivity(PictureActivity.class, pick.intent).setup();
        Intent gallery = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        shadowOf(picker.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Robolectric does not pass one activity's result on to another, so the picker's result is
        // handed to the start page here.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
    }

    @Test
    public void uploadedImageComesBackAsItsPathAndIsNotSentTwice() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File image = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickAndUpload(image);
        AppHost.waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onUpload("));
        String callback = shadowOf(webView).getLastLoadedUrl();
        // The path is the upload folder plus a 32-digit hex name, the length of an MD5 digest.
        assertTrue(callback, callback.matches("javascript:onUpload\\(\\{\"data\":\"upload/[0-9a-f]{32}\\.jpg\"\\}\\)"));
        // "javascript:onUpload({\"data\":\"" is 29 characters and "upload/" is 7 more, so index 36
        // starts the file name. Cutting 3 characters drops the closing quote, brace and
        // parenthesis, leaving the name inside the server's upload directory.
        File upload = AppHost.uploads.resolve(callback.substring(36, callback.length() - 3)).toFile();
        // A modification time of 0 marks the stored file; a second upload of the same bytes would
        // overwrite it.
        assertTrue(upload.setLastModified(0));

        // Clearing the last URL lets the wait below notice the second callback, even though its
        // text is the same as the first.
        webView.loadUrl("about:blank");
        pickAndUpload(image);
        AppHost.waitFor(() -> shadowOf(webView).getLastLoadedUrl().equals(callback));
        // The server already had a file with that MD5, so the page got the stored path and the
        // file was not rewritten.
        assertEquals("isExistsMd5 answered; the file was not sent again", 0, upload.lastModified());
    }

    @Test
    public void uploadAnsweredWithAnEmptyListFails() throws Exception {
        File file = new File(activity.getCacheDir(), "a.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Held in an array so the handler reads whatever answer the test sets at the time of each
        // request.
        String[] exists = {"[]"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // isExistsMd5 gets the current answer; every other path, the upload included, gets an
            // empty list.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("isExistsMd5") ? exists[0] : "[]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(Task.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            bridge.upLoadImg(Collections.singletonList(file));
            // An empty isExistsMd5 answer gives the validation toast. Once the file is reported
            // missing it is uploaded, and the empty upload answer gives the failure toast.
            AppHost.waitFor(() -> "验证有误！".equals(ShadowToast.getTextOfLatestToast()));
            exists[0] = "[{\"fileMd5\":\"" + FileMd5Util.getMd5(file) + "\",\"isExists\":\"false\",\"relativePath\":\"\"}]";
            bridge.upLoadImg(Collections.singletonList(file));
            AppHost.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void qqServiceOpensTheChatOnlyWithQq() {
        bridge.qqService("12345");
        // Without the QQ package installed the service only shows a toast and starts nothing.
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(activity.getPackageManager()).installPackage(qq);
        bridge.qqService("12345");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345&version=1", nextStarted().getDataString());
    }

    @Test
    public void shareToHandsTheLinkOnForEachPlatform() {
        for (String platform : new String[]{"weixin", "weixinPYQ", "cqq", "qzone", "tsina"}) {
            // Each supported platform opens a chooser whose text ends with the relative link made
            // absolute on the site's address, and shows the success toast.
            bridge.shareTo("jsp/book.jsp?id=1", platform, 0, "山海行", "好书", "");
            Intent chooser = nextStarted();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(platform, send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.bookreader.example/jsp/book.jsp?id=1"));
            assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast().trim());
        }
        // An unknown platform or an empty link starts nothing.
        bridge.shareTo("jsp/book.jsp?id=1", "facebook", 0, "山海行", "好书", "");
        bridge.shareTo("", "weixin", 0, "山海行", "好书", "");
        assertNull(nextStarted());
    }

    @Test
    public void shareSheetOpensFullWidthAndEachButtonDoesItsPart() {
        // A START_SHARE event on the default EventBus opens the share sheet for that model.
        EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.START_SHARE, null,
                new ShareModel("jsp/book.jsp?id=1", "山海行", "好书", "logo.png")));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet's window is as wide as the display.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, sheet.getWindow().getAttributes().width);

        sheet.findViewById(R.id.tvWeChat).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.bookreader.example/jsp/book.jsp?id=1"));
        assertFalse(sheet.isShowing());

        sheet.show();
        sheet.findViewById(R.id.ivQq).performClick();
        // The QQ button first asks for storage; once that is granted, the share chooser opens.
        assertEquals("QQ asks for storage first", PERMISSION_DIALOG, nextStarted().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(nextStarted().hasExtra(Intent.EXTRA_INTENT));

        sheet.show();
        // The link button fills the clipboard and closes the sheet.
        sheet.findViewById(R.id.tvLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("测试复制链接", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(sheet.isShowing());

        sheet.show();
        // Cancel only closes the sheet.
        sheet.findViewById(R.id.tvCancel).performClick();
        assertFalse(sheet.isShowing());
    }
}
