/*
 * Listener contract that PlayService calls to report track changes, play state, progress,
 * buffering, course visibility, playlist changes and the try-listen flag to every registered
 * observer.
 */
package com.up72.ywbook.service;

import com.up72.ywbook.model.MusicModel;

/**
 * What PlayService tells its observers. Times and progress are in milliseconds.
 */
public interface MusicObserver {

    /** a new track is loaded */
    void onChange(MusicModel music);

    void onPlayerStart();

    void onPlayerPause();

    /** the track's duration, once prepared */
    void onMaxProgress(int max);

    /** the position while playing */
    void onPublish(int progress);

    /**
     * percent is MediaPlayer's buffered share of the stream, from 0 to 100.
     */
    void onBufferingUpdate(int percent);

    void onTimer(long remain);

    /** the course id turned to (false) or from (true) 0 */
    void onVisible(boolean isVisible);

    void onMusicListUpdate();

    /** true while only a try-listen is allowed */
    void onTryListen(boolean isTry);
}
