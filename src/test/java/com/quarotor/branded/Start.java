/*
 * Asserts nothing and fails only if a step throws, such as when no launch intent or no fragment
 * tagged "player" is found.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host part (README): resolves the app's launch intent as a launcher does,
 * starts that activity in Robolectric and prints what the player screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quarotor.branded");
        // The class comes from the resolved component's name, so whichever activity the manifest
        // marks as launcher is the one built.
        Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; the looper idle after it
        // lets queued fragment work finish before the fragment is looked up.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPlayerFragment screen = (PodcastPlayerFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("player");
        System.out.println("Player screen of " + activity.getClass().getName());
        System.out.println("title: " + screen.titleTextView.getText());
        System.out.println("show: " + screen.showTextView.getText());
        System.out.println("date: " + screen.dateTextView.getText());
        System.out.println("current time: " + screen.currentTimeTextView.getText());
        System.out.println("time remaining: " + screen.durationTextView.getText());
        // The drawable's source resource is compared with the two known images; any other image
        // prints none.
        int image = shadowOf(screen.playPauseButton.getDrawable()).getCreatedFromResId();
        System.out.println("button: " + (image == R.drawable.podcast_pause ? "pause" : image == R.drawable.podcast_play ? "play" : "none"));
    }
}
