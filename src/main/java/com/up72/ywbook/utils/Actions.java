package com.up72.ywbook.utils;

/**
 * 常用Action
 */
public interface Actions {

    /** 音量改变action */
    String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /** 播放暂停action */
    String ACTION_MEDIA_PLAY_PAUSE = "me.wcy.music.ACTION_MEDIA_PLAY_PAUSE";
    /** 上一首action */
    String ACTION_MEDIA_PREVIOUS = "me.wcy.music.ACTION_MEDIA_PREVIOUS";
    /** 下一首action */
    String ACTION_MEDIA_NEXT = "me.wcy.music.ACTION_MEDIA_NEXT";
  }
