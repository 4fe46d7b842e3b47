/*
 * Robolectric tests that drive PodcastService the way the app does: each starts it with an
 * ACTION_PLAYER_ intent, runs the pending starts through Fixtures, then checks the ExoPlayer held
 * by the application object, the broadcasts the service sends and the player screen. Before each
 * test a 90-second podcast is stored and selected, so positions below are milliseconds of that
 * clip. Tests that read progress broadcasts clear the recorded ones first, so firstProgressTime
 * sees only those sent after the step under test.
 */
package com.quarotor.branded;

import static com.quarotor.branded.PodcastPlayerFragmentTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.quarotor.branded.service.PodcastService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Fixtures fixtures = new Fixtures();

    @Before
    public void selectNinetySecondPodcast() throws Exception {
        String url = Fixtures.audioFile(90);
        Fixtures.storePodcast("1", "morning", url);
        BrandedApplication.getContext().setSelectedPodcastURL(url);
    }

    private static ExoPlayer player() {
        return BrandedApplication.getContext().getmPlayer();
    }

    /**
     * The action is the shared prefix plus the given suffix, e.g. "STOP" gives
     * com.quarotor.khak981.ACTION_PLAYER_STOP.
     */
    private PodcastService command(String action) {
        app.startService(new Intent(app, PodcastService.class).setAction("com.quarotor.khak981.ACTION_PLAYER_" + action));
        return fixtures.runStartedServices(PodcastService.class);
    }

    // runs the requested starts and waits until the podcast is loaded (ready, or already ended)
    private void playUntilReady() throws InterruptedException {
        fixtures.runStartedServices(PodcastService.class);
        Fixtures.waitFor(() -> player().getPlaybackState() >= Player.STATE_READY);
    }

    @Test
    public void playFromScreenReportsStateAndProgressToIt() throws Exception {
        PodcastPlayerFragment screen = Fixtures.openScreen();
        List<String> seen = new ArrayList<>();
        // Records, for each state broadcast, the state number together with what the screen shows
        // at that moment: the play/pause image and whether the buffering progress is visible.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getIntExtra("state", 0) + (image(screen.playPauseButton) == R.drawable.podcast_pause ? " pause" : " play")
                        + (screen.progress.isShowing() ? " buffering" : ""));
            }
        }, new IntentFilter("com.quarotor.khak981.BROADCAST_PLAYER_STATE"));

        screen.playPauseButton.performClick();
        playUntilReady();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first two entries are checked: state 2 (buffering) with the pause image and
        // spinner, then state 3 (ready) with the spinner gone.
        assertEquals(Arrays.asList("2 pause buffering", "3 pause"), seen.subList(0, 2));
        assertFalse(screen.durationTextView.getText().toString().isEmpty());
        assertFalse(screen.currentTimeTextView.getText().toString().isEmpty());
    }

    // the time of the first progress broadcast since the last clear, or -1
    private double firstProgressTime() {
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getAction().endsWith("PROGRESS"))
                .mapToDouble(intent -> intent.getDoubleExtra("time", -1)).findFirst().orElse(-1);
    }

    @Test
    public void pausedPositionIsResumedByARestartedService() throws Exception {
        command("PLAY");
        playUntilReady();
        command("STOP");
        // From any point, three 30-second jumps forward reach the 90000 ms end, and one back lands
        // at 60000.
        for (String jump : new String[] {"FORWARD", "FORWARD", "FORWARD", "BACKWARD"}) {
            command(jump);
        }
        assertFalse(player().getPlayWhenReady());
        assertFalse(BrandedApplication.getContext().isPodcastPlaying());
        // The PLAY after the services are destroyed must resume at that 60000 ms, as its first
        // progress broadcast shows.
        fixtures.destroyServices();

        shadowOf(app).clearBroadcastIntents();
        command("PLAY");
        Fixtures.waitFor(() -> firstProgressTime() >= 0);
        assertEquals(60000, firstProgressTime(), 1);
        assertTrue(BrandedApplication.getContext().isPodcastPlaying());
    }

    @Test
    public void jumpButtonsAndSeekBarMoveThePodcast() throws Exception {
        PodcastPlayerFragment screen = Fixtures.openScreen();
        screen.playPauseButton.performClick();
        playUntilReady();
        command("STOP");

        // forward three times reaches the end from anywhere (ExoPlayer seeks to 1 ms before it),
        // then back four times passes 0
        long[] afterEachJump = {-1, -1, 90000, 60000, 30000, 0, 0, 30000};
        // Steps 0 to 2 and 7 press forward, 3 to 6 press back: 90000 after the third forward, then
        // 60000, 30000, 0, 0 again because backward stops at 0, and 30000 after the last forward.
        for (int i = 0; i < afterEachJump.length; i++) {
            (i < 3 || i == 7 ? screen.jumpForwardButton : screen.jumpBackwardButton).performClick();
            fixtures.runStartedServices(PodcastService.class);
            if (afterEachJump[i] >= 0) {
                assertEquals(afterEachJump[i], player().getCurrentPosition(), 1);
            }
        }

        SeekBar.OnSeekBarChangeListener scrub = shadowOf(screen.progressSeekBar).getOnSeekBarChangeListener();
        scrub.onStartTrackingTouch(screen.progressSeekBar);
        fixtures.runStartedServices(PodcastService.class);
        // Cleared after the start of the drag has run, so the first progress read is the one
        // caused by letting go.
        shadowOf(app).clearBroadcastIntents();
        // Progress 500 is expected to land at 45000 ms, halfway through the clip, and letting go
        // resumes playback.
        screen.progressSeekBar.setProgress(500);
        scrub.onStopTrackingTouch(screen.progressSeekBar);
        fixtures.runStartedServices(PodcastService.class);
        assertEquals(45000, firstProgressTime(), 1);
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void notificationActionReachesReceiverThatPausesPodcast() throws Exception {
        PodcastService service = command("PLAY");
        // Sending the pause action goes through a broadcast receiver, so the main looper must idle
        // before the start it queues can run.
        PendingIntent pause = shadowOf(service).getLastForegroundNotification().actions[0].actionIntent;
        pause.send();
        shadowOf(Looper.getMainLooper()).idle();
        fixtures.runStartedServices(PodcastService.class);
        assertFalse(player().getPlayWhenReady());
        assertFalse(BrandedApplication.getContext().isPodcastPlaying());

        // With no podcast selected, the same action must not start the service at all.
        BrandedApplication.getContext().setSelectedPodcastURL(null);
        pause.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
