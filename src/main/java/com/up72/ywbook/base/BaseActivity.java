/*
 * Base for the app's activities: onCreate sets the layout, runs the subclass hooks initView,
 * initListener and initData in that order, registers with EventBus, and then starts and binds
 * PlayService. The binding completes later through serviceConnection, which stores the service and
 * calls initMusic. Subclasses that need the player must therefore wait for initMusic and not use
 * getPlayService during the init hooks. The controller built by initMusicController reports back
 * through the ICallback methods, which show toasts, share, post a CHANGE_MUSIC_PLAY event or drive
 * PlayService. onDestroy undoes the registration, the controller, the binding and the loading
 * dialog.
 */
package com.up72.ywbook.base;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.up72.ywbook.R;
import com.up72.ywbook.event.ClickEvent;
import com.up72.ywbook.model.MusicModel;
import com.up72.ywbook.service.PlayService;
import com.up72.ywbook.ui.AudioPlayerController;
import com.up72.ywbook.ui.share.Share;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sets the content view and runs initView, initListener and initData; receives ClickEvents;
 * starts and binds PlayService and hands it to initMusic once connected. It is also the host of
 * the player controller that initMusicController creates.
 */
public abstract class BaseActivity extends AppCompatActivity implements AudioPlayerController.ICallback {

    /**
     * Null until a subclass calls initMusicController, which is why onDestroy checks it.
     */
    protected AudioPlayerController audioPlayerController;
    /**
     * Set only in onServiceConnected, which arrives after onCreate returns, so it is null
     * throughout the init hooks.
     */
    private PlayService playService;
    /**
     * Created on the first showLoading and reused after that.
     */
    private ProgressDialog loadingDialog;
    private Share share;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because PlayService.onBind returns a PlayBinder, which hands back the
            // service instance itself.
            playService = ((PlayService.PlayBinder) service).getService();
            initMusic(playService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    protected abstract int getContentView();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView so that its views can be found there.
        setContentView(getContentView());
        initView();
        initListener();
        initData();
        // Registered after the init hooks, so events posted while they run are not delivered here.
        EventBus.getDefault().register(this);
        Intent intent = new Intent(this, PlayService.class);
        // The service is started as well as bound, so it keeps running after this activity unbinds
        // and playback carries on across activities that bind the same instance.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (audioPlayerController != null) {
            // Lets the controller let go of what it holds before the activity goes away.
            audioPlayerController.onDestroy();
        }
        // Pairs with bindService in onCreate; because the service was also started, unbinding does
        // not stop it.
        unbindService(serviceConnection);
        // Dismisses a dialog that is still showing so it does not outlive its window.
        cancelLoading();
        super.onDestroy();
    }

    /**
     * Called once PlayService is bound.
     */
    protected void initMusic(PlayService mPlayService) {
    }

    /**
     * Reads playService at call time, so a call from initMusic passes the bound service; the
     * controller's callbacks land in the ICallback methods below.
     */
    protected void initMusicController(@AudioPlayerController.Type int type, ViewGroup parent) {
        audioPlayerController = new AudioPlayerController(this, type, playService, parent);
        audioPlayerController.setCallback(this);
    }

    public PlayService getPlayService() {
        return playService;
    }

    /**
     * Shows the title bar of include_title: the left icon (a click goes to onClickTitleLeft) and
     * the title.
     */
    protected void initTitle(int icon, String title) {
        // These ids belong to the shared title layout, which the activity's own layout must
        // include.
        ImageView ivTitleLeft = findViewById(R.id.ivTitleLeft);
        ivTitleLeft.setImageResource(icon);
        ivTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subclasses override onClickTitleLeft to change what the left icon does; by
                // default it closes the activity.
                onClickTitleLeft(v);
            }
        });
        ((TextView) findViewById(R.id.tvTitleName)).setText(title);
    }

    protected void onClickTitleLeft(View v) {
        finish();
    }

    public void showLoading() {
        // The dialog is created once, and the isShowing check keeps repeated calls from stacking
        // dialogs.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("加载中...");
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void cancelLoading() {
        // Does nothing if the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ClickEvent event) {
    }

    @Override
    public void onTrySeeEnd() {
        showToast("试听结束，登录后可收听完整内容");
    }

    /**
     * Nothing is loaded yet: PlayService starts its first track.
     */
    @Override
    public void onClickPlay(View v) {
        playService.playPause();
    }

    @Override
    public void onChange(MusicModel musicModel) {
        // The music id goes into data as a string, with no view.
        EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.CHANGE_MUSIC_PLAY, null, musicModel.getId() + ""));
    }

    @Override
    public void onClickBack(View v) {
        finish();
    }

    @Override
    public void onClickCollect(View v) {
    }

    @Override
    public void onClickShare(View v) {
        // Created on the first share and reused for later ones.
        if (share == null) {
            share = Share.with(this);
        }
        share.shareDialog();
    }
}
