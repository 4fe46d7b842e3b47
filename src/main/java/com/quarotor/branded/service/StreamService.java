/*
 * Plays the live stream in its own ExoPlayer and mirrors its state in BrandedApplication's playing
 * flag and current player type.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Foreground service that plays the live stream: the URL saved by StationManager, else the
 * brand's stream_url.
 */
public class StreamService extends Service {

    protected ExoPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        String action = intent.getAction();
        if ("com.quarotor.khak981.ACTION_PLAYER_PLAY".equals(action)) {
            String url = StationManager.getStreamUrl();
            // Every play reloads and prepares the item, even when it is already playing.
            player.setMediaItem(MediaItem.fromUri(url != null ? url : getString(R.string.stream_url)));
            player.prepare();
            player.play();
            app.setPlaying(true);
            app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        } else if ("com.quarotor.khak981.ACTION_PLAYER_STOP".equals(action)) {
            // stop ends playback, so the next play starts the stream afresh.
            player.stop();
            app.setPlaying(false);
        }
        // Id 2 keeps this notification apart from the podcast one; it is reposted after every
        // command with the flag just set.
        startForeground(2, PodcastService.buildNotification(this, getString(R.string.app_name), app.isPlaying(),
                NotificationPlayerBroadcastReceiver.class));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.release();
        // Clears the flag so the rest of the app does not treat the stream as playing once the
        // service is gone.
        BrandedApplication.getContext().setPlaying(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
