/*
 * Media browser service that builds a browse tree for car clients and relays their transport
 * controls to StreamService or PodcastService as intent actions. onCreate sets up a media session
 * stored on the application object, so an existing session is reused, and publishes its token to
 * clients. onLoadChildren branches on Utility.isRadiopup() between a station tree built by
 * StationManager and a tree of a live entry plus podcast playlists. Play, pause and media-key
 * callbacks pick the target service from the application's current player type and playing flags.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Ids of the fixed browse nodes. onLoadChildren compares the requested parent id against them,
     * and an id that matches none is passed on to a helper together with that id.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    /**
     * Public, unlike the other node ids, so it can be referenced from other classes.
     */
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";

    /**
     * Custom action names matched in onCustomAction. Each one maps to a backward or forward action
     * intent for PodcastService.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * mSession may be the instance already stored on the application object, so it can be shared
     * beyond this service. mController is a controller bound to the same session token.
     */
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;
    protected MediaControllerCompat mController;

    @Override
    public void onCreate() {
        super.onCreate();

        // The session must be ready before any browse or transport call, because setSessionToken
        // inside it is what lets clients connect.
        setupMediaSession();
    }

    /**
     * Each transport callback first sends a command to a playback service. It then logs an
     * analytics event, but only while Utility.isCarUiMode reports car mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            // Stop is handled exactly like pause, including the "pause" analytics label.
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The query is not used; a search request just resumes whichever player is current.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Both jump actions always target PodcastService, whatever the current player is, and
            // any other custom action is ignored.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent serviceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_BACKWARD");
                // A failed start is caught and printed, so the exception does not propagate out of
                // the session callback.
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent serviceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mSession == null) {
                return false;
            }

            String intentAction = mediaButtonEvent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return false;
            }

            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                return false;
            }

            int action = event.getAction();

            // Only ACTION_DOWN is acted on, so the key-up of the same press does not toggle
            // playback a second time.
            if (action != KeyEvent.ACTION_DOWN) {
                return false;
            }

            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // The toggle looks at the playing flag of the current player.
                if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS ? BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {
                    // For example, with PODCASTS current and a podcast playing, the press stops
                    // the podcast; with LISTENLIVE current and the stream not playing, it resumes
                    // the stream. Either way the event is logged with the lock screen label.
                    stopAndroidAuto();
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                } else {
                    resumeAndroidAuto();
                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                // The pause and stop keys share the stop path, and the play key shares the resume
                // path. Unlike the toggle, these three log no analytics.
                stopAndroidAuto();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                stopAndroidAuto();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                resumeAndroidAuto();
                return true;
            }

            return false;
        }
    };

    /**
     * Creates or reuses the session, sets its flags and marks it active, hands its token to the
     * browser service, and only then attaches the callback.
     */
    private void setupMediaSession() {
        // Start a media session
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName (), MediaButtonIntentReceiver.class.getName());
        PendingIntent mediaPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPendingIntent = PendingIntent.getBroadcast(this,
                    0, new Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            mediaPendingIntent = PendingIntent.getBroadcast(this,
                    0, new Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The first service instance creates the session and stores it on the application object;
        // later instances reuse it, so there is one session rather than one per creation.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // These flags make the session take both media buttons and transport controls, which reach
        // mMediaSessionCallback once it is set below.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        // Set the session's token for refs sake
        mSessionToken = mSession.getSessionToken();
        // MediaBrowserServiceCompat accepts the token only once per service instance; clients
        // cannot connect until it is set.
        setSessionToken(mSessionToken);
        // Setup the callbacks
        mSession.setCallback(mMediaSessionCallback);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root with no extras, so browsing always starts at
        // ROOT_MEDIA_ID.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // This Realm instance is closed here on the root, markets and genres branches. The other
        // branches pass it to helpers.
        Realm realm = Realm.getDefaultInstance();

        // When isRadiopup() is true, the root offers A-Z, Genres and Favorites nodes, all
        // browsable. Otherwise it offers a playable live entry and, when playlists exist, a
        // browsable podcasts node.
        if (Utility.isRadiopup()) {
            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(MARKETS_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                builder.setTitle("Browse A-Z");
                mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder genreBuilder = new MediaDescriptionCompat.Builder();
                genreBuilder.setMediaId(GENRES_MEDIA_ID);
                genreBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genreBuilder.setTitle("Genres");
                mediaItems.add(new MediaBrowserCompat.MediaItem(genreBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder favoritesBuilder = new MediaDescriptionCompat.Builder();
                favoritesBuilder.setMediaId(FAVORITES_MEDIA_ID);
                favoritesBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                favoritesBuilder.setTitle("Favorites");
                mediaItems.add(new MediaBrowserCompat.MediaItem(favoritesBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                // The root list uses only resources, no database rows, so the Realm is closed
                // before the result is sent.
                realm.close();
                result.sendResult(mediaItems);
            } else if (parentMediaId.equals(MARKETS_MEDIA_ID)) {
                // The markets and genres helpers receive no Realm, so it is closed before they are
                // called.
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            } else if (parentMediaId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            } else if (parentMediaId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and every unmatched id go to the same station helper, with the open
                // Realm and the parent id.
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            }
        } else {
            // Playlists are queried before branching because both the root check and the podcasts
            // node use them, sorted by title in ascending order.
            RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                builder.setTitle("Listen Live");
                // The live entry is FLAG_PLAYABLE, so selecting it arrives as onPlayFromMediaId
                // with LISTEN_LIVE_MEDIA_ID, not as a browse request.
                mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                // With zero playlists the podcasts node is omitted, leaving a root that holds only
                // the live entry.
                if (playlists.size() > 0) {
                    MediaDescriptionCompat.Builder podcastBuilder = new MediaDescriptionCompat.Builder();
                    podcastBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    podcastBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    podcastBuilder.setTitle("Podcasts");
                    mediaItems.add(new MediaBrowserCompat.MediaItem(podcastBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                realm.close();
                result.sendResult(mediaItems);
            } else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
            } else {
                // Any other parent id is handed to the podcast item helper along with the id
                // itself.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, this);
            }
        }
    }

    /**
     * Turns a media id chosen in the browse tree into a service command. In the isRadiopup() tree
     * the id is stored through StationManager.saveStreamUrl before StreamService is told to play.
     * Otherwise LISTEN_LIVE_MEDIA_ID starts the stream, and any other id is looked up as a
     * podcastId.
     */
    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
                System.out.println("SHOULD PLAY LISTEN LIVE");
                Intent serviceIntent = new Intent(this, StreamService.class);
                serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_PLAY");
                try {
                    ContextCompat.startForegroundService(this, serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // This Realm is opened and closed within the method, independent of the instance
                // used in onLoadChildren.
                Realm realm = Realm.getDefaultInstance();
                Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
                if (podcast != null) {
                    // The podcast is handed over by its URL through the application object.
                    // PodcastService is started only if getSelectedPodcast is non-null afterwards;
                    // an unknown id starts nothing.
                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        System.out.println("SHOULD PLAY PODCAST");
                        Intent serviceIntent = new Intent(this, PodcastService.class);
                        // A podcast chosen here uses ACTION_PLAYER_PLAY_REMOTE, while resume sends
                        // ACTION_PLAYER_PLAY.
                        serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_PLAY_REMOTE");
                        try {
                            ContextCompat.startForegroundService(this, serviceIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                realm.close();
            }
        }
    }

    private void resumeAndroidAuto() {
        // Play goes to PodcastService only when the current player is PODCASTS. Any other player
        // type, including none, falls through to StreamService.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player is also playing, so pausing an idle player
        // starts no service. A player type other than PODCASTS or LISTENLIVE sends nothing.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.khak981.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receiver named as the session's media-button component. It reads the key event, prints its
     * action and aborts the ordered broadcast, so lower-priority receivers do not get it.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Holds the last key event received; it is overwritten on each broadcast.
         */
        private KeyEvent event;

        public MediaButtonIntentReceiver() {
        }

        @Override
        public void onReceive (Context context, Intent intent) {

            String intentAction = intent.getAction();

            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            this.event = intent.getParcelableExtra (Intent.EXTRA_KEY_EVENT);

            // A media-button intent without a key event returns here without aborting, so it still
            // reaches other receivers.
            if (this.event == null) {
                return;
            }

            try {
                int action = this.event.getAction();
                System.out.println(action);
            }
            catch (Exception ignored) {
            }

            abortBroadcast();
        }
    }

    /**
     * Publishes a minimal playback state to the session. Playing offers only pause; otherwise the
     * state is stopped and offers only play. Position is always 0 and speed 1.0.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        // Update the session's playback state
        PlaybackStateCompat state;
        if (isPlaying) {
            // indicate that the state is "Playing"
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f)
                    .build();
        } else {
            // indicate that the state is "Stopped"
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1.0f)
                    .build();
        }
        // Relies on mSession already being set by setupMediaSession in onCreate.
        mSession.setPlaybackState(state);
    }
}
