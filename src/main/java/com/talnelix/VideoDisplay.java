/*
 * Full-screen activity that plays the video at the URL passed in the intent extra. The layout and
 * view IDs are found by name at runtime, the progress bar is hidden once the player is prepared,
 * and the activity finishes itself when playback completes.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoDisplay extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    
	public static final String BUNDLE_VIDEO_URL = "videourl";
	
	private VideoView mVideoView = null;
	private ProgressBar mVideoProgress = null;
	private int mVideoViewId = 0;
	private int mVideoProgressId = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra(BUNDLE_VIDEO_URL);
        
        String packageName = getPackageName();
        Resources res = getResources();
        
        // Resource names are resolved through getIdentifier, so the layout and both view IDs must
        // exist in the app's package under these exact names.
        setContentView(res.getIdentifier("ervideoview", "layout", packageName));
        
        mVideoViewId = res.getIdentifier("erVideoView", "id", packageName);
        mVideoProgressId = res.getIdentifier("erVideoProgress", "id", packageName);
        
        mVideoView = (VideoView)findViewById(mVideoViewId);
        mVideoProgress = (ProgressBar)findViewById(mVideoProgressId);
        
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mVideoView.setVideoURI(Uri.parse(videoUrl));
        // The media controller supplies play, pause and seek controls anchored to the video view.
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
        mVideoView.start();
        
    } 
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Starts playback again when the activity returns to the foreground.
    	mVideoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {  
    	Log.e("ASG", "Prepared");
    	mVideoView.setVisibility(View.VISIBLE);
    	// The progress bar stays visible from launch until the player is prepared.
    	mVideoProgress.setVisibility(View.GONE);
    } 
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.e("ASG", "Config Changed");
    	super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Closes the screen at the end of playback, returning to the previous activity.
		finish();
	} 
   
    
}
