/*
 * Hands the camera scan to an external app through an implicit intent, then passes the scanned
 * text to the rest of the app as an EventBus ClickEvent of type SCAN_CODE_SUCCESS and closes
 * itself. The screen holds no state besides its request code.
 */
package com.up72.ywbook.ui.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.up72.ywbook.R;
import com.up72.ywbook.base.BaseActivity;
import com.up72.ywbook.event.ClickEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 扫一扫
 */
public class ScanCodeActivity extends BaseActivity {

    /** a scanner app's scan intent and the extra of its result */
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    /**
     * Matched in onActivityResult, so results for any other request code only reach the superclass
     * call.
     */
    private static final int REQUEST_SCAN = 1;


    @Override
    protected int getContentView() {
        return R.layout.activity_qrcode_scan;
    }

    @Override
    protected void initView() {
        initTitle(R.drawable.ic_back,"扫一扫");

    }

    @Override
    protected void initListener() {
    }

    /**
     * The camera is read by a scanner app; its text comes back to onActivityResult.
     */
    @Override
    protected void initData() {
        try {
            startActivityForResult(new Intent(SCAN_ACTION), REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            showToast("未安装扫码程序");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN) {
            // A cancel, a null intent, or a result without the text extra posts nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(SCAN_RESULT) != null) {
                EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.SCAN_CODE_SUCCESS, null, data.getStringExtra(SCAN_RESULT)));
            }
            // Finishes after a success and after a cancel alike, so the screen does not stay open
            // once the scanner returns.
            finish();
        }
    }
}
