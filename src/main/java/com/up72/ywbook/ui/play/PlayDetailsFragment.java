/*
 * Fragment that renders the HTML intro passed in its arguments as styled text.
 */
package com.up72.ywbook.ui.play;

import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.up72.ywbook.R;
import com.up72.ywbook.base.BaseFragment;

/**
 * The book's intro: the "html" argument.
 */
public class PlayDetailsFragment extends BaseFragment {

    @Override
    protected int getContentView() {
        return R.layout.fragment_play_details;
    }

    @Override
    protected void initView(@NonNull View view) {
    }

    @Override
    protected void initListener(@NonNull View view) {
    }

    /**
     * Arguments must be set before the view is created, or getArguments() returns null and this
     * line throws.
     */
    @Override
    protected void initData(@NonNull View view) {
        ((TextView) view.findViewById(R.id.tvContent)).setText(Html.fromHtml(getArguments().getString("html", "")));
    }
}
