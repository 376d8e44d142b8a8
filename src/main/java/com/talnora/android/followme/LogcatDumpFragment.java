/*
 * Shows this process's recent logcat lines in a text field and lets the user email them as an
 * attachment. getLogcatDump runs "logcat -d", keeps at most 1500 lines containing the process id
 * and joins them, and onActivityCreated displays that text. The action bar's messages button calls
 * emailLog once external storage write permission is held or granted. emailLog takes a fresh dump,
 * writes it to device.log in external storage and starts an email intent with the file attached.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogcatDumpFragment extends TimedFragment {
	public static final String TAG = "LogcatDumpFragment";
	private static final int MAX_LOGCAT_SIZE = 1500;
	
	String logcatDump;
	
	public LogcatDumpFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.logcatdump_layout);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		
    	logcatDump = getLogcatDump();
    	EditText output = ((EditText)findViewById(R.id.logcat_output));
		output.setText(logcatDump);    	
	}
	
	 @Override
    protected void populateActionBarMenuItems(List<View> viewList) {
		 
		ImageView messagesButton = new ImageView(activity);
        messagesButton.setClickable(true);
        messagesButton.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.messages));
        messagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        
		        // When the permission is missing it is requested with a localized reason; only a
		        // grant goes on to emailLog, and a denial does nothing.
		        if ( PermissionHandler.hasAnyPermission(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE })){
		        	emailLog();
		        } else {
		            // Do not have permission, request it now
		            requestPermissions(SyncEngine.localizeString(activity, "logPermission", "Write access to external storage is required for sharing attachments with email clients."), 
							new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
							new PermissionHandler.PermissionCallback() {
						
						@Override
						public void onPermissionGranted() {
							emailLog();
						}
						
						@Override
						public void onPermissionDenied() {
							// Permission Denied. Display no functionality.
						}
					});
		        }
			}
        });
        viewList.add(messagesButton);
    }
	 
	protected void emailLog() {
		File sdCard = Environment.getExternalStorageDirectory();
    	// Any earlier device.log is deleted and recreated, so the attachment holds only this dump.
    	File file = new File(sdCard, "device.log");
    	if (file.exists()) {
    		file.delete();
    	}
		
    	List<File> attachments = new ArrayList<File>();
		// If writing fails, the attachment list stays empty, but the email intent is still started
		// without it.
		try {
        	file.createNewFile();
        	FileWriter fw = new FileWriter(file);
        	// The log is read again here, so the attachment can hold lines newer than the
        	// displayed text.
        	fw.write(getLogcatDump());
        	fw.close();
		
        	attachments.add(file);
        	
		} catch (IOException e) {
        	Log.e("Exception","File write failed: " + e.toString());
		}
		

		Email.startEmailIntentWithAttachments(activity, 
				"Logcat Dump", 
				"The device log has been included as an attachment.", 
				attachments);		
	}
	
	protected String getLogcatDump() {
    	StringBuilder builder = new StringBuilder();
    	int myPid = android.os.Process.myPid();
    	
	    try {
	        Process process = Runtime.getRuntime().exec("logcat -d");
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
	        
	        String line;
	        List<String> logList = new ArrayList<String>();
	        while ((line = bufferedReader.readLine()) != null) {
	        	// The process id is matched as text anywhere in the line, so other lines
	        	// containing those digits are kept too.
	        	if (line.contains(String.valueOf(myPid))) {
	        		logList.add(line);
	        		if (logList.size() > MAX_LOGCAT_SIZE) {
	        			// keep only the most recent lines
	        			logList.remove(0);
	        		}
	        	}
	        }
	        
	        // Lines are joined with newlines, with no trailing newline.
	        for (String l : logList) {
	        	if (builder.length() > 0) builder.append("\n");
	        	builder.append(l);
	        }
	    } catch (IOException e) {
	    	// The builder is only filled after reading ends, so a failure to run or read logcat
	    	// returns an empty string.
	    	Log.e(TAG, "Unable to collect logcat info.", e);
	    }
	    
	    return builder.toString();
	}
}
