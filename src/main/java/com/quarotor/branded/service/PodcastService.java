/*
 * Plays the podcast whose URL is selected in BrandedApplication, through one ExoPlayer that
 * onCreate builds and publishes to the app. Each start command plays, pauses or jumps 30 seconds,
 * then reposts the foreground notification. Progress is kept per URL as a fraction from 0 to 1 in
 * preferences. A newly loaded item's saved fraction waits in pendingProgress until the player is
 * ready and knows the duration. While playing, the main-thread handler broadcasts progress each
 * second, and every state change is broadcast too.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service that plays the selected podcast with ExoPlayer. It resumes each podcast from
 * its saved progress and reports the player's state and progress as broadcasts.
 */
public class PodcastService extends Service {

    private static final long JUMP_MILLISECONDS = 30000;
    private static final String NOTIFICATION_CHANNEL = "player";

    /**
     * ExoPlayer is used on the main thread it was built on, so the updater is posted to the main
     * looper as well.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    // progress to seek to once a newly loaded podcast knows its duration, or -1
    private double pendingProgress = -1;

    // sends the progress, and again each second while playing
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            sendProgress();
            // The chain stops by itself when playback stops, and onIsPlayingChanged starts it
            // again.
            if (player.isPlaying()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Ready with a pending value means play() loaded a new item before its duration was
            // known; clearing the value keeps later ready states, after buffering or seeking, from
            // seeking back.
            if (state == Player.STATE_READY && pendingProgress >= 0) {
                seekToProgress(pendingProgress);
                pendingProgress = -1;
            } else if (state == Player.STATE_ENDED) {
                // At the end, the flag is cleared and the notification is redrawn with its Play
                // action.
                BrandedApplication.getContext().setPodcastPlaying(false);
                showNotification();
            }
            sendBroadcast(new Intent("com.quarotor.khak981.BROADCAST_PLAYER_STATE").putExtra("state", state));
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Removing first keeps at most one updater chain running; because this runs on every
            // change, a final progress is also sent when playback pauses.
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        player.addListener(playerListener);
        BrandedApplication.getContext().setmPlayer(player);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.quarotor.khak981.ACTION_PLAYER_PLAY".equals(action) || "com.quarotor.khak981.ACTION_PLAYER_PLAY_REMOTE".equals(action)) {
            play();
        } else if ("com.quarotor.khak981.ACTION_PLAYER_STOP".equals(action)) {
            // Pause keeps the item loaded, and the saved fraction lets the next play of the same
            // URL resume here.
            player.pause();
            saveProgress();
            BrandedApplication.getContext().setPodcastPlaying(false);
        } else if ("com.quarotor.khak981.ACTION_PLAYER_BACKWARD".equals(action)) {
            jump(-JUMP_MILLISECONDS);
        } else if ("com.quarotor.khak981.ACTION_PLAYER_FORWARD".equals(action)) {
            jump(JUMP_MILLISECONDS);
        }
        // Runs after every command, unknown actions included, so the notification matches the new
        // playing flag.
        showNotification();
        return START_NOT_STICKY;
    }

    // loads the selected podcast unless the player holds it, and plays it from its saved progress
    private void play() {
        BrandedApplication app = BrandedApplication.getContext();
        String url = app.getSelectedPodcastURL();
        MediaItem current = player.getCurrentMediaItem();
        if (current == null || !current.mediaId.equals(url)) {
            player.setMediaItem(new MediaItem.Builder().setMediaId(url).setUri(url).build());
        } else if (app.isPodcastPlaying()) {
            return;
        }
        player.prepare();
        // A new item's duration is C.TIME_UNSET until it has loaded, so the seek waits for the
        // listener; a saved 0.5 on a 60-minute episode then becomes 1800000 ms.
        if (player.getDuration() == C.TIME_UNSET) {
            pendingProgress = getPodcastProgress(url);
        } else {
            seekToProgress(getPodcastProgress(url));
        }
        player.play();
        app.setPodcastPlaying(true);
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
    }

    // moves within the podcast and keeps the new position as its progress
    private void jump(long milliseconds) {
        // Always clamped at 0, and at the duration when it is known: at 10 s, back 30 gives 0; at
        // 3590 s of 3600, forward 30 gives 3600 s.
        long position = Math.max(0, player.getCurrentPosition() + milliseconds);
        if (player.getDuration() != C.TIME_UNSET) {
            position = Math.min(position, player.getDuration());
        }
        player.seekTo(position);
        // Saved and broadcast here because the one-second updater does not run while paused.
        saveProgress();
        sendProgress();
    }

    private void seekToProgress(double progress) {
        // Callers ensure the duration is known; for example, 0.42 of 3600000 ms seeks to 1512000
        // ms.
        player.seekTo(Math.round(progress * player.getDuration()));
        sendProgress();
    }

    private void saveProgress() {
        // With no duration yet, nothing is written, so the earlier saved fraction stays.
        if (player.getDuration() != C.TIME_UNSET) {
            savePodcastProgress((double) player.getCurrentPosition() / player.getDuration());
        }
    }

    private void sendProgress() {
        // The extras are doubles: the fraction, the duration and the position, the last two in
        // milliseconds.
        if (player.getDuration() != C.TIME_UNSET) {
            double duration = player.getDuration();
            double time = player.getCurrentPosition();
            sendBroadcast(new Intent("com.quarotor.khak981.BROADCAST_PLAYER_PROGRESS")
                    .putExtra("progress", time / duration).putExtra("duration", duration).putExtra("time", time));
        }
    }

    private void showNotification() {
        BrandedApplication app = BrandedApplication.getContext();
        Podcast podcast = app.getSelectedPodcast();
        // Id 1 keeps this notification apart from StreamService's id 2; when no stored podcast
        // matches, the app name is the title.
        startForeground(1, buildNotification(this, podcast != null ? podcast.getTitle() : getString(R.string.app_name),
                app.isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class));
    }

    /**
     * The player notification; its one action broadcasts BROADCAST_PLAYER_STOP while playing, or
     * BROADCAST_PLAYER_PLAY while paused, to the given receiver.
     */
    static Notification buildNotification(Context context, String title, boolean playing, Class<?> receiver) {
        // Android O and later need a channel; creating an existing channel again with the same
        // values does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, "Player", NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, receiver);
        intent.setAction(playing ? "com.quarotor.khak981.BROADCAST_PLAYER_STOP" : "com.quarotor.khak981.BROADCAST_PLAYER_PLAY");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = playing ? R.drawable.podcast_pause : R.drawable.podcast_play;
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .addAction(icon, playing ? "Pause" : "Play", pendingIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The updater is removed before release so it never reads a released player, and the app's
        // reference to the player is cleared.
        handler.removeCallbacks(progressUpdater);
        player.release();
        BrandedApplication.getContext().setmPlayer(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // the saved progress of a podcast, 0..1
    public static double getPodcastProgress(String url) {
        // Keyed by URL, so a podcast that was never saved starts at 0; the value is stored as a
        // float, which limits its precision.
        return preferences().getFloat(url, 0);
    }

    // saves the progress of the selected podcast
    public static void savePodcastProgress(double ratio) {
        // The key is the selected URL, not the loaded item, so a URL must be selected before
        // saving.
        preferences().edit().putFloat(BrandedApplication.getContext().getSelectedPodcastURL(), (float) ratio).apply();
    }

    private static SharedPreferences preferences() {
        return BrandedApplication.getContext().getSharedPreferences("podcastProgress", Context.MODE_PRIVATE);
    }

    public static String getPodcastFormattedDate(Date date) {
        // Locale.US gives English month names on any device; a new formatter on each call means no
        // SimpleDateFormat is shared, since it is not thread-safe.
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date);
    }

    // the playlists as browsable car items
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Items follow the order of the given results; the caller's Realm is closed after the
        // loop, before the result is sent.
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(playlist.getId()).setTitle(playlist.getTitle()).build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    // a playlist's podcasts as playable car items
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // A playlist item's media id comes back here as parentMediaId; podcast items use podcastId
        // as their media id, not the URL.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentMediaId).findAll()) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(podcast.getPodcastId()).setTitle(podcast.getTitle()).setSubtitle(podcast.getShow()).build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
