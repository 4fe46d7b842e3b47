/*
 * Forwards the same lock-screen play and stop broadcasts to PodcastService, but only while the
 * application object reports a selected podcast. That podcast is read back from the application
 * object and passed to both analytics events logged for each action. Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.khak981.BROADCAST_PLAYER_STOP")) {
            // With no selected podcast, a stop broadcast does nothing at all: no service command
            // and no analytics, because both events need the podcast.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, serviceIntent);
                // Each action logs two events: a general podcast event with a null third argument,
                // and a player event carrying the AUDIO_PAUSE type and the lock screen source.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.khak981.BROADCAST_PLAYER_PLAY")) {
            // The play branch mirrors stop, using the AUDIO_PLAYBACK type and the same
            // null-podcast guard.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
