/*
 * Shows a dialog-style player screen for the podcast selected in the shared application state, and
 * controls playback by sending action intents to a separate playback service. On view creation it
 * reads the play flag, the saved progress and the metadata from the application object. While
 * resumed, it listens for state and progress broadcasts from the service and updates the
 * play/pause icon, the progress bars, the time labels and a buffering dialog. Scrubbing the seek
 * bar stops the service, saves the chosen fraction and starts the service again. Receivers are
 * registered in onResume and unregistered in onPause, so broadcasts update the view only between
 * those calls.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

public class PodcastPlayerFragment extends DialogFragment {

    private View parentView;
    protected ImageButton playPauseButton;
    protected ImageButton jumpBackwardButton;
    protected ImageButton jumpForwardButton;
    protected ProgressBar progressBar;
    protected SeekBar progressSeekBar;
    protected TextView durationTextView;
    protected TextView currentTimeTextView;

    protected ImageView podcastImageView;
    protected TextView dateTextView;
    protected TextView titleTextView;
    protected TextView showTextView;
    
    /**
     * Buffering dialog: onStateChanged shows it on STATE_BUFFERING, and dismisses it on ready,
     * ended and idle states, or in startPodcastService when the application already reports
     * playing.
     */
    protected ProgressDialog progress;
    
    /**
     * A new receiver is created on each onResume; the null checks in onPause cover a pause that
     * happens before any resume.
     */
    private BroadcastReceiver playerStateReceiver;
    private BroadcastReceiver playerProgressReceiver;
    /**
     * Opened in onAttach and closed in onDestroy, so its lifetime spans the whole attachment.
     */
    private Realm realm;

    public PodcastPlayerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_podcast_player, container, false);
        playPauseButton = parentView.findViewById(R.id.playPauseButton);
        jumpBackwardButton = parentView.findViewById(R.id.jumpBackwardButton);
        jumpForwardButton = parentView.findViewById(R.id.jumpForwardButton);
        progressBar = parentView.findViewById(R.id.progressBar);
        progressSeekBar = parentView.findViewById(R.id.progressSeekBar);
        durationTextView = parentView.findViewById(R.id.durationTextView);
        currentTimeTextView = parentView.findViewById(R.id.currentTimeTextView);
        podcastImageView = parentView.findViewById(R.id.podcastImageView);
        dateTextView = parentView.findViewById(R.id.dateTextView);
        titleTextView = parentView.findViewById(R.id.titleTextView);
        showTextView = parentView.findViewById(R.id.showTextView);
        // Created again on each view creation and bound to the hosting activity.
        progress = new ProgressDialog(getActivity());
        playPauseButton.setOnClickListener(v -> playPause());
        jumpBackwardButton.setOnClickListener(v -> jumpBackward());
        jumpForwardButton.setOnClickListener(v -> jumpForward());
        
        // retrieve player state on initialize
        if(BrandedApplication.getContext().isPodcastPlaying()) {
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }
        
        // Saved progress is treated as a fraction from 0 to 1 and restored only when a podcast URL
        // is selected; with no URL, the bars keep their layout defaults until the first progress
        // broadcast.
        if(BrandedApplication.getContext().getSelectedPodcastURL() != null) {
            updateProgress(PodcastService.getPodcastProgress(BrandedApplication.getContext().getSelectedPodcastURL()));
        }
        // Returns at once if no podcast is selected, so the labels keep their layout text.
        refreshMetaData();

        if(progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Also fires when updateProgress sets the bar from code, because fromUser is
                    // ignored, so each progress broadcast recomputes the labels from the player's
                    // own duration. With no player, the labels are left unchanged.
                    if(BrandedApplication.getContext().getmPlayer() != null) {
                        double duration = BrandedApplication.getContext().getmPlayer().getDuration();
                        // The seek bar works on a 0 to 1000 scale: progress 250 with duration 1800
                        // gives current time 450, and the remaining-time label then shows 1350.
                        double currentTime = (progress / 1000.0) * duration;
                        updateDurationAndCurrentTime(duration, currentTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // stop the player service while scrubbing
                    stopPodcastService();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // update progress
                    double ratio = seekBar.getProgress() / 1000.0;
                    // The bar position becomes a fraction, for example 500 becomes 0.5. It is
                    // saved after the stop sent on touch start and before the play intent is sent.
                    PodcastService.savePodcastProgress(ratio);
                    
                    // restart the player service
                    startPodcastService();
                    
                    // firebase analytics
                    if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                        // The scrub event is tracked only when a podcast is selected; playback is
                        // restarted either way.
                        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("scrub", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                    }
                }
            });
        }

        return parentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();

        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("state")) {
                    // The hasExtra check means the -1 default is not expected; -1 matches none of
                    // the states handled in onStateChanged, so such a value would change nothing.
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                }
            }
        };
        getActivity().registerReceiver(playerStateReceiver,
                new IntentFilter("com.quarotor.khak981.BROADCAST_PLAYER_STATE"));

        playerProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("progress")) {

                    // Only progress is checked, so a missing duration or time arrives as -1 and is
                    // passed on to the labels as is.
                    double progress = intent.getDoubleExtra("progress", -1);
                    double duration = intent.getDoubleExtra("duration", -1);
                    double currentTime = intent.getDoubleExtra("time", -1);
                    onProgressChanged(progress, duration, currentTime);
                
                }
            }
        };
        getActivity().registerReceiver(playerProgressReceiver,
                new IntentFilter("com.quarotor.khak981.BROADCAST_PLAYER_PROGRESS"));
    }

    @Override
    public void onPause() {
        super.onPause();

        if(playerStateReceiver != null) {
            getActivity().unregisterReceiver(playerStateReceiver);
        }
        if(playerProgressReceiver != null) {
            getActivity().unregisterReceiver(playerProgressReceiver);
        }
    }
    
    // control podcast playback through the player service
    protected void playPause() {
        // Toggles on the shared play flag and does nothing when no podcast is selected. The icon
        // changes at once instead of waiting for the state broadcast, which may later set it
        // again.
        if(BrandedApplication.getContext().isPodcastPlaying() == true) {
            if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                stopPodcastService();
                playPauseButton.setImageResource(R.drawable.podcast_play);
                
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        } else {
            if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                startPodcastService();
                playPauseButton.setImageResource(R.drawable.podcast_pause);

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        }
    }
    
    // control podcast playback through the player service
    protected void jumpBackward() {
        // The fragment makes no UI change here; the new position shows up through later progress
        // broadcasts.
        final Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.khak981.ACTION_PLAYER_BACKWARD");
        ContextCompat.startForegroundService(getActivity(), intent);
    }
    
    // control podcast playback through the player service
    protected void jumpForward() {
        final Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.khak981.ACTION_PLAYER_FORWARD");
        ContextCompat.startForegroundService(getActivity(), intent);
    }
    
    private void startPodcastService() {
        final Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.quarotor.khak981.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), intent);

        // Shows the pause icon and clears the dialog only if the application already reports
        // playing at this point. Otherwise the state broadcasts set the icon.
        if(BrandedApplication.getContext().isPlaying() == true) {
            if(progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        }
    }
    
    private void stopPodcastService() {
        final Intent intent = new Intent(getActivity(), PodcastService.class);
        // Stop is also sent with startForegroundService, the same way as the other actions.
        intent.setAction("com.quarotor.khak981.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    /**
     * Maps player states to the UI. Buffering shows the dialog with a pause icon. Ready takes the
     * icon from playWhenReady and reloads metadata. Ended and idle show the play icon. Any other
     * value is ignored.
     */
    private void onStateChanged(int state) {
        if(state == Player.STATE_ENDED) {
            if(progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_play);
        } else if(state == Player.STATE_BUFFERING) {
            if(progress != null) {
                progress.setMessage("Buffering...");
                progress.show();
            }
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else if(state == Player.STATE_READY) {
            if(progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // With no player object, the play icon is shown.
            if(BrandedApplication.getContext().getmPlayer() != null
                    && BrandedApplication.getContext().getmPlayer().getPlayWhenReady() == true) {
                playPauseButton.setImageResource(R.drawable.podcast_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.podcast_play);
            }
            
            // refresh podcast metadata
            refreshMetaData();
        } else if(state == Player.STATE_IDLE) {
            if(progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }
    }

    private void onProgressChanged(double progress, double duration, double currentTime) {
        updateProgress(progress);
        updateDurationAndCurrentTime(duration, currentTime);
    }

    private void updateProgress(double progress) {
        if(progressBar != null) {
            // The progress bar uses 0 to 100 and the seek bar 0 to 1000: a fraction of 0.4237
            // becomes 42 and 424.
            progressBar.setProgress((int) Math.round(100.0 * progress));
        }
        
        if(progressSeekBar != null) {
            progressSeekBar.setProgress((int) Math.round(1000.0 * progress));
        }
    }

    private void updateDurationAndCurrentTime(double duration, double currentTime) {
        if(durationTextView != null) {
            // This label shows the remaining time, not the total: duration 3000 and current time
            // 1200 display 1800.
            durationTextView.setText(Utility.formatTime(duration - currentTime));
        }
        
        if(currentTimeTextView != null) {
            currentTimeTextView.setText(Utility.formatTime(currentTime));
        }
    }

    // retrieve selected podcast meta info
    private void refreshMetaData() {

        if(BrandedApplication.getContext().getSelectedPodcast() == null) {
            return;
        }

        final GenericPodcast selectedPodcast = BrandedApplication.getContext().getSelectedPodcast();

        // The station drawable stands in while the image loads, when the URL is empty and when
        // loading fails. Images are cached in memory and on disk and decoded as RGB_565.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.station_image)
                .showImageForEmptyUri(R.drawable.station_image)
                .showImageOnFail(R.drawable.station_image)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(selectedPodcast.getImageURL(), podcastImageView, options);

        if(dateTextView != null) {
            // The service formats the date, and the result is shown in upper case.
            dateTextView.setText(PodcastService.getPodcastFormattedDate(selectedPodcast.getDate()).toUpperCase());
        }
        
        titleTextView.setText(selectedPodcast.getTitle());
        if(showTextView != null) {
            showTextView.setText(selectedPodcast.getShow());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onAttach.
        realm.close();
    }
}
