/*
 * Starts a full-screen activity whose YouTube player view is initialized first, so both playback
 * paths wait for that initialization. On success it cues and plays the YouTube id, or releases the
 * player and switches to a VideoView with media controls. On initialization failure a recoverable
 * error shows its dialog; otherwise the activity finishes, and no video is played either way. The
 * lifecycle overrides report stop, resume and pause to FMApplication, and resume also to
 * SplashScreenFragment.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talnora.android.followme.test_show.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/* Activity for playing videos.
 * 
 * Plays the YouTube video named by the "videoExternalId" extra,
 * or otherwise the video at the intent's data URI.
 */
public class VideoPlayer extends YouTubeBaseActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				      WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.videoview);
        
        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.surface_view);
        // The listener runs after initialization completes, which is when the choice between the
        // two playback paths is made.
        youTubePlayerView.initialize(getString(R.string.youtube_api_key), new YouTubePlayer.OnInitializedListener() {
			
			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider,
					YouTubeInitializationResult result) {
				if (result.isUserRecoverableError()) {
					result.getErrorDialog(VideoPlayer.this, 0).show();
				}
				else {
					finish();
				}					
			}
			
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
					boolean wasRestored) {
				Bundle extras = VideoPlayer.this.getIntent().getExtras();
		        if (extras != null && extras.containsKey("videoExternalId")) {
		        	// cueVideo only loads the video, so play is called to start it.
		        	player.cueVideo(extras.getString("videoExternalId"));
		        	player.play();
		        }
		        else {
		        	// The YouTube player is released before the VideoView takes over the screen.
		        	player.release();
		        	playNonYoutubeVideo();
		        }				
			}
		});
        
        
    }
    
    void playNonYoutubeVideo() {
        VideoView mSurface = (VideoView) findViewById(R.id.videoview);
		mSurface.setVisibility(View.VISIBLE);
    	// The VideoView plays the intent's data uri with a MediaController attached, then takes
    	// focus while the YouTube view is hidden.
    	mSurface.setVideoURI(getIntent().getData());
        MediaController mediaController = new MediaController(VideoPlayer.this);
        mSurface.setMediaController(mediaController);
        mSurface.start();
        mSurface.requestFocus();
        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.surface_view);
        youTubePlayerView.setVisibility(View.GONE);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Reports the stop so the application can track which activity is in the foreground.
    	FMApplication.activityStopped(this);
    }

    @Override
    protected void onPostResume() {
    	super.onPostResume();
    	FMApplication.activityResumed(this, true);
    	SplashScreenFragment.handleResume(this);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	FMApplication.activityPaused();
    }
}
