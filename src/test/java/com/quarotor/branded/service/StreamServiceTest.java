/*
 * Robolectric tests of StreamService, started with ACTION_PLAYER_ intents and run through
 * Fixtures, that check the play flags on the application object and the service's own ExoPlayer.
 * The stream URL is saved through StationManager before PLAY, and the first test shows it is the
 * URL the service plays.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Fixtures;
import com.quarotor.branded.helper.StationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Fixtures fixtures = new Fixtures();

    private StreamService command(String action) {
        app.startService(new Intent(app, StreamService.class).setAction("com.quarotor.khak981.ACTION_PLAYER_" + action));
        return fixtures.runStartedServices(StreamService.class);
    }

    // the notification's action, sent as a tap sends it, then the service start that it caused
    private StreamService tapNotification(StreamService service) throws Exception {
        // The action goes to a broadcast receiver, so the main looper is idled before the start it
        // requests can be run.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return fixtures.runStartedServices(StreamService.class);
    }

    @Test
    public void playPlaysSavedStreamUrlAndStopStopsIt() throws Exception {
        String url = Fixtures.audioFile(5);
        StationManager.saveStreamUrl(url);
        StreamService service = command("PLAY");
        assertTrue(BrandedApplication.getContext().isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, BrandedApplication.getContext().getCurrentPlayer());
        assertEquals(url, service.player.getCurrentMediaItem().localConfiguration.uri.toString());
        // PLAY sets the flags at once, but playback only begins once the audio is loaded, hence
        // the wait.
        Fixtures.waitFor(() -> service.player.isPlaying());

        command("STOP");
        assertFalse(BrandedApplication.getContext().isPlaying());
        // STOP leaves the player in STATE_IDLE rather than only pausing it.
        assertEquals(Player.STATE_IDLE, service.player.getPlaybackState());
    }

    @Test
    public void notificationActionStopsThenPlaysStreamThroughReceiver() throws Exception {
        StationManager.saveStreamUrl(Fixtures.audioFile(5));
        StreamService service = tapNotification(command("PLAY"));
        // The same notification action toggles: the first tap stops the stream, the second plays
        // it again with playWhenReady back on.
        assertFalse(BrandedApplication.getContext().isPlaying());
        tapNotification(service);
        assertTrue(BrandedApplication.getContext().isPlaying());
        assertTrue(service.player.getPlayWhenReady());
    }
}
