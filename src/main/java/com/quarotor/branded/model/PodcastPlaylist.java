package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored podcast playlist; its podcasts carry its id as their playlistId.
 */
public class PodcastPlaylist extends RealmObject {

    /**
     * The playlist's media id in the car browser, and the playlistId of its podcasts.
     */
    private String id;
    private String title;

    public PodcastPlaylist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
