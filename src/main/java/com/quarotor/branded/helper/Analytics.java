/*
 * Builds a parameter Bundle for each player action and sends it through one FirebaseAnalytics
 * instance, which a lazily created singleton holds.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

/**
 * Logs the app's player events to Firebase Analytics, one event each with its parameters.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls create one instance; later calls ignore their
     * context and reuse the first one's application context.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String source, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        params.putString("source", source);
        // Logged under the fixed name "podcast", with the action and source next to the podcast's
        // title and show.
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // The event name is the enum constant in lower case, so AUDIO_PAUSE is logged as
        // audio_pause.
        firebaseAnalytics.logEvent(event.name().toLowerCase(), params);
    }

    /**
     * The podcast must not be null; a null title or show is stored as a null parameter.
     */
    private static Bundle podcastParams(GenericPodcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_title", podcast.getTitle());
        params.putString("podcast_show", podcast.getShow());
        return params;
    }
}
