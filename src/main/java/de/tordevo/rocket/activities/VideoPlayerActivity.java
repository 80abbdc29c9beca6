/*
 * Plays one media file full screen in a centred VideoView on a black background, with the
 * MediaController shown again on any tap. Playback starts in onCreate, which also records
 * startTime. Completion calls finish, and onDestroy then reports the time span to
 * LocalyticsManager only when the activity is really finishing. onResume and onPause bracket the
 * analytics session.
 */
package de.tordevo.rocket.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;

/**
 * Full-screen player for the audio and video of an article. Plays the local path or URL in
 * EXTRA_READER_MEDIA_PLAYER_PATH, closes when playback ends, and tracks the time spent as a
 * multimedia event for the article in EXTRA_READER_DIGAS_ID.
 */
public class VideoPlayerActivity extends FragmentActivity {

    private String mediaPath;
    private String digasId;
    /**
     * Stays 0 until onCreate starts playback; it holds the start time in wall-clock milliseconds
     * passed to trackMultimedia.
     */
    private long startTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are read as given; a missing one is null, and that null reaches setVideoPath
        // or the tracking call.
        mediaPath = getIntent().getStringExtra("EXTRA_READER_MEDIA_PLAYER_PATH");
        digasId = getIntent().getStringExtra("EXTRA_READER_DIGAS_ID");
        AppLog.debug("VideoPlayerActivity onCreate path: " + mediaPath);

        FrameLayout rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);

        VideoView videoView = new VideoView(this);
        // Wrap-content and centre gravity keep the video at its own size in the middle, with the
        // black root filling the rest of the screen.
        rootView.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(rootView);

        // The video view anchors the controls to its parent, the full-screen root.
        final MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        // Audio has no picture to tap, so a tap anywhere brings the controls back.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaController.show();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finishing here makes isFinishing true in the following onDestroy, so a file
                // played to the end is always tracked.
                finish();
            }
        });

        // setVideoPath takes both a file path and a URL.
        videoView.setVideoPath(mediaPath);
        videoView.start();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalyticsManager.getInstance(getApplicationContext()).resumeSession(getApplicationContext(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalyticsManager.getInstance(getApplicationContext()).pauseSession(getApplicationContext(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the system destroys the activity to recreate it, for example
        // on rotation, so that produces no tracking event. The recreated activity runs onCreate
        // again, which restarts playback and resets startTime.
        if (isFinishing()) {
            LocalyticsManager.getInstance(getApplicationContext()).trackMultimedia(LocalyticsManager.MULTIMEDIA_TYPE_VIDEO, startTime, digasId, mediaPath);
        }
    }
}
