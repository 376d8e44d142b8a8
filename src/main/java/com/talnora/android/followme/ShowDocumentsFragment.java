/*
 * Shows the documents of one type, narrowed to one category or one document id when the arguments
 * ask for it, with each row's download state. When the activity is created, an AsyncTask reads the
 * arguments and runs the queries in the background. Back on the UI thread it adds category header
 * rows, only for an unfiltered list, and then attaches the adapter. While the fragment is started,
 * a one-second timer and the DownloadsManager listener both post updateList, which rebuilds the
 * download-state map and swaps it in before redrawing. A tap opens an action menu for the
 * document; a long press on a finished download offers to delete it.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Document;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Ui;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ShowDocumentsFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener, AdapterView.OnItemLongClickListener {

	public static final String TAG = "ShowDocumentsFragment";
	
	/**
	 * Keyed by the userDownloads name column, which the adapter matches against document.name.
	 * updateList replaces this map as a whole instead of editing it.
	 */
	private Map<String, DownloadStatus> downloaded;
	private String type;
	private String category;
	private ShowDocumentsAdapter adapter;
	/**
	 * Set once the category headers are added, so the headers are never added to the list twice.
	 */
	private boolean categoriesAdded;

	/**
	 * Read from the "id" argument only when there is no "category" argument.
	 */
	private String documentId;
	
	/**
	 * Timer ticks and listener callbacks post through this Handler, so updateList starts on the
	 * Handler's looper thread rather than the caller's thread.
	 */
	Handler handler = new Handler();
	/**
	 * Created in onStart and cancelled and cleared in onStop.
	 */
	Timer timer;
	
	/**
	 * The image loader, its options and the icon path are set in
	 * InitializeDocumentsTask.onPreExecute. They must be set before addCategories or getView draws
	 * a disclosure arrow.
	 */
	ImageLoader imageLoader;
	DisplayImageOptions options;
	String disclosureIconPath;
	
	
	public ShowDocumentsFragment() {
		super();
		fragmentTag = ShowDocumentsFragment.TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		return super.onCreateView(inflater, root, savedInstanceState, R.layout.show_documents);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Show Documents");
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
		new InitializeDocumentsTask().execute();
	}

	
	/**
	 * Runs on the background thread from doInBackground. It picks one of three queries, with
	 * category taking priority over documentId. A category of "all" or an empty category counts as
	 * no category: with category "all" and id "42", the single-document query runs.
	 */
	private void setupList() {
		List<Document> documents = null;
		String query = null;
		String[] args = null;
		if (this.category != null && this.category.length() > 0 && !this.category.equals("all")) {
			query = "SELECT DISTINCT d.serverId as _id, d.name, d.url FROM documents d INNER JOIN documentCategories dc ON d.serverId = dc.documentId WHERE type = ? AND dc.name = ? ORDER BY sortText, d.name";
			args = new String[] {this.type, this.category};
		} else if (this.documentId != null) {
			query = "SELECT DISTINCT serverId as _id, name, url FROM documents WHERE serverId = ?";
			args = new String[] {String.valueOf(this.documentId)};
		} else {
			query = "SELECT DISTINCT serverId as _id, name, url FROM documents WHERE type = ? ORDER BY sortText, name";
			args = new String[] {this.type};
		}
		
		try {
			documents = CoreAppsDatabase.getInstance(activity).rawQuery(Document.class, query, args);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			// A failed document query leaves an empty list, so the adapter still gets a non-null
			// list.
			documents = new ArrayList<Document>();
		}
		// A fresh map is filled each time. If the downloads query fails partway, the rows read so
		// far are kept.
		this.downloaded = new HashMap<String, DownloadStatus>();
		
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT name, completed, amountCompleted FROM userDownloads", null);
			
			while(cursor.moveToNext()) {
				DownloadStatus ds = new DownloadStatus();
				ds.completed = cursor.getInt(1) == 1;
				// A null amount stays null. The adapter shows it as "Queued", the same as zero.
				ds.amountCompleted = cursor.isNull(2) ? null : cursor.getLong(2);
				this.downloaded.put(cursor.getString(0), ds);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}

		// The adapter is only built here. onPostExecute attaches it to the list on the UI thread.
		adapter = new ShowDocumentsAdapter(activity, documents);
	}
	
	/**
	 * Adds a section header, one row per category and an "All ..." separator, all as list header
	 * views, so they sit above the document rows. Tapping a category opens a new
	 * ShowDocumentsFragment with the same type and that category. It does nothing when there are
	 * no categories.
	 */
	private void addCategories() {
		List<String> categories = this.getAllDocumentCategories();
		if (!categories.isEmpty()) {
			ListView list = (ListView) findViewById(android.R.id.list);
			JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
			// The header colour comes from the "default" list metrics' section-header
			// background-color.
			int headerBg = Color.parseColor(listMetrics.optJSONObject("section-header").optString("background-color"));
			
			View header = ListUtils.getListSeparator(activity);
			TextView headerText = (TextView) header.findViewById(R.id.list_header_title);
			headerText.setText(SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%"));
			header.setBackgroundColor(headerBg);
			list.addHeaderView(header);
			
			for (String cat : categories) {
				View v = ListUtils.getListLayout(activity);
				TextView title = (TextView) v.findViewById(R.id.list_complex_title);
				title.setText(cat);
				ListUtils.enforceTextSizeLimits(activity, title);
				v.setTag(cat);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putString("category", (String) v.getTag());
						b.putString("type", type);
						ShowDocumentsFragment f = new ShowDocumentsFragment();
						f.setArguments(b);
						if(activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity)activity).addFragment(ShowDocumentsFragment.this, f);
						}
					}
				});
				// Category rows are header views, so HeaderViewListAdapter returns null for them
				// and onItemClick ignores them.
				list.addHeaderView(v);
				ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, arrow, options);
			}
			
			View footer = ListUtils.getListSeparator(activity);
			headerText = (TextView) footer.findViewById(R.id.list_header_title);
			if (this.type != null && this.type.toLowerCase().equals("daily")) {
				headerText.setText("All " + SyncEngine.localizeString(activity, "Show Dailies"));
			} else {
				headerText.setText("All " + SyncEngine.localizeString(activity, "Show Documents"));
			}
			ListUtils.enforceTextSizeLimits(activity, headerText);
			footer.setBackgroundColor(headerBg);
			// Swallow clicks so the separator doesn't act as a list item
			footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			footer.setMinimumHeight(0);
			list.addHeaderView(footer);
		}
	}
	
	/**
	 * Returns distinct, non-empty category names for the current type, sorted. For example, the
	 * rows "B", "A", "B" and "" give ["A", "B"].
	 */
	private List<String> getAllDocumentCategories() {
		List<String> categories = new ArrayList<String>();
		FMDatabase fmdb = FMDatabase.getDatabase(activity);
		String query = "SELECT dc.name FROM documents d JOIN documentCategories dc ON d.serverId = dc.documentId WHERE d.type = ?";
		QueryResults qr = fmdb.rawQuery(query, new String[] {type});
		
		while (qr.moveToNext()) {
			String category = qr.getString(0);
			// isNull is tested before length(), so a null name short-circuits before it could be
			// dereferenced.
			if (!qr.isNull(0) && category.length() > 0 && !categories.contains(category)) {
				categories.add(category);
			}
		}
		Collections.sort(categories);
		return categories;
	}
	
	
	@Override
	public void downloadsChanged() {
		// The callback's thread is not fixed, so the refresh is posted through the Handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateList();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header and separator positions give null through the ListView's header-wrapping adapter,
		// hence the null check.
		Document document = (Document) parent.getAdapter().getItem(position);
		if (document == null) return;
		handleDocumentAction(activity, document.url);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// The delete dialog appears only when a completed download matches both the url and the
		// name. It returns true to consume the long press, and false in every other case so the
		// press stays unhandled.
		Document document = (Document) parent.getAdapter().getItem(position);
		if (document == null) return false;
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM userDownloads WHERE completed = 1 AND url = ? AND name = ?", new String[] {document.url, document.name});
			if (cursor.moveToFirst()) {
				final String downloadId = cursor.getString(0);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "What would you like to do?")));
				builder.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadsManager.deleteDownloadedFile(downloadId, activity);
						// Refreshes the download map so the deleted row loses its arrow.
						updateList();
					}
				});
				builder.show();
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
		timer = new Timer();
		// The first tick runs at once, then every second. TimerTask runs on the Timer's own
		// thread, so the view work is posted to the Handler.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						updateList();
					}
				});
			}
		}, 0, 1000);
	}
	
	@Override
	public void onStop() {
		// Stopping the timer and unregistering before super.onStop means no more refreshes are
		// queued once the fragment has stopped.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	/**
	 * Looks the document up by URL and returns with no menu if none matches. It builds two
	 * parallel lists: label i names action i. A completed download adds Open. A download row that
	 * is not complete adds neither Open nor Download. No download row adds Download. Email is
	 * always added, and Take Notes is added when the feature is enabled.
	 */
	public void handleDocumentAction(final Context ctx, String url) {
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT documents.serverId,  documents.url, documents.name FROM documents WHERE url = ?", new String[] {url});
		if (!qr.moveToFirst()) {
			return;
		}

		final String documentId = qr.getString(0);
		// This is documents.url, the same value as url. It becomes the body of the email.
		final String permalink = qr.getString(1);
		final String name = qr.getString(2);

		final ArrayList<String> labels = new ArrayList<String>();
		final ArrayList<DialogInterface.OnClickListener> actions = new ArrayList<DialogInterface.OnClickListener>();
		Cursor cursor = null;

		// Open or download
		cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {url});
		if (cursor.moveToFirst()) {
			if (!cursor.isNull(0) && cursor.getInt(0) == 1 ) {
				final String path = cursor.getString(2);
				labels.add(SyncEngine.localizeString(ctx, "Open"));
				final Context f_ctx = ctx;
				actions.add(new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
					try{UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
					} catch (Exception e) {}
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							i.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
						}  else {
							i.setDataAndType(Links.createFileUri(activity,new File(path)), "application/pdf");
							i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}

						disableSplashScreen();

						// Any failure here, including having no PDF viewer, is caught below and
						// shown as an alert.
						activity.startActivity(Intent.createChooser(i, "Open PDF:"));
					} catch (Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
						new AlertDialog.Builder(f_ctx)
							.setTitle(SyncEngine.localizeString(f_ctx, "pdfApplicationNotFound", "Required Application Not Found"))
							.setMessage(SyncEngine.localizeString(f_ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
							.setNegativeButton(SyncEngine.localizeString(f_ctx, "OK", "OK"), null)
							.create()
							.show();
					}
				}});
			}
		} else {
			final Context f_ctx = ctx;
			final String f_url = url;
			labels.add(SyncEngine.localizeString(ctx, "Download"));
			actions.add(new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
				// The download is queued only once ConnectivityCheck reports a connection.
				// updateList then shows the row as queued.
				ConnectivityCheck.isConnected(f_ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						UserDatabase.logAction(f_ctx, "Downloading Show Document", documentId);
						DownloadsManager.addDownload(f_ctx, "document", documentId, null, documentId, name, f_url);
						updateList();
					}
				});
			}});
		}
		cursor.close();

		// Email
		labels.add(SyncEngine.localizeString(ctx, "Email"));
		final Context f_ctx = ctx;
		actions.add(new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int which) {
			UserDatabase.logAction(f_ctx, "Emailing Show Document", documentId);

			disableSplashScreen();

			Intent i = new Intent(Intent.ACTION_VIEW);
			// Uri.encode escapes the name and link so that spaces or '&' do not break the mailto
			// query. For example, "A & B" becomes "A%20%26%20B".
			Uri uri = Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(permalink));
			i.setData(uri);
			try {
				f_ctx.startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}});

        // Take Notes
		if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
        	labels.add(PDFViewer.getHandoutButtonText(ctx, documentId, "document"));
        	actions.add(new DialogInterface.OnClickListener() {public void onClick(DialogInterface d, int which) {
    			disableSplashScreen();
        		PDFViewer.handlePDFAction(f_ctx, documentId, "document");
        	}});
        }

		Ui.showHandoutMenu(ctx, labels, actions);
    }

	/**
	 * onPreExecute and onPostExecute run on the UI thread; doInBackground reads the arguments and
	 * runs setupList off it.
	 */
	private class InitializeDocumentsTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		public void onPreExecute() {
			imageLoader = ImageLoader.getInstance();
			options = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The arguments must be set. A "category" key takes priority, and "id" is read only
			// when it is missing.
			Bundle args = getArguments();
			type = args.getString("type");
			if (args.containsKey("category")) {
				category = args.getString("category");
			} else if (args.containsKey("id")) {
				documentId = args.getString("id");
			}
			// Matches "daily" in any letter case. This choice sets both the title and the logged
			// list name.
			if (type != null && type.toLowerCase().equals("daily")) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Dailies"));
	    		UserDatabase.logAction(activity, SyncEngine.localizeString(activity, "Dailies List"), category);
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Documents"));
	    		UserDatabase.logAction(activity, SyncEngine.localizeString(activity, "Documents List"), category);
			}
   			setupList();
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
    		// Headers are added before setAdapter. Older ListView versions reject addHeaderView
    		// after an adapter is set, and categoriesAdded keeps a rerun from adding them again.
    		if ((category == null || category.length() == 0) && documentId == null && !categoriesAdded) {
    			categoriesAdded = true;
				addCategories();
			}
    		
    		ListView list = (ListView) parentView.findViewById(android.R.id.list);
    		list.setAdapter(ShowDocumentsFragment.this.adapter);
    		list.setOnItemClickListener(ShowDocumentsFragment.this);
    		list.setOnItemLongClickListener(ShowDocumentsFragment.this);
    		registerForContextMenu(list);
		}
	}
	
	
    /**
     * completed means the file is on the device. When it is not completed, an amount above zero
     * shows "Downloading", and a null or zero amount shows "Queued".
     */
    class DownloadStatus {
    	public boolean completed;
    	public Long amountCompleted;
    }
    
    /**
     * Reads the fragment's current downloaded map each time a row is bound. Swapping the map and
     * calling invalidateViews is therefore enough to refresh the statuses.
     */
    private class ShowDocumentsAdapter extends BaseAdapter {

    	Context ctx;
    	List<Document> documents;
    	
    	public ShowDocumentsAdapter(Context ctx, List<Document> documents) {
    		this.ctx = ctx;
    		this.documents = documents;
    	}
    	
		@Override
		public int getCount() {
			return this.documents.size();
		}

		@Override
		public Object getItem(int position) {
			return this.documents.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions; no database id is used.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ListViewHolder holder;

			// A new row looks up its child views once and keeps them in a holder on its tag. The
			// disclosure icon also loads only once, when the row is first created.
			if (v == null) {
				v = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) v.findViewById(R.id.button);
				holder.progressBar = (ProgressBar) v.findViewById(R.id.progressRight);
				holder.progressBar.setIndeterminate(true);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);

				imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
				
				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}
			
			boolean downloading = false;
			Document document = documents.get(position);
			if (document != null) {
				holder.listTitle.setText(document.name);
				ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
				
				// With no status, the caption and arrow are hidden. With a completed status, only
				// the arrow shows. Any other status hides the arrow and shows a caption plus the
				// progress spinner.
				DownloadStatus status = downloaded.get(document.name);
				if (status == null || status.completed){
					holder.listCaption.setVisibility(View.GONE);
					if (status == null || !status.completed) {
						holder.arrow.setVisibility(View.GONE);
					} else {
						holder.arrow.setVisibility(View.VISIBLE);
					}
				} else {
					downloading = true;
					holder.arrow.setVisibility(View.GONE);
					holder.listCaption.setVisibility(View.VISIBLE);
					if (status.amountCompleted != null && status.amountCompleted > 0) {
						holder.listCaption.setText(SyncEngine.localizeString(activity, "Downloading"));
					} else {
						holder.listCaption.setText(SyncEngine.localizeString(activity, "Queued"));
					}
				}

				if (document.url != null && document.url.endsWith(".pdf")) {
					v.findViewById(R.id.button).setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.button)).setImageResource(R.drawable.pdf);
				}
			} else {
				downloading = false;
			}

			if (downloading) {
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
			}

			return v;
		}
    	
    }

	/**
	 * Each call starts its own task with its own map. The map is read in the background and
	 * assigned on the UI thread, so getView never sees a half-filled map.
	 */
	public void updateList() {
		new AsyncTask<Void, Void, Void>() {
			private final Map<String, DownloadStatus> fresh = new HashMap<String, DownloadStatus>();
			@Override
			public Void doInBackground(Void... v) {
				// A new map is filled, not cleared, so the adapter keeps reading the old map
				// until the reference is swapped on the UI thread.
				
				Cursor cursor = null;
				try {
					cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT name, completed, amountCompleted FROM userDownloads", null);
					
					while(cursor.moveToNext()) {
						DownloadStatus ds = new DownloadStatus();
						ds.completed = cursor.getInt(1) == 1;
						ds.amountCompleted = cursor.isNull(2) ? null : cursor.getLong(2);
						fresh.put(cursor.getString(0), ds);
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) cursor.close();
				}
				return null;
			}
			@Override
			public void onPostExecute(Void v) {
				// The swap happens on the UI thread. Redrawing the visible rows is enough to pick
				// it up, because the adapter reads this field directly.
				downloaded = fresh;
				ListView list = (ListView) parentView.findViewById(android.R.id.list);
				if (list != null) {
					list.invalidateViews();
				}
			}
		}.execute();
	}
	
}
