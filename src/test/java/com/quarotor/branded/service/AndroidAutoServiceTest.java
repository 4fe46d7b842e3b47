/*
 * Robolectric tests of AndroidAutoService in two roles: the browse tree a car host reads through
 * onLoadChildren, and the session callback that turns host commands into starts of PodcastService
 * or StreamService. Data is put in the in-memory Realm before loading, and radiopupBuild switches
 * the app to the station catalogue. Commands are checked through started(), which pops the next
 * recorded start, so each check sees only the start one command caused.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.LoadedChildren;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Fixtures;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();

    private LoadedChildren load(String parentMediaId) {
        LoadedChildren children = new LoadedChildren();
        service.onLoadChildren(parentMediaId, children);
        return children;
    }

    private static void store(io.realm.RealmObject... objects) {
        Realm.getDefaultInstance().executeTransaction(realm -> Arrays.stream(objects).forEach(realm::copyToRealm));
    }

    private static void radiopupBuild() {
        // Sets the "radiopup" metadata flag on the installed package info, which the browse tests
        // show turns the root into markets, genres and favorites.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.quarotor.branded")
                .applicationInfo.metaData.putBoolean("radiopup", true);
    }

    // the callback set on the shared session, which a car host's commands reach
    private MediaSessionCompat.Callback session() {
        // Reflection reaches into the session's implementation so the test can call the callback
        // directly, as a host's command would arrive.
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service.mSession, "mImpl"), "getCallback");
    }

    private void pressPlayPause() {
        session().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    }

    // what the last request to the session started: "Service ACTION", or null
    private String started() {
        // Idling first lets starts posted to the main looper be recorded; getNextStartedService
        // removes what it returns, so each call consumes one start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // For example .service.PodcastService with com.quarotor.khak981.ACTION_PLAYER_STOP becomes
        // "PodcastService ACTION_PLAYER_STOP".
        return intent == null ? null : intent.getComponent().getShortClassName().replace(".service.", "") + " "
                + intent.getAction().replace("com.quarotor.khak981.", "");
    }

    @Test
    public void browsesListenLivePlaylistsAndPodcasts() {
        assertEquals(List.of("Listen Live"), load("rootMediaId").titles);
        store(new PodcastPlaylist("weekend", "Weekend"), new PodcastPlaylist("morning", "Morning"));
        Fixtures.storePodcast("7", "morning", "https://example.org/7.mp3");

        LoadedChildren root = load("rootMediaId");
        assertEquals(List.of("Listen Live", "Podcasts"), root.titles);
        assertTrue(root.items.get(0).isPlayable() && root.items.get(1).isBrowsable());
        LoadedChildren playlists = load("podcastsMediaId");
        // Playlists come back by title, Morning before Weekend, though stored in the other order.
        assertEquals(List.of("Morning", "Weekend"), playlists.titles);
        // A playlist item's media ID is itself a parent ID that lists that playlist's podcasts,
        // whose media IDs are the podcast IDs.
        LoadedChildren podcasts = load(playlists.items.get(0).getMediaId());
        assertEquals(List.of("Episode 7"), podcasts.titles);
        assertEquals("7", podcasts.items.get(0).getMediaId());
    }

    @Test
    public void radiopupBuildBrowsesMarketsGenresFavoritesAndStations() {
        radiopupBuild();
        store(new Station("KCCC", "Austin", "Jazz", "https://c", false), new Station("KBBB", "Boston", "Jazz", "https://b", false),
                new Station("KAAA", "Austin", "Rock", "https://a", true));

        assertEquals(List.of("Browse A-Z", "Genres", "Favorites"), load("rootMediaId").titles);
        // Markets and genres are listed once each and sorted, though Austin and Jazz each appear
        // on two stations.
        assertEquals(List.of("Austin", "Boston"), load("marketsMediaId").titles);
        assertEquals(List.of("Jazz", "Rock"), load("genresMediaId").titles);
        LoadedChildren favorites = load(AndroidAutoService.FAVORITES_MEDIA_ID);
        assertEquals(List.of("KAAA"), favorites.titles);
        assertEquals("https://a", favorites.items.get(0).getMediaId());
        // A market or genre name is itself a parent ID, listing its stations by name.
        assertEquals(List.of("KAAA", "KCCC"), load("Austin").titles);
        assertEquals(List.of("KBBB", "KCCC"), load("Jazz").titles);
    }

    @Test
    public void transportControlsStartThePlayerServices() {
        Fixtures.storePodcast("7", "morning", "https://example.org/7.mp3");
        session().onPlayFromMediaId("7", null);
        // Playing a podcast by ID also stores its URL as the selected podcast.
        assertEquals("PodcastService ACTION_PLAYER_PLAY_REMOTE", started());
        assertEquals("https://example.org/7.mp3", BrandedApplication.getContext().getSelectedPodcastURL());
        session().onPlayFromMediaId("unknown", null);
        assertNull(started());
        session().onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals("StreamService ACTION_PLAYER_PLAY", started());
        session().onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertEquals("PodcastService ACTION_PLAYER_FORWARD", started());

        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // Pause acts only on a player marked playing: with podcasts chosen but not playing it
        // starts nothing.
        session().onPause();
        assertNull(started());
        BrandedApplication.getContext().setPodcastPlaying(true);
        session().onPause();
        assertEquals("PodcastService ACTION_PLAYER_STOP", started());
        session().onPlay();
        assertEquals("PodcastService ACTION_PLAYER_PLAY", started());
        // Play/pause stops here because the playing flag is still set; starts are only recorded,
        // never run, so no flag changes between commands.
        pressPlayPause();
        assertEquals("PodcastService ACTION_PLAYER_STOP", started());

        // For the live stream the media button follows isPlaying instead of isPodcastPlaying.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        BrandedApplication.getContext().setPlaying(true);
        pressPlayPause();
        assertEquals("StreamService ACTION_PLAYER_STOP", started());
        BrandedApplication.getContext().setPlaying(false);
        pressPlayPause();
        assertEquals("StreamService ACTION_PLAYER_PLAY", started());

        radiopupBuild();
        // In the station build a URL media ID is saved as the stream URL before StreamService is
        // started.
        session().onPlayFromMediaId("https://a", null);
        assertEquals("StreamService ACTION_PLAYER_PLAY", started());
        assertEquals("https://a", StationManager.getStreamUrl());
    }
}
