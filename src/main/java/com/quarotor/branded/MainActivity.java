/*
 * Launcher activity that only shows the podcast player as a dialog fragment.
 */
package com.quarotor.branded;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher activity: shows the player screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tests look the fragment up by this tag.
        new PodcastPlayerFragment().show(getSupportFragmentManager(), "player");
    }
}
