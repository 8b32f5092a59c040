/*
 * Binds one of two player layouts, a compact play bar or a full details screen, to a shared
 * PlayService and keeps it in step with playback. The constructor picks the layout from the type,
 * inflates it into the given parent, wires clicks and registers itself as an observer. From then
 * on the service pushes track changes, play state, progress and buffering into the views. Most
 * callbacks branch on the type, because each mode binds a different group of view fields and
 * leaves the other group null. Clicks become service calls, or ICallback calls for the host
 * screen, and a trial limit can stop playback and pin the progress. onDestroy must be called to
 * unregister the observer.
 */
package com.up72.ywbook.ui;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.up72.ywbook.R;
import com.up72.ywbook.manager.RouteManager;
import com.up72.ywbook.manager.UserManager;
import com.up72.ywbook.model.BookDetailsModel;
import com.up72.ywbook.model.BookModel;
import com.up72.ywbook.model.MusicModel;
import com.up72.ywbook.service.MusicObserver;
import com.up72.ywbook.service.PlayService;
import com.up72.ywbook.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayerController implements MusicObserver, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Restricts the mode argument to the two constants below: AUDIO_TYPE selects the bar layout
     * and AUDIO_DETAILS_TYPE the full player layout.
     */
    @IntDef({AUDIO_TYPE, AUDIO_DETAILS_TYPE})
    public @interface Type {
    }

    public static final int AUDIO_TYPE = 0x000000;
    public static final int AUDIO_DETAILS_TYPE = 0x000001;

    /**
     * Set once in init; the callbacks test it to know which group of view fields is bound.
     */
    @Type
    private int mType;
    private PlayService playService;
    private Activity mActivity;
    private FrameLayout flPlayBar;
    private ImageView ivPlayBarCover;
    private ImageView ivPlayBarPlay;
    private ImageView ivPlayBarNext;
    private TextView tvPlayBarArtist;
    private TextView tvPlayBarTitle;
    private ProgressBar mProgressBar;
    private ImageView ivClose;

    /**
     * True while the user drags the seek bar, so that onPublish stops overwriting the thumb and
     * the time label with service updates.
     */
    private boolean isDragProgress = false;
    /**
     * Position at which the current-time label was last refreshed. onPublish rewrites the label
     * only once progress has moved at least 1000 past it; track changes and seeks reset it.
     */
    private int mLastProgress;
    private ICallback callback;
    private ViewGroup parent;
    /**
     * Trial limit, in the same units as the progress values. Once trial mode is on and progress
     * reaches this value, tryListenSee ends playback.
     */
    public final int tryListenTime = 3000;
    /**
     * Trial flag, pushed by the service through onTryListen. While it is set, next and previous
     * clicks are ignored.
     */
    private boolean isTryListen;

    private ImageView ivBackground;
    private View vSystemBar;
    private RelativeLayout layController;
    private RelativeLayout layTitle;
    private TextView tvTitle;
    private ImageView ivBack;
    private ImageView ivCollect;
    private ImageView ivShare;
    private LinearLayout layBottom;
    private ImageView ivPlay;
    private TextView tvCurrTime;
    private SeekBar seekBar;
    private TextView tvTotalTime;
    private ImageView ivNext;
    private ImageView ivPre;
    private int contentId;
    private boolean isTitleVisible = true;

    public PlayService getPlayService() {
        return playService;
    }

    public AudioPlayerController(Activity activity, @Type int type, PlayService playService, @NonNull ViewGroup parent) {
        this.init(activity, parent, playService, type);
    }

    private void init(Activity activity, @NonNull ViewGroup parent, PlayService playService, @Type int type) {
        mType = type;
        this.parent = parent;
        if (mType == AUDIO_TYPE) {
            contentId = R.layout.include_main_music;
        } else if (mType == AUDIO_DETAILS_TYPE) {
            contentId = R.layout.layout_audio_player;
        }
        // attachToRoot is false, so the view can be wired first and then added to the parent
        // explicitly in each branch below.
        View view = LayoutInflater.from(parent.getContext()).inflate(contentId, parent, false);
        this.mActivity = activity;
        this.playService = playService;
        if (mType == AUDIO_TYPE) {
            //内容
            flPlayBar = view.findViewById(R.id.fl_play_bar);
            ivPlayBarCover = view.findViewById(R.id.iv_play_bar_cover);
            tvPlayBarTitle = view.findViewById(R.id.tv_play_bar_title);
            tvPlayBarArtist = view.findViewById(R.id.tv_play_bar_artist);
            ivPlayBarPlay = view.findViewById(R.id.iv_play_bar_play);
            ivPlayBarNext = view.findViewById(R.id.iv_play_bar_next);
            mProgressBar = view.findViewById(R.id.pb_play_bar);
            //右侧关闭按钮
            ivClose = view.findViewById(R.id.ivClose);
            //点击事件
            flPlayBar.setOnClickListener(this);
            ivPlayBarPlay.setOnClickListener(this);
            ivPlayBarNext.setOnClickListener(this);

            ivClose.setOnClickListener(this);
            //添加布局
            this.parent.addView(view);
            //观察者
            this.playService.registerObserver(this);
            //初始化
            if (this.playService.getCourseId() == 0) {
                // A course id of 0 means nothing is loaded, so the whole parent is hidden.
                // Otherwise the bar is shown and filled from whatever track the service already
                // holds.
                this.parent.setVisibility(View.GONE);
            } else {
                this.parent.setVisibility(View.VISIBLE);
                onChangeImpl(playService.getPlayingMusic());
            }
        } else if (mType == AUDIO_DETAILS_TYPE) {
            //内容
            ivBackground = view.findViewById(R.id.ivBackground);
            vSystemBar = view.findViewById(R.id.vSystemBar);
            layController = view.findViewById(R.id.layController);
            layTitle = view.findViewById(R.id.layTitle);
            tvTitle = view.findViewById(R.id.tvTitle);
            ivBack = view.findViewById(R.id.ivBack);
            ivCollect = view.findViewById(R.id.icCollection);
            ivShare = view.findViewById(R.id.ivShare);
            layBottom = view.findViewById(R.id.layBottom);
            ivPlay = view.findViewById(R.id.ivPlay);
            tvCurrTime = view.findViewById(R.id.tvCurrTime);
            tvTotalTime = view.findViewById(R.id.tvTotalTime);
            seekBar = view.findViewById(R.id.seekBar);
            ivPre = view.findViewById(R.id.ivPre);
            ivNext = view.findViewById(R.id.ivNext);
            //点击事件
            ivPlay.setOnClickListener(this);
            ivBack.setOnClickListener(this);
            ivNext.setOnClickListener(this);
            ivPre.setOnClickListener(this);
            layController.setOnClickListener(this);
            ivCollect.setOnClickListener(this);
            ivShare.setOnClickListener(this);
            //可见
            seekBar.setVisibility(View.VISIBLE);
            //监听
            seekBar.setOnSeekBarChangeListener(this);
            //添加布局
            this.parent.addView(view);
            //观察者
            this.playService.registerObserver(this);
            //初始化
            onChangeImpl(playService.getPlayingMusic());
        }
    }

    /**
     * Refreshes the views first, then forwards the same track to the host callback if one is set.
     */
    @Override
    public void onChange(MusicModel music) {
        onChangeImpl(music);
        if (callback != null) {
            callback.onChange(music);
        }
    }

    /**
     * Play state is shown through the selected state of the play image. In bar mode the close
     * button is hidden on both start and pause.
     */
    @Override
    public void onPlayerStart() {
        if (mType == AUDIO_TYPE) {
            ivPlayBarPlay.setSelected(true);
            ivClose.setVisibility(View.GONE);
        } else if (mType == AUDIO_DETAILS_TYPE) {
            ivPlay.setSelected(true);
        }
    }

    @Override
    public void onPlayerPause() {
        if (mType == AUDIO_TYPE) {
            ivPlayBarPlay.setSelected(false);
            ivClose.setVisibility(View.GONE);
        } else if (mType == AUDIO_DETAILS_TYPE) {
            ivPlay.setSelected(false);
        }
    }

    /**
     * In details mode the maximum also becomes the total-time label; in bar mode only the progress
     * bar is rescaled.
     */
    @Override
    public void onMaxProgress(int max) {
        if (mType == AUDIO_TYPE) {
            mProgressBar.setMax(max);
        } else if (mType == AUDIO_DETAILS_TYPE) {
            seekBar.setMax(max);
            tvTotalTime.setText(formatTime(max));
        }
    }

    /**
     * Bar mode always follows the service position. Details mode skips updates during a drag and
     * throttles the label: with mLastProgress at 2000, progress 2600 leaves it unchanged, while
     * 3000 rewrites it and stores 3000. Both modes then check the trial limit.
     */
    @Override
    public void onPublish(int progress) {
        if (mType == AUDIO_TYPE) {
            mProgressBar.setProgress(progress);
        } else if (mType == AUDIO_DETAILS_TYPE) {
            if (!isDragProgress) {
                seekBar.setProgress(progress);
                if (progress - mLastProgress >= 1000) {
                    tvCurrTime.setText(formatTime(progress));
                    mLastProgress = progress;
                }
            }
        }

        tryListenSee(progress);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (mType == AUDIO_DETAILS_TYPE) {
            // Converts the buffered percentage into seek-bar units, so max 200000 at 25 percent
            // gives 50000. A 0 percent report is ignored, which leaves the previous buffered mark
            // in place.
            if (percent != 0)
                seekBar.setSecondaryProgress((seekBar.getMax() * percent) / 100);
        }
    }

    @Override
    public void onTimer(long remain) {

    }

    /**
     * Only the bar reacts. Showing it reloads the current track. Hiding waits 100 ms on a Handler
     * tied to the calling thread's looper, then starts the slide-out animation and hides the
     * parent.
     */
    @Override
    public void onVisible(boolean isVisible) {
        if (mType == AUDIO_TYPE) {
            if (isVisible) {
                parent.setVisibility(View.VISIBLE);
                onChangeImpl(playService.getPlayingMusic());
            } else {
                final Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.audio_bar_out);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        parent.startAnimation(animation);
                        parent.setVisibility(View.GONE);
                    }
                }, 100);
            }

        }
    }

    @Override
    public void onMusicListUpdate() {

    }

    @Override
    public void onTryListen(boolean isTry) {
        isTryListen = isTry;
    }

    private void onChangeImpl(MusicModel music) {
        // A null track leaves the views as they were. Both modes read duration, position and play
        // state from the service at call time. Details mode also clears the buffered mark and the
        // label throttle for the new track.
        if (music == null) {
            return;
        }
        if (mType == AUDIO_TYPE) {
            Glide.with(mActivity)
                    .load(music.getCoverPath())
                    .asBitmap()
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.default_artist)
                    .into(ivPlayBarCover);
            tvPlayBarTitle.setText(music.getTitle());
            tvPlayBarArtist.setText(music.getArtist());
            mProgressBar.setMax((int) music.getDuration());
            // The button shows the playing state while the service is either playing or still
            // preparing.
            ivPlayBarPlay.setSelected(playService.isPlaying() || playService.isPreparing());
            mProgressBar.setProgress((int) playService.getCurrentPosition());
        } else if (mType == AUDIO_DETAILS_TYPE) {
            seekBar.setMax((int) music.getDuration());
            seekBar.setProgress((int) playService.getCurrentPosition());
            seekBar.setSecondaryProgress(0);
            mLastProgress = 0;
            tvTitle.setText(music.getTitle());
            Glide.with(mActivity)
                    .load(music.getCoverPath())
                    .asBitmap()
                    .centerCrop()
                    .dontAnimate()
                    .into(ivBackground);
            tvCurrTime.setText(formatTime(playService.getCurrentPosition()));
            tvTotalTime.setText(formatTime(music.getDuration()));
            if (playService.isPlaying() || playService.isPreparing()) {
                ivPlay.setSelected(true);
            } else {
                ivPlay.setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_play_bar:
                // Routes only when a course is loaded, passing the course id as a string.
                if (playService.getCourseId() != 0) {
                    RouteManager.getInstance().toPlayDetails(mActivity, playService.getCourseId() + "");
                }
                break;
            case R.id.ivClose:
                getPlayService().setCourseId(0);
                break;
            case R.id.iv_play_bar_play:
                // A press after the trial limit has been reached only re-applies the limit and
                // does not toggle playback.
                if (!tryListenSee((int) playService.getCurrentPosition())) {
                    play();
                }
                break;
            case R.id.iv_play_bar_next:
                if (!isTryListen) {
                    next();
                }
                break;
            case R.id.ivPlay:
                if (!tryListenSee((int) playService.getCurrentPosition())) {
                    if (callback != null) {
                        // With a host callback present and no playing position in the list, the
                        // host is asked to start playback instead of the service toggling.
                        if (playService.getPlayingPosition() == -1) {//加载第一首
                            callback.onClickPlay(v);
                        } else {
                            play();
                        }
                    } else {
                        play();
                    }
                }
                break;
            case R.id.ivPre:
                // Track skipping stays disabled for the whole trial.
                if (!isTryListen) {
                    prev();
                }
                break;
            case R.id.ivNext:
                if (!isTryListen) {
                    next();
                }
                break;
            case R.id.ivBack:
                if (callback != null) {
                    callback.onClickBack(v);
                }
                break;
            case R.id.icCollection:
                // Requires a logged-in user and a callback. The icon's selected state is flipped
                // locally right after the host is told, without waiting for any result.
                if (UserManager.getInstance().isLogin()) {
                    if (callback != null) {
                        callback.onClickCollect(v);
                        v.setSelected(!v.isSelected());
                    }
                }
                break;
            case R.id.ivShare:
                if (callback != null) {
                    callback.onClickShare(v);
                }
                break;
        }
    }

    /**
     * 试听
     */
    private boolean tryListenSee(int progress) {
        // Returns true once the trial has run out. For example, in trial mode a progress of 3200
        // ends the trial in the service, pins the bar or seek bar at 3000, shows play as paused
        // and notifies the host. Details mode also moves the service position back to 3000.
        // Outside trial mode the method only returns false.
        if (isTryListen && progress >= tryListenTime) {
            playService.setTryEnd();
            if (mType == AUDIO_TYPE) {
                mProgressBar.setProgress(tryListenTime);
                ivPlayBarPlay.setSelected(false);
            } else if (mType == AUDIO_DETAILS_TYPE) {
                seekBar.setProgress(tryListenTime);
                ivPlay.setSelected(false);
                tvCurrTime.setText(formatTime(tryListenTime));
                playService.setCurrentPosition(tryListenTime);
            }
            if (callback != null) {
                callback.onTrySeeEnd();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * list数据加载
     *
     * @param bookDetailsModel
     */
    public void initMusicList(BookDetailsModel bookDetailsModel) {
        List<MusicModel> musics = new ArrayList<MusicModel>();
        MusicModel musicModel;
        // Keeps the order of the book's audio items. Each id must parse as a long, or
        // Long.parseLong throws. The item name is used as the artist, and the cover, audio path
        // and title are copied across.
        for (int i = 0; i < bookDetailsModel.getAudio().size(); i++) {
            BookModel bookModel = bookDetailsModel.getAudio().get(i);
            musicModel = new MusicModel();
            musicModel.setId(Long.parseLong(bookModel.getId()));
            musicModel.setArtist(bookModel.getName());
            musicModel.setCoverPath(bookModel.getCov());
            musicModel.setPath(bookModel.getVoi());
            musicModel.setTitle(bookModel.getTit());
            musics.add(musicModel);
        }
        playService.initMusicList(musics);
    }

    public void initMusicList(List<MusicModel> musicModels) {
        playService.initMusicList(musicModels);
    }

    /**
     * Has the same effect as initMusicList(List): the list goes straight to the service.
     */
    public void inviviewGone(List<MusicModel> musicModels) {
        playService.initMusicList(musicModels);
    }

    public void play(long id) {
        playService.play(id);
    }

    public void play(MusicModel musicModel) {
        playService.play(musicModel);
    }

    /**
     * Toggles the service between play and pause rather than always starting.
     */
    private void play() {
        playService.playPause();
    }

    private void next() {
        playService.next();
    }

    private void prev() {
        playService.prev();
    }

    /**
     * Registered only in details mode, so tvCurrTime is bound here. The label updates on every
     * change, including the programmatic setProgress calls made by service updates.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        tvCurrTime.setText(formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isDragProgress = true;
        setDragProgress(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A seek is sent only while the service is playing or paused; otherwise the thumb snaps
        // back to 0. The drag flag is cleared before the trial check, so dragging to 5000 during a
        // trial pulls the view back to 3000 and ends the trial.
        if (playService.isPlaying() || playService.isPausing()) {
            int seek = seekBar.getProgress();
            playService.seekTo(seek);
            tvCurrTime.setText(formatTime(seek));
            mLastProgress = seek;
        } else {
            seekBar.setProgress(0);
        }
        isDragProgress = false;
        setDragProgress(false);
        tryListenSee(seekBar.getProgress());
    }

    /**
     * Formats through SystemUtils with the mm:ss pattern.
     */
    private String formatTime(long time) {
        return SystemUtils.formatTime("mm:ss", time);
    }

    /**
     * Pairs with the registration done in init; without it the service keeps calling into this
     * controller and its views.
     */
    public void onDestroy() {
        playService.removeObserver(this);
    }

    public void setCourseId(long courseId) {

        // The course id is stored in the service, not in this controller.
        playService.setCourseId(courseId);
    }

    public long getCourseId() {
        return playService.getCourseId();
    }

    public void setTitle(String title) {
    }

    /**
     * This setter and the ones down to setCollect use views that are bound only in details mode;
     * in bar mode those fields stay null.
     */
    public void setSystemBarVisible(boolean systemBarVisible) {
        vSystemBar.setVisibility(systemBarVisible ? View.VISIBLE : View.GONE);
    }

    public void setBackground(String background) {
        Glide.with(mActivity)
                .load(background)
                .into(ivBackground);
    }

    public void setTitleVisible(boolean titleVisible) {
        isTitleVisible = titleVisible;
        layTitle.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
    }

    public void setCollectVisible(boolean collectVisible) {
        ivCollect.setVisibility(collectVisible ? View.VISIBLE : View.GONE);
    }

    public void setShareVisible(boolean shareVisible) {
        ivShare.setVisibility(shareVisible ? View.VISIBLE : View.GONE);
    }

    public void setCollect(boolean collect) {
        ivCollect.setSelected(collect);
    }

    /**
     * Sets the same flag that the seek-bar drag handlers toggle. While it is true, onPublish does
     * not move the seek bar.
     */
    public void setDragProgress(boolean dragProgress) {
        isDragProgress = dragProgress;
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public void setBarVisible(boolean isVisible) {
        // Shows or hides the whole parent container, not just the inflated layout.
        parent.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Host hooks for trial end, first play when no track is selected, track change, and the back,
     * collect and share buttons of the details layout.
     */
    public interface ICallback {

        void onTrySeeEnd();

        void onClickPlay(View v);

        void onChange(MusicModel musicModel);

        void onClickBack(View v);

        void onClickCollect(View v);

        void onClickShare(View v);
    }
}
