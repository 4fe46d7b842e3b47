/*
 * Robolectric tests of the player screen. They check that it shows the selected stored podcast,
 * starts PodcastService from its play button, picks the button image from the podcast flag, and
 * redraws from progress and state broadcasts.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.google.android.exoplayer2.Player;
import com.quarotor.branded.service.PodcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerFragmentTest {

    /**
     * The drawable resource id the button's image was created from, for comparison with R.drawable
     * values.
     */
    static int image(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsSelectedPodcastAndPlayPauseStartsPodcastService() {
        Fixtures.storePodcast("1", "morning", "https://example.org/1.mp3");
        // Selected by the same URL that was stored, so the screen can find the podcast.
        BrandedApplication.getContext().setSelectedPodcastURL("https://example.org/1.mp3");
        PodcastPlayerFragment screen = Fixtures.openScreen();

        assertEquals("Episode 1", screen.titleTextView.getText().toString());
        assertEquals("Morning Show", screen.showTextView.getText().toString());
        assertEquals("AUGUST 1, 2026", screen.dateTextView.getText().toString());

        screen.playPauseButton.performClick();
        // Clicking only queues the start and the service itself does not run, yet the button
        // already shows pause.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PodcastService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.quarotor.khak981.ACTION_PLAYER_PLAY", started.getAction());
        assertEquals(R.drawable.podcast_pause, image(screen.playPauseButton));
    }

    @Test
    public void opensWithThePauseImageWhileAPodcastPlays() {
        // Set before opening because the screen reads the flag when it is built.
        BrandedApplication.getContext().setPodcastPlaying(true);
        assertEquals(R.drawable.podcast_pause, image(Fixtures.openScreen().playPauseButton));
    }

    @Test
    public void playPauseWithoutSelectedPodcastStartsNothing() {
        PodcastPlayerFragment screen = Fixtures.openScreen();
        screen.playPauseButton.performClick();
        // With no selected URL, nothing is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void redrawsFromStateAndProgressBroadcasts() {
        PodcastPlayerFragment screen = Fixtures.openScreen();
        // One hour with 1512000 ms played: 42 and 420 are the fraction scaled by 100 and 1000,
        // 25:12 is the time played, and 34:48 is the 2088000 ms left.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.quarotor.khak981.BROADCAST_PLAYER_PROGRESS")
                .putExtra("progress", 0.42).putExtra("duration", 3600000.0).putExtra("time", 1512000.0));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.quarotor.khak981.BROADCAST_PLAYER_STATE").putExtra("state", Player.STATE_BUFFERING));
        // Broadcasts reach registered receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(42, screen.progressBar.getProgress());
        assertEquals(420, screen.progressSeekBar.getProgress());
        assertEquals("25:12", screen.currentTimeTextView.getText().toString());
        assertEquals("34:48", screen.durationTextView.getText().toString());
        // Buffering shows the wait dialog and the pause image.
        assertTrue(screen.progress.isShowing());
        assertEquals("Buffering...", shadowOf(screen.progress).getMessage().toString());
        assertEquals(R.drawable.podcast_pause, image(screen.playPauseButton));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.quarotor.khak981.BROADCAST_PLAYER_STATE").putExtra("state", Player.STATE_ENDED));
        shadowOf(Looper.getMainLooper()).idle();
        // The ended state switches back to the play image and hides the dialog.
        assertEquals(R.drawable.podcast_play, image(screen.playPauseButton));
        assertTrue(!screen.progress.isShowing());
    }
}
