/*
 * Base for the app's fragments: onCreateView inflates getContentView() without attaching it, runs
 * the three init hooks on the new view and registers with EventBus, and onDestroyView unregisters.
 * Because registration follows the view's lifetime, a fragment whose view is rebuilt registers
 * again each time but is never registered twice.
 */
package com.up72.ywbook.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.up72.ywbook.event.ClickEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Inflates getContentView(), then runs initView, initListener and initData on it; receives
 * ClickEvents while its view exists.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract int getContentView();

    protected abstract void initView(@NonNull View view);

    protected abstract void initListener(@NonNull View view);

    protected abstract void initData(@NonNull View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getContentView(), container, false);
        initView(view);
        initListener(view);
        initData(view);
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ClickEvent event) {
    }
}
