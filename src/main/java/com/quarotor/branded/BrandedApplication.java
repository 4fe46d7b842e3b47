/*
 * Holds process-wide player state in the one Application instance, which every other class reaches
 * through the static getContext(). onCreate publishes that instance and initialises Realm and the
 * image loader, so any Realm or ImageLoader use must come after it. The services write the flags,
 * the player and the current player type, and the screen and receivers read them. The selected
 * podcast URL links the stored Podcast, the ExoPlayer item and its saved progress.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * App-wide state shared by the player screen, the receivers and the services: the playing flags,
 * the selected podcast, the podcast player, the media session and which player is current.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Null until onCreate runs, then set once per process.
     */
    private static BrandedApplication context;

    private boolean playing;
    private boolean podcastPlaying;
    private String selectedPodcastURL;
    /**
     * Set by PodcastService when it creates its player, and set back to null when that service is
     * destroyed.
     */
    private ExoPlayer mPlayer;
    private MediaSessionCompat mSession;
    /**
     * Null until a service first plays, then whichever player started last.
     */
    private PlayerType currentPlayer;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    // live stream playing
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public String getSelectedPodcastURL() {
        return selectedPodcastURL;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    // the stored podcast with the selected URL, or null
    public Podcast getSelectedPodcast() {
        // Opens a Realm of the default configuration on each call; findFirst gives null when no
        // stored podcast has this URL.
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }

    public ExoPlayer getmPlayer() {
        return mPlayer;
    }

    public void setmPlayer(ExoPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }
}
