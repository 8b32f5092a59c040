/*
 * Bound and started service that owns one MediaPlayer and a MusicModel playlist. A play request
 * resolves an id to a list position, resets the player and prepares it asynchronously. onPrepared
 * then starts playback, and a main-thread Handler republishes the position every TIME_UPDATE ms
 * until playback stops. The private state field, not MediaPlayer, decides which calls take effect,
 * so stale player callbacks are ignored. Observers hear every change; the course id drives
 * visibility, UserManager's login drives the try-listen flag, and an EventBus log-out refreshes
 * that flag.
 */
package com.up72.ywbook.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.up72.ywbook.event.ClickEvent;
import com.up72.ywbook.manager.UserManager;
import com.up72.ywbook.model.MusicModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the course's playlist with MediaPlayer and tells its observers. Course id 0 means that no
 * course is loaded; playing position -1 that no track is.
 */
public class PlayService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * play moves to PREPARING, onPrepared to PLAYING and pause to PAUSE; a failed load, or a
     * playing track dropped from a new list, goes back to IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSE = 3;
    /** how often the position is published while playing, in ms */
    private static final long TIME_UPDATE = 300L;

    /**
     * Observers are called in the order they registered, and registerObserver keeps duplicates
     * out.
     */
    private final List<MusicObserver> observers = new ArrayList<>();
    private final List<MusicModel> musicList = new ArrayList<>();
    /**
     * Uses the main looper, so publishRunnable and its observer calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private MusicModel playingMusic;
    /**
     * Index into musicList; after any play call it lies within 0 to size-1.
     */
    private int playingPosition = -1;
    private int state = STATE_IDLE;
    private long courseId;

    private final Runnable publishRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                // Iterates over a copy so an observer can add or remove itself inside onPublish
                // without breaking the loop.
                for (MusicObserver observer : new ArrayList<>(observers)) {
                    observer.onPublish(mediaPlayer.getCurrentPosition());
                }
                // Reposts itself only while playing, so the chain ends on its own once the state
                // changes.
                handler.postDelayed(this, TIME_UPDATE);
            }
        }
    };

    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One player serves the service's whole life; each track reuses it through reset.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        // Registered so that onClickEvent hears QUIT_LOGIN.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlayBinder();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Stops the position chain before release so it never queries a released player.
        handler.removeCallbacks(publishRunnable);
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * A new observer is told at once whether only a try-listen is allowed, and all are told again
     * whenever playback starts.
     */
    public void registerObserver(MusicObserver observer) {
        // Registering again keeps a single entry, but the observer is still sent the try-listen
        // flag below.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        observer.onTryListen(isTryListen());
    }

    public void removeObserver(MusicObserver observer) {
        observers.remove(observer);
    }

    public void removeAllObserver() {
        observers.clear();
    }

    /**
     * The playing track keeps playing when the new list holds it; otherwise it stops and nothing
     * is loaded, so play starts the new list's first track.
     */
    public void initMusicList(List<MusicModel> musics) {
        musicList.clear();
        musicList.addAll(musics);
        // Example: track id 7 plays at index 2; if the new list has id 7 at index 0,
        // playingPosition becomes 0 and playback continues untouched.
        playingPosition = playingMusic == null ? -1 : indexOf(playingMusic.getId());
        if (playingPosition == -1 && playingMusic != null) {
            handler.removeCallbacks(publishRunnable);
            // Reset drops the old source, and the IDLE state makes any pending onPrepared or
            // onCompletion for that source be ignored.
            mediaPlayer.reset();
            state = STATE_IDLE;
            playingMusic = null;
            for (MusicObserver observer : observers) {
                // Observers see the stop as a pause.
                observer.onPlayerPause();
            }
        }
        for (MusicObserver observer : observers) {
            observer.onMusicListUpdate();
        }
    }

    public void play(long id) {
        int position = indexOf(id);
        // An unknown id changes nothing and notifies no one.
        if (position != -1) {
            play(position);
        }
    }

    /** the position of the track with this id in the list, or -1 */
    private int indexOf(long id) {
        for (int i = 0; i < musicList.size(); i++) {
            if (musicList.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void play(MusicModel music) {
        // Matches by id, so a MusicModel whose id is not in the list is ignored.
        play(music.getId());
    }

    /**
     * Loads the track at position (wrapping around the list) and starts it once prepared.
     */
    private void play(int position) {
        if (musicList.isEmpty()) {
            return;
        }
        // Wraps both ways: with 5 tracks, next from index 4 gives (5+5)%5 = 0 and prev from 0
        // gives (-1+5)%5 = 4.
        playingPosition = (position + musicList.size()) % musicList.size();
        playingMusic = musicList.get(playingPosition);
        // Stops publishing for the old track before the player is reset.
        handler.removeCallbacks(publishRunnable);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(playingMusic.getPath());
            // Returns at once; playback continues in onPrepared once the source is ready.
            mediaPlayer.prepareAsync();
            state = STATE_PREPARING;
        } catch (IOException | RuntimeException e) {
            // After a failure the state drops to IDLE, so a later playPause retries the same
            // position; observers still hear onChange below.
            Log.e("PlayService", "cannot play " + playingMusic.getPath(), e);
            state = STATE_IDLE;
        }
        for (MusicObserver observer : observers) {
            observer.onChange(playingMusic);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a prepare requested by play counts; if a new list reset the player in the meantime,
        // the state is IDLE and this callback is ignored.
        if (state == STATE_PREPARING) {
            // Stores the duration in ms in the shared MusicModel so later readers see it.
            playingMusic.setDuration(mp.getDuration());
            start();
            for (MusicObserver observer : observers) {
                observer.onMaxProgress(mp.getDuration());
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances only when a playing track ends; completion reported in any other state does not
        // move on, and the last track wraps to the first.
        if (state == STATE_PLAYING) {
            next();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        for (MusicObserver observer : observers) {
            observer.onBufferingUpdate(percent);
        }
    }

    /**
     * Pauses a playing track and resumes a paused one; with nothing loaded it starts the current
     * track, or the first.
     */
    public void playPause() {
        // A preparing player is left alone, so a tap during preparation does nothing.
        if (isPlaying()) {
            pause();
        } else if (isPausing()) {
            start();
        } else if (!isPreparing()) {
            // playingPosition is -1 when nothing has ever loaded, so max picks index 0.
            play(Math.max(playingPosition, 0));
        }
    }

    private void start() {
        mediaPlayer.start();
        state = STATE_PLAYING;
        // Both callers, onPrepared after play and resume after pause, have already removed
        // publishRunnable, so at most one chain runs.
        handler.post(publishRunnable);
        for (MusicObserver observer : observers) {
            // Every start sends the try-listen flag again, so a login since the last start reaches
            // the players.
            observer.onTryListen(isTryListen());
            observer.onPlayerStart();
        }
    }

    private void pause() {
        // Makes pause do nothing on an idle or preparing player, which setTryEnd relies on.
        if (!isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        state = STATE_PAUSE;
        handler.removeCallbacks(publishRunnable);
        for (MusicObserver observer : observers) {
            observer.onPlayerPause();
        }
    }

    public void next() {
        // With nothing loaded, playingPosition is -1, so next plays index 0.
        play(playingPosition + 1);
    }

    public void prev() {
        // From index 0 this wraps to the last track.
        play(playingPosition - 1);
    }

    public void seekTo(int msec) {
        // Only a loaded player can seek; requests made while idle or preparing are dropped.
        if (isPlaying() || isPausing()) {
            mediaPlayer.seekTo(msec);
        }
    }

    public void setCurrentPosition(int msec) {
        seekTo(msec);
    }

    /**
     * The try-listen is over: playback stops where it is.
     */
    public void setTryEnd() {
        pause();
    }

    public long getCurrentPosition() {
        // Reports 0 unless a track is playing or paused.
        return isPlaying() || isPausing() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isPreparing() {
        return state == STATE_PREPARING;
    }

    public boolean isPausing() {
        return state == STATE_PAUSE;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public MusicModel getPlayingMusic() {
        return playingMusic;
    }

    public long getCourseId() {
        return courseId;
    }

    /**
     * Observers are told when the course turns to or from 0.
     */
    public void setCourseId(long courseId) {
        // Example: 0 → 5 sends onVisible(true), 5 → 8 sends nothing, and 8 → 0 sends
        // onVisible(false).
        boolean wasVisible = this.courseId != 0;
        this.courseId = courseId;
        if (wasVisible != (courseId != 0)) {
            for (MusicObserver observer : observers) {
                observer.onVisible(courseId != 0);
            }
        }
    }

    public boolean isCanPlay() {
        // True only with a course set and at least one track in the list.
        return courseId != 0 && !musicList.isEmpty();
    }

    /**
     * After a log-out the players learn that the try-listen is back in force.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickEvent(ClickEvent event) {
        // isTryListen reads UserManager at delivery time, so observers get the flag as it stands
        // when the event arrives.
        if (event.type == ClickEvent.Type.QUIT_LOGIN) {
            for (MusicObserver observer : observers) {
                observer.onTryListen(isTryListen());
            }
        }
    }

    /**
     * Only a logged-in user hears whole tracks.
     */
    private boolean isTryListen() {
        return !UserManager.getInstance().isLogin();
    }
}
