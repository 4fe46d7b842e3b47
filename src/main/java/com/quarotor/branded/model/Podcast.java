/*
 * Realm model of one podcast episode, which the player, analytics and the car browser read through
 * its getters.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A stored podcast episode; its podcastURL is the audio that PodcastService plays and playlistId
 * the PodcastPlaylist it belongs to.
 */
public class Podcast extends RealmObject implements GenericPodcast {

    /**
     * The episode's media id in the car browser.
     */
    private String podcastId;
    /**
     * Queried by its field name "playlistId" against a PodcastPlaylist id, so renaming it breaks
     * those string queries.
     */
    private String playlistId;
    private String title;
    private String show;
    private Date date;
    private String imageURL;
    /**
     * The key of the episode's saved progress and the media id of the loaded player item; it is
     * also queried by the name "podcastURL".
     */
    private String podcastURL;

    public Podcast(String podcastId, String playlistId, String title, String show, Date date, String imageURL, String podcastURL) {
        this.podcastId = podcastId;
        this.playlistId = playlistId;
        this.title = title;
        this.show = show;
        this.date = date;
        this.imageURL = imageURL;
        this.podcastURL = podcastURL;
    }

    public String getPodcastId() {
        return podcastId;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getShow() {
        return show;
    }

    public String getPodcastURL() {
        return podcastURL;
    }
}
