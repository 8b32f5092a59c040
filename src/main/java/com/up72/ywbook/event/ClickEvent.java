/*
 * Immutable event posted on EventBus, where the type tells subscribers how to read data; for
 * example, CHANGE_MUSIC_PLAY carries a music id as a string.
 */
package com.up72.ywbook.event;

import android.view.View;

/**
 * EventBus message between the pages, the bridge and the player: what happened, the view it
 * happened on (may be null) and its data.
 */
public class ClickEvent {

    public enum Type {
        CLICK_CHAPTER_PLAY, CHANGE_MUSIC_PLAY, START_SHARE, GET_PLAY_INFO, SCAN_CODE_SUCCESS, QUIT_LOGIN, VERSION_UPDATE
    }

    public final Type type;
    public final View view;
    public final Object data;

    public ClickEvent(Type type, View view, Object data) {
        this.type = type;
        this.view = view;
        this.data = data;
    }
}
