/*
 * Activity hosting a WebController. BaseActivity.onCreate calls initView, which sets the title and
 * builds the controller, before initData loads the URL. The controller reports back through the
 * Callback methods, which close the page or toggle the loading dialog.
 */
package com.up72.ywbook.ui;


import com.up72.ywbook.R;
import com.up72.ywbook.base.BaseActivity;
import com.up72.ywbook.utils.WebController;

/**
 * Pay and document pages opened from the start page: shows WEB_TITLE and loads WEB_URL through
 * its own WebController of the given TYPE.
 */
public class PayWebViewActivity extends BaseActivity implements WebController.Callback {

    public static final String TYPE = "TYPE";

    private WebController controller;

    @Override
    protected int getContentView() {
        return R.layout.activity_pay_web_view;
    }

    @Override
    protected void initView() {
        initTitle(R.drawable.ic_back, getIntent().getStringExtra(WebViewActivity.WEB_TITLE));
        controller = new WebController(this, findViewById(R.id.webView), this);
        // TYPE falls back to 0 when the extra is absent.
        controller.setType(getIntent().getIntExtra(TYPE, 0));
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        // The controller already exists here because initView ran first.
        controller.loadUrl(getIntent().getStringExtra(WebViewActivity.WEB_URL));
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void loading(boolean isLoading) {
        // Maps the controller's loading flag onto BaseActivity's single reusable dialog.
        if (isLoading) {
            showLoading();
        } else {
            cancelLoading();
        }
    }

    @Override
    public void noBack(boolean isNoBack) {
    }
}
