/*
 * Mutable track record that PlayService keeps in its playlist, finds by id and plays from path.
 */
package com.up72.ywbook.model;

/**
 * One track of PlayService's playlist; duration in ms, known once the track is prepared.
 */
public class MusicModel {
    /**
     * PlayService.indexOf compares ids by value, so when two tracks share an id the first in the
     * list wins.
     */
    private long id;
    private String title;
    private String artist;
    private String coverPath;
    private String path;
    /**
     * Stays 0 until PlayService.onPrepared writes the prepared length, for example 183000 for a
     * track of 3:03.
     */
    private long duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
