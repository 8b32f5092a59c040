package com.up72.ywbook.ui.scan;

import com.up72.ywbook.R;
import com.up72.ywbook.base.BaseActivity;

/**
 * 扫一扫
 */
public class ScanCodeActivity extends BaseActivity {


    /**
     * Layout for the scan page; the title bar gets the back icon and the fixed scan label.
     */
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

    @Override
    protected void initData() {

    }
}
