/*
 * Shows the rows of the userPremiumDownloads table as a list that refreshes itself once a second,
 * and opens a finished download in a PDF viewer when it is tapped. Once the activity exists, init
 * starts a task that builds the adapter. On the UI thread that task attaches the adapter and
 * starts a Timer whose ticks are posted through the Handler h, so refreshData runs on h's thread
 * rather than the Timer thread. refreshData drops the cached cursor, and the next adapter call
 * runs the query again lazily. onStop cancels the Timer, which stops the refreshing.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloadsFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "PremiumDownloadsFragment";
	
    public PremiumDownloadsFragment() {
        super();
        this.fragmentTag = TAG;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.downloads);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		setTimedAction("Premium Downloads");
        init();
    }

    /**
     * Created in the init task's onPostExecute, then cancelled and set back to null in onStop.
     */
    Timer t;
    /**
     * Bound to the looper of the thread that constructs the fragment; timer ticks post through it
     * so adapter work leaves the Timer thread.
     */
    Handler h = new Handler();

    private void init() {
        // The task only constructs the adapter, and the adapter runs no query yet; the first query
        // happens when the ListView first asks for the count on the UI thread.
        new InitializePremiumDownloadsTask().execute();
    }
    
    /**
     * Backed by a single cursor that stays cached until refreshData clears it. Each accessor calls
     * getCursor and then moves that shared cursor to the requested position before reading it.
     */
    private class DownloadsListAdapter extends BaseAdapter {
    	Context ctx;
    	Cursor cursor;
    	public DownloadsListAdapter(Context ctx) {
    		this.ctx = ctx;
    	}
    	
    	@Override
    	protected void finalize() throws Throwable {
    		if (cursor != null)
    			cursor.close();
    		super.finalize();
    	}
    	
    	// Must call this on UI Thread!
    	public void refreshData() {
    		// Closing and clearing the cursor and then notifying makes the ListView call getCount,
    		// which runs a fresh query, so each refresh reads the whole table again.
    		if (cursor != null) {
    			cursor.close();
    			cursor = null;
    		}
    		
    		this.notifyDataSetChanged();
    	}
    	
    	private Cursor getCursor() {
    		if (cursor == null) {
    			// The column order fixes the indexes used below: 0 _id, 1 name, 2 amountCompleted,
    			// 3 totalSize, 4 completed, 5 url. A null lastAttempt becomes 2147483647000, so
    			// under DESC those rows sort above any row whose lastAttempt is smaller.
    			cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, name, amountCompleted, totalSize, completed, url FROM userPremiumDownloads ORDER BY coalesce(lastAttempt,2147483647000) DESC", null);
    		}
    		return cursor;
    	}
    	
		@Override
		public boolean hasStableIds() {
			// Ids are rowids, so each id stays tied to its row across refreshes even when the
			// ordering changes.
			return true;
		}
    	
		@Override
		public int getCount() {
	    	return getCursor().getCount();
		}

		@Override
		public Object getItem(int i) {
			Cursor c = getCursor();
			c.moveToPosition(i);
			// Both getItem and getItemId return the rowid; onItemClick uses that id to look the
			// row up again.
			return c.getInt(0);
		}

		@Override
		public long getItemId(int i) {
			Cursor c = getCursor();
			c.moveToPosition(i);
			return c.getInt(0);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new row layout is built on every call, and the view passed in is not reused.
			v = ListUtils.getListLayout(ctx);
			Cursor c = getCursor();
			c.moveToPosition(position);
			
        	TextView tv = (TextView)v.findViewById(R.id.list_complex_title);
        	tv.setText(c.getString(1));
        	// A non-null completed column makes the title bold; rows that are still in progress
        	// keep normal weight.
        	if (c.isNull(4)) {
        		tv.setTextColor(Color.BLACK);
        		tv.setTypeface(null, Typeface.NORMAL);
        	} else {
        		tv.setTextColor(Color.BLACK);
        		tv.setTypeface(null, Typeface.BOLD);
        	}
        	ListUtils.enforceTextSizeLimits(ctx, tv);

        	tv = (TextView)v.findViewById(R.id.list_complex_caption);
        	tv.setText(c.getString(1));
        	tv.setVisibility(View.VISIBLE);
        	if (c.isNull(4)) {
        		tv.setTextColor(Color.BLACK);
        		tv.setTypeface(null, Typeface.NORMAL);
        	} else {
        		tv.setTextColor(Color.BLACK);
        		tv.setTypeface(null, Typeface.BOLD);
        	}
        	ProgressBar b = (ProgressBar)v.findViewById(R.id.progress);
        	// The bar shows only for rows that are not completed, have an amount and have a
        	// positive totalSize, which also keeps the divisor above zero. For example,
        	// amountCompleted 250 and totalSize 1000 give 100*250/1000 = 25. Multiplying by 100L
        	// first, in long arithmetic, keeps the integer division from truncating to 0.
        	if (c.isNull(4) && !c.isNull(2) && c.getLong(3) > 0) {
        		b.setProgress((int)((100L*c.getLong(2))/c.getLong(3)));
        		b.setVisibility(View.VISIBLE);
        	} else {
        		b.setVisibility(View.GONE);
        	}
        	
        	ImageView iv2 = (ImageView)v.findViewById(R.id.button);
        	iv2.setVisibility(View.VISIBLE);
        	// For example, a url ending "brochure.PDF" yields "PDF", which lowercases to "pdf" and
        	// selects the PDF icon. A url with no dot yields the whole url as the extension.
        	String[] urlBits = c.getString(5).split("\\."); // Split on . character
        	String type = urlBits[urlBits.length - 1]; // Get the last bit for our extension!
        	if ("pdf".equals(type.toLowerCase())) {
        		iv2.setImageResource(R.drawable.pdf);
        	}

        	// At this point tv is the caption view, so this call limits the caption's text size.
        	ListUtils.enforceTextSizeLimits(ctx, tv);
			return v;
		}
    	
    }

    private class InitializePremiumDownloadsTask extends AsyncTask<Void, Void, DownloadsListAdapter> {

        protected DownloadsListAdapter doInBackground(Void... params) {
        	return new DownloadsListAdapter(activity);
        }

        public void onPostExecute(final DownloadsListAdapter finalAdapter) {

            // Views are touched only here on the UI thread, after the background step has
            // finished.
            final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setFastScrollEnabled(false);
            lv.setAdapter(finalAdapter);
            lv.setOnItemClickListener(PremiumDownloadsFragment.this);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            
            t = new Timer();
            // The first tick runs immediately (delay 0), and ticks repeat every 1000 ms on the
            // Timer's own thread. Each tick only posts refreshData to h.
            t.schedule(new TimerTask() {
            	@Override
            	public void run() {
            		h.post(new Runnable() {
            			@Override
            			public void run() {
            				finalAdapter.refreshData();
            			}
            		});
            	}
            }, 0, 1000);
        }
    }
    
    /**
     * Queries the row again by the id that getItemId supplied, which is its rowid. Only when
     * completed is non-null does it try to open localPath as application/pdf through a chooser. On
     * N and later the file is passed through Links.createFileUri with a read grant, and earlier
     * versions use a plain file Uri. A failure to start the viewer shows a localized alert, and
     * any other error goes to FMApplication.handleSilentException. The finally block closes the
     * cursor on every path, including the early return.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	Cursor c = null;
    	try {
    		c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, type, localPath FROM userPremiumDownloads WHERE rowid = ?", new String[] {Long.toString(id)});
    		if (c.moveToNext() && !c.isNull(0)) {
	    		try {
		    		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		    		String localPath = c.getString(2);
		    		File file = new File(localPath);
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						i.setDataAndType(Links.createFileUri(activity, file), "application/pdf");
		            	i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            } else
			    		i.setDataAndType(Uri.fromFile(file), "application/pdf");
	    		
	    			startActivity(Intent.createChooser(i, "Open PDF:"));
	    		} catch (Exception e) {
	    			AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
	    			
	    			errorDialog.setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found"));
	    			errorDialog.setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."));
	    			errorDialog.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK"), null);
	    			
	    			errorDialog.create().show();
	                return;
	    		}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
			FMApplication.handleSilentException(e);
    	} finally {
    		if (c != null)
    			c.close();
    	}
    }
    
    @Override
    public void onStop() {
    	if (t != null) {
    		// Cancelling stops future ticks, but refresh runnables already posted to h can still
    		// run.
    		t.cancel();
    		t = null;
    	}
    	
    	super.onStop();
    }

}
