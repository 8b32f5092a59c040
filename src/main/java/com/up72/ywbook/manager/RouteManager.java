/*
 * Singleton that starts the app's activities from a given Activity and packs each target's inputs
 * into Intent extras. toPayWebView uses the key constants that PayWebViewActivity reads back in
 * initView and initData.
 */
package com.up72.ywbook.manager;

import android.app.Activity;
import android.content.Intent;

import com.up72.ywbook.ui.PayWebViewActivity;
import com.up72.ywbook.ui.PlayDetailsActivity;
import com.up72.ywbook.ui.WebViewActivity;
import com.up72.ywbook.ui.scan.ScanCodeActivity;

/**
 * Opens the app's pages.
 */
public class RouteManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final RouteManager INSTANCE = new RouteManager();

    public static RouteManager getInstance() {
        return INSTANCE;
    }

    public void toPlayDetails(Activity activity, String goodsId) {
        // The goods id travels under the literal key "goodsId".
        activity.startActivity(new Intent(activity, PlayDetailsActivity.class).putExtra("goodsId", goodsId));
    }

    public void toScanCodeActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ScanCodeActivity.class));
    }

    /**
     * type arrives as PayWebViewActivity.TYPE and there selects the WebController type.
     */
    public void toPayWebView(Activity activity, String url, String title, int type) {
        activity.startActivity(new Intent(activity, PayWebViewActivity.class)
                .putExtra(WebViewActivity.WEB_URL, url)
                .putExtra(WebViewActivity.WEB_TITLE, title)
                .putExtra(PayWebViewActivity.TYPE, type));
    }
}
