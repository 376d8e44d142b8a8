package com.talnora.android.followme;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds an accessibility description for a view from pieces, each ending with ". ", and applies
 * it in complete().
 */
public class ContentDescriptionManager {

	private Context ctx;
	private View view;
	private StringBuilder contentDescription = new StringBuilder();
	private ArrayList<String> queue;
	
	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
	}
	
	/**
	 * add a string to the content description
	 * @param text {String}
	 */
	public void add(String text) {
		if (text == null) return;
		addText(text, false, null);
	}
	
	/**
	 * get the content description
	 * @returns {String}
	 */
	public String getContentDescription() {
		return contentDescription.toString();
	}
	
	/**
	 * add a string to the content description and localize it
	 * @parameter text {String}
	 */
	public void addLocalized(String text) {
		if (text == null) return;
		addText(text, true, null);
	}
	
	/**
	 * add a string to the content description and localize it
	 * @parameter text {String} The string to appear on the device
	 * @parameter engTranslation {String} passed on to the localization lookup
	 */
	public void addLocalized(String text, String engTranslation) {
		if (text == null) return;
		addText(text, true, engTranslation);
	}
	
	/**
	 * use this function so accessibility doesn't read terminating punctuation
	 */
	private void addText(String text, boolean speak, String engTranslation) {

		// Trims and strips punctuation after lowercase letter runs so it is not read aloud.
		// Example: "Bookmarked!" becomes "Bookmarked"; a trailing "?" after a digit or uppercase
		// letter stays.
		String originalText = text.trim().replaceAll("([a-z]+)[?:!.,;]*", "$1");
		
		if (speak) {
		
			// The text is appended inside the callback, so it lands in the description only when
			// the listener is invoked.
			SyncEngine.localizeStringSync(ctx, originalText, originalText, engTranslation, new SyncEngine.LocalizeStringListener(){
				@Override
				public void onStringLocalized(String key, String original, String engValue) {

					contentDescription.append(engValue + ". ");
					
				}
			});
			
		
		} else {
			contentDescription.append(originalText + ". ");
		}
		
	}
	
	/**
	 * sets the final content description on the view
	 */
	public void complete() {
		// An empty description is never set, leaving any existing one on the view.
		if (view != null && contentDescription.length() > 0)
			view.setContentDescription(contentDescription.toString());
	}
	
	/**
	 * adds a localized string to indicate this item is bookmarked
	 */
	public void addBookmarked() {
		addLocalized("Bookmarked");
	}

	/**
	 * adds a localized string to indicate this item is not bookmarked
	 */
	public void addNotBookmarked() {
		addLocalized("Not Bookmarked");
	}
	
	/**
	 * add a localized string indicating this item is of video type
	 */
	public void addVideoAdornment() {
		addLocalized("Video");
	}
	
	/**
	 * add a localized string indicating this item is of handout type
	 */
	public void addHandoutAdornment() {
		addLocalized("Handout");
	}
	
	/**
	 * add a localized string indicating this item is of event type
	 */
	public void addEventAdornment() {
		addLocalized("Event");
	}

	/**
	 * empty the content description and the queue
	 */
	public void clear() {
		contentDescription = new StringBuilder();
		clearQueue();
	}
	
	/**
	 * enqueue a string to be applied to the view later
	 * @param text
	 */
	public void enqueue(String text) {
		if (queue == null)
			queue = new ArrayList<String>();
		
		if (text != null)
			queue.add(text);
	}
	
	public void clearQueue() {
		queue = new ArrayList<String>();
	}
	
	/**
	 * Does nothing if nothing was ever enqueued or cleared, since the queue is then null. Otherwise adds
	 * items newest first and empties the queue.
	 */
	public void applyQueueReversed() {
		if (queue == null) return;
		Collections.reverse(queue);
		for (int i=0; i<queue.size(); i++) {
			String text = queue.get(i);
			
			if (text != null)
				add(text);
		}
		clearQueue();
	}
	
}
