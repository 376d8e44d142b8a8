/*
 * Shows the user's downloads as a sectioned list: rows already in the userDownloads table, grouped
 * by owner, followed by one section of files attached to bookmarked abstracts, events, exhibitors
 * and products that are not yet in that table. onStart registers the fragment as a
 * DownloadsManager listener and calls refreshList, which runs InitializeDownloadsTask to build a
 * new SeparatedListAdapter off the main thread. It also starts a one-second timer whose ticks run
 * UpdateDownloadsTask, which reloads only the progress map and redraws the rows. A tap either
 * queues a download after a confirmation and a connectivity check, or opens the finished file
 * according to its type. A long tap toggles a multi-select delete mode that swaps the action bar
 * buttons and is read by the row adapter, and onStop cancels the timer and any pending rebuild.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.Utils.Ui;
import com.talnora.android.followme.abstracts.AbstractDetailFragment;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment itself is the list's click and long-click listener and the DownloadsManager change
 * listener, so all three callbacks share the fields below.
 */
public class DownloadsFragment extends TimedFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DownloadsManager.DownloadListener {
	public static final String TAG = "DownloadsFragment";
	/**
	 * True while at least one row is selected for bulk deletion; it selects which buttons
	 * populateActionBarMenuItems builds and whether getView draws check marks.
	 */
	boolean isDeleteMode = false;
	/**
	 * Set to true when the userDownloads query in addDownloadedItems returns at least one row, and
	 * to false when it returns none.
	 */
	boolean hasDownloadedItems = false;
	/**
	 * Built only outside delete mode; InitializeDownloadsTask enables it or tints it gray
	 * depending on whether any bookmark downloads were found.
	 */
	ImageView downloadAll;
	/**
	 * Replaced with a new synchronized list at the start of every InitializeDownloadsTask, filled
	 * by addDownloadOptions, then used both as the backing list of the last section and as the
	 * source for downloadAll.
	 */
	List<DownloadItem> bookmarkDownloads;

	/**
	 * Created lazily on the first showProgressDialog call and reused afterwards.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Non-null only between onStart and onStop; onStop cancels it and sets it back to null.
	 */
	Timer timer;
	String nothingText;
	String language;
	/**
	 * Maps a userDownloads rowid to its amountCompleted. getView reads it to choose between a
	 * progress bar and the Queued caption, and each call of getDownloadProgress or
	 * addDownloadedItems replaces it with a new map.
	 */
	Map<Long, Long> downloadProgress;
	/**
	 * Section label of the cursor row being read in addDownloadedItems; compared with
	 * previousSection to detect where one group ends.
	 */
	String currentSection;
	String previousSection;
	/**
	 * Rowids of the rows selected in delete mode; bulkDelete consumes and clears them.
	 */
	List<Long> deleteIds;
	/**
	 * Lets refreshList keep at most one InitializeDownloadsTask unfinished at a time, and lets
	 * onStop cancel it.
	 */
	AsyncTask<Void, Void, Void> refreshTask = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment; the
	 * timer posts through it so updateList does not run on the timer's own thread.
	 */
	Handler handler = new Handler();

	/**
	 * Scroll position recorded by the scroll listener and reapplied in setupDownloadsList, so a
	 * rebuilt adapter does not jump back to the top.
	 */
	int listPosn = 0;
	int top = 0;
	
	public DownloadsFragment() {
		// fragmentTag is an inherited field; it is set here so the fragment carries the same tag
		// as the TAG constant.
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Delegates to the inherited overload, passing the downloads layout to inflate.
		return onCreateView(inflater, container, savedInstanceState, R.layout.downloads);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Downloads");

		// init looks up the list inside parentView, so it runs here, after the view has been
		// created, not in the constructor.
		init();
	}

	/**
	 * DownloadListener callback: any change the manager reports triggers a full rebuild through
	 * refreshList, subject to the same guards.
	 */
	public void downloadsChanged() {
		refreshList();
	}

	private void init() {
		// The loading dialog shown here stays up until InitializeDownloadsTask.onPostExecute
		// dismisses it.
		showProgressDialog();
		setActionBarTitle(SyncEngine.localizeString(activity, "Downloads"));

		language = SyncEngine.getLanguage(activity);
		deleteIds = new ArrayList<Long>();
		// The two-argument localizeString form passes an English default text along with the key.
		nothingText = SyncEngine.localizeString(activity, "downloadHelpText",
				"Handouts and videos will appear here once you download them.");
		// The list uses the platform id android.R.id.list, and the empty-state text uses
		// android.R.id.empty.
		ListView downloadsList = (ListView) parentView.findViewById(android.R.id.list);
		downloadsList.setOnItemClickListener(this);
		downloadsList.setLongClickable(true);
		downloadsList.setOnItemLongClickListener(this);

		// Both callbacks record the same two values: the adapter position of the first visible row
		// and that row's top edge relative to the list padding. For example, a first child whose
		// top is 40 pixels in a list with 10 pixels of top padding gives top = 30.
		downloadsList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listPosn = view.getFirstVisiblePosition();
				View v = view.getChildAt(0);
				// getChildAt(0) is null when the list has no visible rows, so the offset falls
				// back to 0.
				top = (v == null) ? 0 : (v.getTop() - view.getPaddingTop());
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listPosn = view.getFirstVisiblePosition();
				View v = view.getChildAt(0);
				top = (v == null) ? 0 : (v.getTop() - view.getPaddingTop());
			}
		});
	}

	@Override
	protected void showProgressDialog() {
		// The dialog is built once and made cancelable so the user can dismiss it with back; later
		// calls only show it again.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}

	@Override
	protected void dismissProgressDialog() {
		// Dismiss only when it exists and is on screen, so a call before showProgressDialog or a
		// second call does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// From here on, every change reported by the DownloadsManager calls downloadsChanged,
		// until onStop removes the listener.
		DownloadsManager.addListener(this);
		refreshList();

		// A cancelled java.util.Timer cannot accept new tasks, so onStop discards it and every
		// start creates a new one.
		if (timer == null) {
			timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// TimerTask.run executes on the Timer's background thread; posting to handler
					// moves updateList, and the AsyncTask it starts, onto the handler's thread.
					handler.post(new Runnable() {
						public void run() {
							updateList();
						}
					});
				}
			};
			// First run immediately (delay 0), then repeated every 1000 ms.
			timer.schedule(timerTask, 0, 1000);
		}
	}

	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// A rebuild still running is cancelled with interruption allowed; its onPostExecute is
		// skipped because cancelled AsyncTasks deliver onCancelled instead.
		if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshTask.cancel(true);
		}
		super.onStop();
	}

	/**
	 * Refreshes only progress values and redraws rows, without rebuilding the adapter. It is
	 * skipped while the fragment is detached, not the active fragment, or while the download
	 * manager is not running, and each call starts a new UpdateDownloadsTask without waiting for
	 * earlier ones.
	 */
	protected void updateList() {
		if (!isAdded() || !isActiveFragment()) {
			return;
		}

		if (DownloadsManager.isRunning()) {
			new UpdateDownloadsTask().execute();
		}
	}

	/**
	 * Rebuilds the whole list. Unlike updateList it does not require the fragment to be active,
	 * and it does nothing while an earlier InitializeDownloadsTask is unfinished; a request that
	 * arrives then is not queued.
	 */
	protected void refreshList() {
		if (!isAdded()) {
			return;
		}

		if (DownloadsManager.isRunning() && (refreshTask == null || refreshTask.getStatus() == AsyncTask.Status.FINISHED)) {
			refreshTask = new InitializeDownloadsTask();
			refreshTask.execute();
		}
	}

	/**
	 * Outside delete mode the bar holds a single download-all image button; in delete mode it
	 * holds Delete and Cancel text buttons instead.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> leftViews) {
		if (!isDeleteMode) {
			downloadAll = new ImageView(activity);
			downloadAll.setClickable(true);
			downloadAll.setImageResource(R.drawable.downloads_square);
			downloadAll.setScaleType(ImageView.ScaleType.FIT_XY);
			// bookmarkDownloads is null until the first InitializeDownloadsTask runs, so the
			// button can start disabled and is enabled later by that task.
			downloadAll.setEnabled(bookmarkDownloads != null && bookmarkDownloads.size() > 0);
			downloadAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Checked again at click time because bookmarkDownloads may have been replaced
					// by a later refresh since the button was built.
					if (bookmarkDownloads != null && bookmarkDownloads.size() > 0) {
						UserDatabase.logAction(activity, "Download All Button Clicked");
						downloadAll();

						AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
						alertDialog.setTitle(SyncEngine.localizeString(activity, "Download"));
						alertDialog.setMessage(SyncEngine.localizeString(activity, "All bookmarked items have been queued for download"));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, SyncEngine.localizeString(activity, "OK"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						alertDialog.show();
					}
				}
			});
			leftViews.add(downloadAll);
		} else {
			TextView deleteButton = new TextView(activity);
			deleteButton.setText(SyncEngine.localizeString(activity, "Delete"));
			deleteButton.setClickable(true);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					displayDeleteConfirmation();
				}
			});

			leftViews.add(deleteButton);

			TextView cancelButton = new TextView(activity);
			cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
			cancelButton.setClickable(true);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel leaves delete mode and drops the whole selection; updateActionBarMenu
					// restores the normal button and invalidateViews removes the check marks from
					// visible rows.
					isDeleteMode = false;
					deleteIds.clear();
					updateActionBarMenu();
					ListView downloadsList = (ListView) parentView.findViewById(android.R.id.list);
					downloadsList.invalidateViews();
				}
			});

			leftViews.add(cancelButton);
		}
	}

	/**
	 * Confirmation dialog for bulk deletion; only the positive button changes anything.
	 */
	protected void displayDeleteConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(SyncEngine.localizeString(activity, "downloadBulkDeleteTitle",
			"Delete Downloads"));
		builder.setMessage(SyncEngine.localizeString(activity, "downloadBulkDeleteText",
			"The selected items will be permanently deleted from this device."));

		builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// bulkDelete runs first and clears deleteIds itself; leaving delete mode and
				// rebuilding the menu follow so the normal button returns.
				bulkDelete();
				dialog.dismiss();
				isDeleteMode = false;
				updateActionBarMenu();
				ListView downloadsList = (ListView) parentView.findViewById(android.R.id.list);
				downloadsList.invalidateViews();
			}
		});

		builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Deletes each selected row through the DownloadsManager, passing the rowid as a string, then
	 * clears the selection and rebuilds the list. With an empty selection only the rebuild
	 * happens.
	 */
	protected void bulkDelete() {
		for (Long id : deleteIds) {
			DownloadsManager.deleteDownloadedFile(Long.toString(id), activity);
		}
		deleteIds.clear();
		refreshList();
	}

	/**
	 * Queues every bookmark download once the connectivity check calls back. Abstract items pass
	 * serverId in the slot other types use for owningId, null for the owning name, and owningId in
	 * the slot others use for serverId, matching the argument order used for abstracts in
	 * handleDownloadOptionClick.
	 */
	protected void downloadAll() {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				// The global full-paper lock is read once per call; each abstract also checks its
				// own feature name, abstract::<owningId>::abstractFullPaper, and a locked abstract
				// is skipped without a message.
				boolean commonAbstractDownloadLocked = SyncEngine.isFeatureLocked(activity, "abstractFullPaper", false);
				for (DownloadItem bookmarkDownload : bookmarkDownloads) {
					// Item types hold localized display labels, so the comparison is against the
					// localized Abstract label rather than a fixed string.
					if (SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").equals(bookmarkDownload.type)) {
						String specificFeatureName = "abstract::" + bookmarkDownload.owningId + "::abstractFullPaper";
						boolean specificAbstractDownloadLocked = SyncEngine.isFeatureLocked(activity, specificFeatureName, false);
						if (commonAbstractDownloadLocked || specificAbstractDownloadLocked) {
							continue;
						}
						DownloadsManager.addDownload(activity, getDownloadItemType(bookmarkDownload), bookmarkDownload.serverId,
								null, bookmarkDownload.owningId, bookmarkDownload.name, bookmarkDownload.url);
					} else {
						DownloadsManager.addDownload(activity, getDownloadItemType(bookmarkDownload), bookmarkDownload.owningId,
								bookmarkDownload.owningName, bookmarkDownload.serverId, bookmarkDownload.name, bookmarkDownload.url);
					}
				}
				// Refresh progress right away instead of waiting for the next timer tick.
				updateList();
			}
		});
	}

	/**
	 * Runs on the InitializeDownloadsTask background thread. The order matters: addDownloadedItems
	 * fills urlParams with the URL of every stored download, and addDownloadOptions then uses that
	 * list to leave those files out of the bookmark section.
	 */
	private SeparatedListAdapter getAdapter() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<String> urlParams = new ArrayList<String>();
		addDownloadedItems(adapter, urlParams);
		addDownloadOptions(adapter, urlParams);
		return adapter;
	}

	private void setupDownloadsList(ListAdapter adapter) {
		ListView downloadsList = (ListView) parentView.findViewById(android.R.id.list);
		downloadsList.setAdapter(adapter);
		// The scroll position is reapplied only when the list was scrolled; at position 0 with
		// offset 0 the new adapter already starts there.
		if (listPosn > 0 || top > 0)
			downloadsList.setSelectionFromTop(listPosn, top);
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(nothingText);
		// The empty-state text is shown only when the new adapter reports a count of zero.
		updateNothingVisibility(nothing, adapter.getCount());
	}

	private void updateNothingVisibility(TextView nothing, int listSize) {
		if (listSize == 0) {
			nothing.setVisibility(View.VISIBLE);
		} else {
			nothing.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces downloadProgress with a new map holding rowid to amountCompleted for every
	 * userDownloads row with status 0. If the query throws, the exception is reported silently and
	 * the map keeps only the rows read before the failure.
	 */
	protected void getDownloadProgress() {
		Cursor c = null;
		downloadProgress = new HashMap<Long, Long>();
		try {
			c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT rowid, amountCompleted FROM userDownloads " 
					+ "WHERE status = 0", null);
			while (c.moveToNext()) {
				downloadProgress.put(c.getLong(0), c.getLong(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Groups stored downloads (excluding preloaded and document rows) into adapter sections.
	 * Sorting by upper-cased owner and then name keeps each owner's rows next to each other, so a
	 * new section starts whenever the label changes. Example: owners A, A, B give a section A with
	 * two items, flushed when the B row is read, and a section B with one item, flushed after the
	 * loop.
	 */
	protected void addDownloadedItems(SeparatedListAdapter adapter, List<String> urlParams) {
		List<DownloadItem> cachedItemsByType = new ArrayList<DownloadItem>();
		SimpleDateFormat sdf = Temporal.getDateTimeFormat(activity);
		Cursor c = null;
		downloadProgress = new HashMap<Long, Long>();
		try {
			// Columns are read by index below, so the SELECT order (rowid 0, name 1, type 2,
			// owningName 3, url 4, lastAttempt 5, completed 6, amountCompleted 7, totalSize 8,
			// owningServerId 9, status 10) must stay in step with those indexes.
			c = UserDatabase.getDatabase(activity).rawQuery(
                "SELECT rowid, name, type, owningName, url, lastAttempt, completed, " +
                "amountCompleted, totalSize, owningServerId, status FROM userDownloads " +
                "WHERE (preloaded IS NULL OR preloaded <> 1) AND type != 'document' " +
			    "ORDER BY upper(owningName), upper(name)", null);
			// The first row is handled outside the loop so previousSection is seeded before any
			// comparison; an empty cursor goes to the else branch and adds no sections.
			if (c.moveToFirst()) {
				hasDownloadedItems = true;
				currentSection = getSectionForRow(c);
				String dlType = c.getString(2);
				Long rowid = c.getLong(0);
				String name = c.getString(1);
				String owningName = c.getString(3);
				String url = c.getString(4);
				// lastAttempt is read as milliseconds since the epoch and formatted with the app's
				// date-time format for the row caption.
				Date date = new Date(c.getLong(5));
				String dateString = sdf.format(date);
				Boolean completed = (c.getInt(6) == 1);
				Long amountCompleted = c.getLong(7);
				Long totalSize = c.getLong(8);
				String owningId = c.getString(9);
				int status = c.getInt(10);
				DownloadItem item = new DownloadItem(rowid, name, dlType, owningName, url, dateString, completed, amountCompleted,
						totalSize, owningId, status);
				// A progress entry is added here only when this first row is not complete; rows
				// read inside the loop below get their entries from getDownloadProgress on the
				// timer ticks.
				if (!item.completed) 
					downloadProgress.put(item.rowid, item.amountCompleted);
				cachedItemsByType.add(item);
				previousSection = currentSection;

				// Every stored URL is collected, whatever its section, so addDownloadOptions can
				// exclude it from the bookmark options.
				urlParams.add(c.getString(4));

				while (c.moveToNext()) {
					currentSection = getSectionForRow(c);
					if (isDownloadInNewSection()) {
						// The finished group is added under the previous label, because
						// currentSection already belongs to the row just read.
						adapter.addSection(previousSection, new DownloadsListAdapter(activity, cachedItemsByType));
						// A new list is needed because the previous one now backs the section just
						// added to the adapter.
						cachedItemsByType = new LinkedList<DownloadItem>();
					}

					dlType = c.getString(2);

					previousSection = currentSection;

					rowid = c.getLong(0);
					name = c.getString(1);
					owningName = c.getString(3);
					url = c.getString(4);
					date = new Date(c.getLong(5));
					dateString = sdf.format(date);
					completed = (c.getInt(6) == 1);
					amountCompleted = c.getLong(7);
					totalSize = c.getLong(8);
					owningId = c.getString(9);
					status = c.getInt(10);
					item = new DownloadItem(rowid, name, dlType, owningName, url, dateString, completed, amountCompleted, totalSize,
							owningId, status);
					cachedItemsByType.add(item);
					
					urlParams.add(c.getString(4));
				}
				// The last group is never followed by a label change, so it is flushed after the
				// loop.
				adapter.addSection(previousSection, new DownloadsListAdapter(activity, cachedItemsByType));
			}
			else {
				hasDownloadedItems = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Appends to bookmarkDownloads the downloadable files of bookmarked abstracts, events,
	 * exhibitors and products whose URL is not already among the stored downloads, and then adds
	 * them as one sorted section. Each query binds its parameters in the same order as its
	 * question marks: time values first, then owner ids, then the stored URLs.
	 */
	protected void addDownloadOptions(SeparatedListAdapter adapter, List<String> urlParams) {
		// One placeholder per stored URL, shared by every NOT IN clause below.
		String urlPlaceholders = QueryBuilder.createQueryPlaceholders(urlParams.size());
		// Current time in whole seconds, bound as text; for example 1700000000123 ms divided by
		// 1000 gives "1700000000".
		String nowSQL = Long.toString(new Date().getTime() / 1000);

		List<String> abstractServerIds = UserDatabase.getBookmarkedAbstractIds(activity);
		if (abstractServerIds.size() > 0) {
			List<String> abstractUrlParameters = new ArrayList<String>();
			abstractUrlParameters.addAll(abstractServerIds);
			abstractUrlParameters.addAll(urlParams);
			// Bookmarked abstract ids come first to fill the IN list, followed by the stored URLs
			// for the NOT IN list.
			String[] abstractParams = abstractUrlParameters.toArray(new String[abstractUrlParameters.size()]);
			String abstractPlaceholders = QueryBuilder.createQueryPlaceholders(abstractServerIds.size());

			try {
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT abstracts.serverId, abstracts.name, " 
                            + "abstracts.fullAbstract FROM abstracts "
							+ "WHERE fullAbstract IS NOT NULL AND fullAbstractIsDownload = 1 "
							+ "AND abstracts.serverId IN (" + abstractPlaceholders + ") "
							+ "AND abstracts.fullAbstract NOT IN (" + urlPlaceholders + ") "
							+ "ORDER BY abstracts.name", abstractParams);
				while (c.moveToNext()) {
					DownloadItem item = new DownloadItem(c.getString(0), c.getString(1),
							SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts"), "", c.getString(2), c.getString(0));
					item.serverId = c.getString(1);
					bookmarkDownloads.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			// The abstracts are added as a section together with the other bookmarked items at the
			// end of this method.
		}

		// When event handouts are locked, the whole event branch below is skipped.
		boolean eventHandoutsLocked = SyncEngine.isFeatureLocked(activity, "eventHandouts", false);

		List<String> eventServerIds = UserDatabase.getBookmarkedEventIds(activity);
		if (eventServerIds.size() > 0 && !eventHandoutsLocked) {
			List<String> eventUrlParameters = new ArrayList<String>();
			// The time value is bound twice, once for holdUntil < ? and once for removeAfter > ?,
			// so a handout appears only after its hold time and before its removal time.
			eventUrlParameters.add(nowSQL);
			eventUrlParameters.add(nowSQL);
			eventUrlParameters.addAll(eventServerIds);
			eventUrlParameters.addAll(urlParams);
			String[] eventParams = eventUrlParameters.toArray(new String[eventUrlParameters.size()]);
			String eventPlaceholders = QueryBuilder.createQueryPlaceholders(eventServerIds.size());

			try {
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT DISTINCT handouts.serverId, handouts.title, events.title, handouts.url, events.serverId FROM handouts "
								+ "INNER JOIN events ON events.serverId = handouts.assignedId "
								+ "WHERE (handouts.holdUntil IS NULL OR handouts.holdUntil < ?) "
								+ "AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?) "
								+ "AND events.serverId IN (" + eventPlaceholders + ") "
								+ "AND handouts.url NOT IN (" + urlPlaceholders + ") "
								+ "ORDER BY events.title, handouts.title", eventParams);
				while (c.moveToNext()) {
					// Get translated name
					String name = Translation.getTranslation(activity, "title", c.getString(2), language, c.getString(0));
					bookmarkDownloads.add(new DownloadItem(c.getString(0), c.getString(1),
							SyncEngine.localizeString(activity, "Event"), name, c.getString(3), c.getString(4)));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}

		boolean exhibitorHandoutsLocked = SyncEngine.isFeatureLocked(activity, "exhibitorHandouts", false);

		List<String> exhibitorServerIds = UserDatabase.getBookmarkedExhibitorIds(activity);
		// The exhibitor handout lock only skips the handout query; exhibitor videos are still
		// listed.
		if (exhibitorServerIds.size() > 0) {
			List<String> exhibitorUrlParameters = new ArrayList<String>();
			exhibitorUrlParameters.add(nowSQL);
			exhibitorUrlParameters.add(nowSQL);
			exhibitorUrlParameters.addAll(exhibitorServerIds);
			exhibitorUrlParameters.addAll(urlParams);
			String[] exhibitorParams = exhibitorUrlParameters.toArray(new String[exhibitorUrlParameters.size()]);
			String exhibitorPlaceholders = QueryBuilder.createQueryPlaceholders(exhibitorServerIds.size());
			if (!exhibitorHandoutsLocked) {
				try {
					QueryResults c = FMDatabase.getDatabase(activity).rawQuery(
							"SELECT DISTINCT handouts.serverId, handouts.title, exhibitors.name, handouts.url, exhibitors.serverId FROM handouts "
									+ "INNER JOIN exhibitors ON exhibitors.serverId = handouts.assignedId "
									+ "WHERE (handouts.holdUntil IS NULL OR handouts.holdUntil < ?) "
									+ "AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?) "
									+ "AND exhibitors.serverId IN (" + exhibitorPlaceholders + ") "
									+ "AND handouts.url NOT IN (" + urlPlaceholders + ") "
									+ "ORDER BY exhibitors.name, handouts.title", exhibitorParams);
					while (c.moveToNext()) {
						String name = Translation.getTranslation(activity, "name", c.getString(2), language, c.getString(4));
						bookmarkDownloads.add(new DownloadItem(c.getString(0), c.getString(1),
								SyncEngine.localizeString(activity, "Exhibitor"), name, c.getString(3), c.getString(4)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The video query has no holdUntil or removeAfter conditions, so the two leading time
			// values are removed; each remove(0) drops the current first element, leaving
			// exhibitor ids followed by URLs.
			exhibitorUrlParameters.remove(0);
			exhibitorUrlParameters.remove(0);
			exhibitorParams = exhibitorUrlParameters.toArray(new String[exhibitorUrlParameters.size()]);

			try {
				QueryResults ce = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT DISTINCT videos.serverId, videos.title, exhibitors.name, videos.sourceUrl, exhibitors.serverId FROM videos "
								+ "INNER JOIN exhibitors ON videos.assignedId = exhibitors.serverId "
								+ "WHERE exhibitors.serverId IN (" + exhibitorPlaceholders + ") "
								+ "AND videos.sourceUrl NOT IN (" + urlPlaceholders + ") "
								+ "ORDER BY exhibitors.name, videos.title", exhibitorParams);
				while (ce.moveToNext()) {
					String name = Translation.getTranslation(activity, "name", ce.getString(2), language, ce.getString(4));
					bookmarkDownloads.add(new DownloadItem(ce.getString(0), ce.getString(1),
							SyncEngine.localizeString(activity, "Exhibitor"), name, ce.getString(3), ce.getString(4)));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}

		// Product handouts have no time filter, so the handout and video queries share the same
		// parameter array; the lock again skips only the handout query.
		boolean productHandoutsLocked = SyncEngine.isFeatureLocked(activity, "productHandouts", false);

		List<String> productServerIds = UserDatabase.getBookmarkedProductIds(activity);
		if (productServerIds.size() > 0) {
			List<String> productUrlParameters = new ArrayList<String>();
			productUrlParameters.addAll(productServerIds);
			productUrlParameters.addAll(urlParams);
			String[] productParams = productUrlParameters.toArray(new String[productUrlParameters.size()]);
			String productPlaceholders = QueryBuilder.createQueryPlaceholders(productServerIds.size());
			if (!productHandoutsLocked) {
				try {
					QueryResults c = FMDatabase.getDatabase(activity).rawQuery(
							"SELECT DISTINCT handouts.serverId, handouts.title, products.name, handouts.url, products.serverId "
                                        + "FROM handouts "
							+ "INNER JOIN products ON handouts.assignedId = products.serverId "
							+ "WHERE products.serverId IN (" + productPlaceholders + ") "
							+ "AND handouts.url NOT IN (" + urlPlaceholders + ") "
							+ "ORDER BY products.name, handouts.title", productParams);
					while (c.moveToNext()) {
						String name = Translation.getTranslation(activity, "name", c.getString(2), language, c.getString(4));
						bookmarkDownloads.add(new DownloadItem(c.getString(0), c.getString(1),
								SyncEngine.localizeString(activity, "Product"), name, c.getString(3), c.getString(4)));
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}

			try {
				QueryResults ce = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT DISTINCT videos.serverId, videos.title, products.name, videos.sourceUrl, products.serverId " +
                                     "FROM videos "
                                  + "INNER JOIN products ON videos.assignedId = products.serverId "
									+ "WHERE products.serverId IN (" + productPlaceholders + ") "
                                  + "AND videos.sourceUrl NOT IN (" + urlPlaceholders + ") "
									+ "ORDER BY products.name, videos.title", productParams);
				while (ce.moveToNext()) {
					String name = Translation.getTranslation(activity, "name", ce.getString(2), language, ce.getString(4));
					bookmarkDownloads.add(new DownloadItem(ce.getString(0), ce.getString(1),
							SyncEngine.localizeString(activity, "Product"), name, ce.getString(3), ce.getString(4)));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}

		// All bookmark kinds are merged into one section, ordered by DownloadComparator, and no
		// section is added when nothing was found.
		if (bookmarkDownloads.size() > 0) {
			Collections.sort(bookmarkDownloads, new DownloadComparator());

			adapter.addSection(SyncEngine.localizeString(activity, "Downloads from Bookmarks"), new DownloadsListAdapter(activity, bookmarkDownloads));
		}
	}
	
	/**
	 * Orders by type label, then by owner name with a missing owner placed after any present one,
	 * then by item name. Example: (Event, null, "b") against (Event, "X", "a") returns 1, so the
	 * item owned by X comes first.
	 */
	class DownloadComparator implements Comparator<DownloadItem> {
		@Override
		public int compare(DownloadItem i1, DownloadItem i2) {
		    int typeComparison = i1.type.compareTo(i2.type);
            if (typeComparison != 0) {
                return typeComparison;
            }

			String owner1 = i1.owningName;
			String owner2 = i2.owningName;
			// When both owners are null, neither branch returns and the comparison falls through
			// to the names.
			if (owner1 != null && owner2 != null) {
				int ownerComparison = owner1.compareTo(owner2);
				if (ownerComparison != 0) {
					return ownerComparison;
				}
			} else if (owner1 == null && owner2 != null) {
				return 1;
			} else if (owner2 == null && owner1 != null) {
				return -1;
			}

			String title1 = i1.name;
			String title2 = i2.name;
			return title1.compareTo(title2);
		}
	}
	
	private boolean isDownloadInNewSection() {
		// Plain string equality on section labels; the first row's label seeds previousSection, so
		// this is never called with previousSection unset.
		return !currentSection.equals(previousSection);
	}
	
	/**
	 * Chooses the section label for a userDownloads row: an abstract row (type equals the
	 * localized Abstracts label) uses that label; otherwise the owner name when present; otherwise
	 * "Show Documents" for document rows and "Downloads" for everything else.
	 */
	private String getSectionForRow(Cursor c) {
		if (!c.isNull(2) && c.getString(2).equals(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"))) {
			// Section: Abstracts
			return c.getString(2);
		} else if (!c.isNull(3)) {
			// Section: exhibitor, product, event
			return c.getString(3);
		} else if ("document".equals(c.getString(2))) {
			return SyncEngine.localizeString(activity, "Show Documents");
		} else {
			return SyncEngine.localizeString(activity, "Downloads");
		}
	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also fire. Bookmark options
	 * cannot be selected. A row with status above 1, outside delete mode, gets a dialog to delete
	 * it or start its download again; any other row has its selection toggled.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final DownloadItem item = (DownloadItem) parent.getAdapter().getItem(position);

		if (item.isDownloadOption) {
			return true;
		}

		if (!isDeleteMode && item.status != null && item.status > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "What would you like to do?")));
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadsManager.deleteDownloadedFile(Long.toString(item.rowid), activity);
					refreshList();
				}
			});

			if (item.status != null && item.status > 1) {
				builder.setNeutralButton(SyncEngine.localizeString(activity, "Download"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadsManager.restartDownload(activity, item.rowid);
						refreshList();
					}
				});
			}

			builder.show();
		} else {
			// deleteIds holds Long objects, so contains and remove(Object) compare rowids by
			// value; removing the last selected row leaves delete mode.
			if (deleteIds.contains(item.rowid)) {
				deleteIds.remove(item.rowid);
				if (deleteIds.size() < 1) {
					isDeleteMode = false;
				}
			} else {
				deleteIds.add(item.rowid);
				isDeleteMode = true;
			}
			// The menu is rebuilt and the rows redrawn so the action bar buttons and check marks
			// match the new selection.
			updateActionBarMenu();
			ListView downloadsList = (ListView) parentView.findViewById(android.R.id.list);
			downloadsList.invalidateViews();
		}

		return true;
	}

	/**
	 * Bookmark options and rows with status above 1 go to the download confirmation; any other row
	 * is opened by HandleDownloadedItemTask, which first reads its current state from the
	 * database.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final DownloadItem item = (DownloadItem) parent.getAdapter().getItem(position);
		if (item.isDownloadOption || item.status > 1) {
			handleDownloadOptionClick(item);
		} else {
			new HandleDownloadedItemTask(activity, item).execute();
		}
	}

	/**
	 * Confirms and then queues a download. The slug is derived once, before the dialog, and
	 * captured by the callbacks. After the user presses OK and connectivity is confirmed, the
	 * action is logged and the download is either queued, restarted for a row with status above 1,
	 * or, for a locked abstract, passed to the unlock flow.
	 */
	protected void handleDownloadOptionClick(final DownloadItem item) {
		final String slug = getDownloadItemType(item);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Download"));
		builder.setMessage(item.name);
		builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						try {
							if ("sessionHandout".equals(slug)) {
								UserDatabase.logAction(activity, "Downloading Session Handout", item.owningId, item.serverId);
							} else if ("exhibitorHandout".equals(slug)) {
								UserDatabase.logAction(activity, "Downloading Exhibitor Handout", item.owningId, item.serverId);
							} else if ("productHandout".equals(slug)) {
								UserDatabase.logAction(activity, "Downloading Product Handout", item.owningId, item.serverId);
							} else if ("exhibitorVideo".equals(slug)) {
								UserDatabase.logAction(activity, "Downloading Exhibitor Video", item.owningId, item.serverId);
							} else if ("productVideo".equals(slug)) {
								UserDatabase.logAction(activity, "Downloading Product Video", item.owningId, item.serverId);
							} else if ("abstract".equals(slug)) {
								// Abstracts are logged here only when neither lock applies; for a
								// locked abstract, logging happens inside the unlock callback
								// instead.
								String specificFeatureName = "abstract::" + item.owningId + "::abstractFullPaper";
								boolean specificAbstractDownloadLocked = SyncEngine.isFeatureLocked(activity, specificFeatureName, false);
								boolean commonAbstractDownloadLocked = SyncEngine.isFeatureLocked(activity, "abstractFullPaper", false);
								if (!specificAbstractDownloadLocked && !commonAbstractDownloadLocked) {
									UserDatabase.logAction(activity, "Downloading Abstract", item.serverId);
								}
							}
							if ("abstract".equals(slug)) {
								String specificFeatureName = "abstract::" + item.owningId + "::abstractFullPaper";
								boolean specificAbstractDownloadLocked = SyncEngine.isFeatureLocked(activity, specificFeatureName, false);
								boolean commonAbstractDownloadLocked = SyncEngine.isFeatureLocked(activity, "abstractFullPaper", false);
								// The per-abstract lock is checked before the global one; in
								// either case the download is queued only if the unlock flow runs
								// the callback.
								if (specificAbstractDownloadLocked) {
									AbstractDetailFragment.handlePaperUnlock(activity, specificFeatureName, new Runnable() {
										@Override
										public void run() {
											UserDatabase.logAction(activity, "Downloading Abstract", item.serverId);
											DownloadsManager.addDownload(activity, slug, item.serverId, null, item.owningId, item.name, item.url);
										}
									});
								} else if (commonAbstractDownloadLocked) {
									AbstractDetailFragment.handlePaperUnlock(activity, "abstractFullPaper", new Runnable() {
										@Override
										public void run() {
											UserDatabase.logAction(activity, "Downloading Abstract", item.serverId);
											DownloadsManager.addDownload(activity, slug, item.serverId, null, item.owningId, item.name, item.url);
										}
									});
								}
								else {
									DownloadsManager.addDownload(activity, slug, item.serverId, null, item.owningId, item.name, item.url);
								}
							}
							else if (item.status != null && item.status > 1) {
								DownloadsManager.restartDownload(activity, item.rowid);
							} else {
								DownloadsManager.addDownload(activity, slug, item.owningId, item.owningName, item.serverId, item.name, item.url);
							}
							// Rebuilds the list so the queued item moves from the bookmark section
							// into the stored downloads.
							refreshList();
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}
				});
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Turns an item's display label into the download slug used by DownloadsManager and the open
	 * handlers. Exhibitor and product items become videos when the URL's last dot-separated part
	 * is mp4, ignoring case; for example "talk.MP4" ends in "MP4", lower-cased to "mp4", giving
	 * exhibitorVideo. A type matching none of the labels is returned unchanged.
	 */
	protected String getDownloadItemType(DownloadItem item) {
		String slug = item.type;
		String[] urlParts = item.url.split("\\.");
		String extension = urlParts[urlParts.length - 1].toLowerCase();
		boolean isMp4 = "mp4".equals(extension);
		if (item.type != null) {
			if (SyncEngine.localizeString(activity, "Exhibitor").equals(item.type)) {
				slug = isMp4 ? "exhibitorVideo" : "exhibitorHandout";
			} else if (SyncEngine.localizeString(activity, "Event").equals(item.type)) {
				slug = "sessionHandout";
			} else if (SyncEngine.localizeString(activity, "Product").equals(item.type)) {
				slug = isMp4 ? "productVideo" : "productHandout";
			} else if (SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").equals(item.type)) {
				slug = "abstract";
			}
		}
		return slug;
	}

	/**
	 * Builds the action menu for a stored session, exhibitor or product handout. The background
	 * step checks whether the handout has a removal time; the labels and their actions are then
	 * added to two parallel lists, so each label's index must match its action's index.
	 */
	class HandlePdfTask extends AsyncTask<Void, Void, Boolean> {
		Context ctx;
		DownloadItem downloadItem;

		public HandlePdfTask(Context ctx, DownloadItem downloadItem) {
			this.ctx = ctx;
			this.downloadItem = downloadItem;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			boolean hasExpiration = false;
			// Session and exhibitor handouts run the same handouts-table query; any other type
			// keeps hasExpiration false.
			if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
				hasExpiration = FMDatabase.queryHasResults(activity,
						"SELECT removeAfter FROM handouts WHERE serverId = ? AND removeAfter IS NOT NULL",
						new String[] { downloadItem.serverId });
			} else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
				hasExpiration = FMDatabase.queryHasResults(activity,
						"SELECT removeAfter FROM handouts WHERE serverId = ? AND removeAfter IS NOT NULL",
						new String[] { downloadItem.serverId });
			}
			return hasExpiration;
		}

		@Override
		public void onPostExecute(final Boolean hasExpiration) {
			ArrayList<String> items = new ArrayList<String>();
			final ArrayList<DialogInterface.OnClickListener> actions = new ArrayList<DialogInterface.OnClickListener>();

			items.add(SyncEngine.localizeString(ctx, "Open"));
			actions.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
						UserDatabase.logAction(ctx, "Opening Event Handout", downloadItem.owningId, downloadItem.serverId);
					} else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
						UserDatabase.logAction(ctx, "Opening Exhibitor Handout", downloadItem.owningId, downloadItem.serverId);
					} else if (downloadItem.type.equalsIgnoreCase("productHandout")) {
						UserDatabase.logAction(ctx, "Opening Product Handout", downloadItem.owningId, downloadItem.serverId);
					}

					Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
                    File pdfFile = new File(downloadItem.localPath);
					// This path always builds the file URI through Links.createFileUri and grants
					// read permission, without the SDK version check used elsewhere in this file.
					openPDFIntent.setDataAndType(Links.createFileUri(ctx, pdfFile), "application/pdf");
					openPDFIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Intent intent = Intent.createChooser(openPDFIntent, "Open PDF:");
					startActivity(intent);
				}
			});

			// The external item type is passed to PDFViewer and stays null for types other than
			// the three handout slugs.
			String externalItemType = null;
			if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
				externalItemType = "event";
			} else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
				externalItemType = "exhibitor";
			} else if (downloadItem.type.equalsIgnoreCase("productHandout")) {
				externalItemType = "product";
			}

			// The note-taking entry is added only when that feature is enabled, the item is not a
			// product handout and the handout has no removal time.
			if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)
					&& !downloadItem.type.equalsIgnoreCase("productHandout") && !hasExpiration) {
				items.add(PDFViewer.getHandoutButtonText(ctx, downloadItem.serverId, externalItemType));
				final String finalPdfViewerType = externalItemType;
				actions.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						disableSplashScreen();
						PDFViewer.handlePDFAction(ctx, downloadItem.serverId, finalPdfViewerType);
					}
				});
			}

			items.add(SyncEngine.localizeString(ctx, "Email Handout"));
			actions.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
					// The email carries the item name as subject and its remote URL as body, both
					// URI-encoded, not the local file.
					emailIntent.setData(Uri.parse("mailto:?subject=" + Uri.encode(downloadItem.name) + "&body="
							+ Uri.encode(downloadItem.url)));

					if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
						UserDatabase.logAction(ctx, "Emailing Event Handout", downloadItem.owningId, downloadItem.serverId);
					} else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
						UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", downloadItem.owningId, downloadItem.serverId);
					} else if (downloadItem.type.equalsIgnoreCase("productHandout")) {
						UserDatabase.logAction(ctx, "Emailing Product Handout", downloadItem.owningId, downloadItem.serverId);
					}

					ctx.startActivity(emailIntent);
				}
			});

			Ui.showHandoutMenu(ctx, items, actions);
		}
	}

	/**
	 * Opens a stored download after re-reading its row by rowid in the background, since the list
	 * row may be stale. onPostExecute then branches: the Abstracts label opens a PDF, an .mp4 path
	 * shows an open/email/delete dialog, an .mp3 path starts an audio viewer, handout types go to
	 * HandlePdfTask, and anything else opens as a PDF.
	 */
	class HandleDownloadedItemTask extends AsyncTask<Void, Void, DownloadItem> {
		Context ctx;
		DownloadItem item;

		public HandleDownloadedItemTask(Context ctx, DownloadItem item) {
			this.ctx = ctx;
			this.item = item;
		}

		@Override
		public DownloadItem doInBackground(Void... params) {
			Cursor c = null;
			try {
                DownloadItem updatedItem;
				c = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, localPath, name, url, type, owningServerId, id " +
						           "FROM userDownloads WHERE rowid = ?",new String[] { Long.toString(item.rowid) });
				while (c.moveToNext()) {
					// Only a row whose completed column is not null produces an item; otherwise
					// the task returns null and nothing is opened.
					if (!c.isNull(0)) {
						updatedItem = new DownloadItem();
						updatedItem.name = c.getString(2);
						updatedItem.url = c.getString(3);
						updatedItem.rowid = item.rowid;
						updatedItem.localPath = c.getString(1);
						updatedItem.type = c.getString(4);
						updatedItem.owningId = c.getString(5);
						// serverId is taken from the row's id column, and the type is the stored
						// value, which onPostExecute compares with slugs such as sessionHandout.
						updatedItem.serverId = c.getString(6);
						return updatedItem;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(DownloadItem downloadItem) {
			if (downloadItem == null) {
				return;
			}
			
			// Compared with the localized plural Abstracts label, which is what getSectionForRow
			// also uses for abstract rows.
			if (downloadItem.type.equals(SyncEngine.localizeString(ctx, "Abstracts"))) {
				Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
				File pdfFile = new File(downloadItem.localPath);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    openPDFIntent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
                } else {
                    openPDFIntent.setDataAndType(Links.createFileUri(activity, pdfFile), "application/pdf");
                    openPDFIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
				Intent intent = Intent.createChooser(openPDFIntent, "Open PDF:");
				
				startActivity(intent);
				UserDatabase.logAction(ctx, "Opening Abstract", downloadItem.serverId);
			} else if (downloadItem.localPath.contains(".mp4")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with ") + downloadItem.name + "?");
				builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						disableSplashScreen();
						Intent intent = new Intent(ctx, VideoPlayer.class);
						// The video player receives the local path parsed as a URI rather than a
						// content URI.
						intent.setData(Uri.parse(downloadItem.localPath));
						if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
							UserDatabase.logAction(ctx, "Opening Session Video", downloadItem.owningId, downloadItem.serverId);
						} else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
							UserDatabase.logAction(ctx, "Opening Exhibitor Video", downloadItem.owningId, downloadItem.serverId);
						} else {
							UserDatabase.logAction(ctx, "Opening Video", downloadItem.url);
						}
						startActivity(intent);
					}
				});

				builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
						emailIntent.setData(Uri.parse("mailto:?subject=" + Uri.encode(downloadItem.name) + "&body="
								+ Uri.encode(downloadItem.url)));

						if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
							UserDatabase.logAction(ctx, "Emailing Session Video", downloadItem.owningId, downloadItem.serverId);
						} else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
							UserDatabase.logAction(ctx, "Emailing Exhibitor Video", downloadItem.owningId, downloadItem.serverId);
						} else {
							UserDatabase.logAction(ctx, "Emailing Video", downloadItem.url);
						}
						ctx.startActivity(emailIntent);
					}
				});

				builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadsManager.deleteDownloadedFile(Long.toString(downloadItem.rowid), ctx);
						// updateList redraws rows with fresh progress values; it does not rebuild
						// the adapter.
						updateList();
					}
				});
				builder.show();
			} else if (downloadItem.localPath.contains(".mp3")) {
				Intent playMp3 = new Intent(Intent.ACTION_VIEW);
                File mp3File = new File(downloadItem.localPath);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    playMp3.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
                } else {
                    playMp3.setDataAndType(Links.createFileUri(activity, mp3File), "audio/mp3");
                    playMp3.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
				if (downloadItem.type.equalsIgnoreCase("sessionHandout")) {
					UserDatabase.logAction(ctx, "Opening Session Handout", downloadItem.owningId, downloadItem.serverId);
				} else if (downloadItem.type.equalsIgnoreCase("exhibitorHandout")) {
					UserDatabase.logAction(ctx, "Opening Exhibitor Handout", downloadItem.owningId, downloadItem.serverId);
				} else {
					UserDatabase.logAction(ctx, "Opening Handout", downloadItem.url);
				}
				ctx.startActivity(playMp3);
			} else {
				// Any exception raised while starting the viewer is turned into a dialog asking
				// the user to install an application for this file type.
				try {
					if (downloadItem.type.equalsIgnoreCase("sessionHandout")
							|| downloadItem.type.equalsIgnoreCase("exhibitorHandout")
							|| downloadItem.type.equalsIgnoreCase("productHandout")) {
						// Handout types are not opened directly; HandlePdfTask offers Open,
						// optional notes and Email.
						new HandlePdfTask(ctx, downloadItem).execute();
					} else {
						Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
						File pdfFile = new File(downloadItem.localPath);
		                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
		                    openPDFIntent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
		                } else {
		                    openPDFIntent.setDataAndType(Links.createFileUri(activity, pdfFile), "application/pdf");
		                    openPDFIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                }
						UserDatabase.logAction(ctx, "Opening Handout", downloadItem.url);
						Intent intent = Intent.createChooser(openPDFIntent, "Open PDF:");
						startActivity(intent);
					}
				} catch (Exception e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound",
                            "Required Application Not Found"));
					builder.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer",
                            "Please make sure you have installed an application to view files of this type."));
					builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null);
					AlertDialog dialogPdf = builder.create();

					dialogPdf.show();
				}
			}
		}
	}
	
	/**
	 * Holds onto handout type, name, and url.
	 */
	class DownloadItem {
		/**
		 * Content-database id of a bookmark option; null for rows built from userDownloads.
		 */
		public String serverId;
		/**
		 * Holds a localized display label for bookmark options and for rows stored with one, or a
		 * slug for rows read back by HandleDownloadedItemTask.
		 */
		public String type;
		public String name;
		public String owningName;
		public String owningId;
		public String url;
		/**
		 * userDownloads rowid for stored rows; null for options built with the String-id
		 * constructor.
		 */
		public Long rowid;
		/**
		 * Set only by the stored-row constructor; the other constructors leave it null.
		 */
		public Boolean completed;
		public String date;
		public String localPath;
		/**
		 * True for bookmark entries not yet downloaded, false for rows read from userDownloads.
		 */
		public Boolean isDownloadOption;
		public Long amountCompleted;
		public Long totalSize;
		/**
		 * A value above 1 is shown as Error in getView and offers a restart; options built by the
		 * six-argument constructors leave it null.
		 */
		public Integer status;

		public DownloadItem() {

		}

		/**
		 * Stored-row constructor used by addDownloadedItems; serverId stays null and the item is
		 * marked as not being an option.
		 */
		public DownloadItem(Long Rowid, String Name, String Type, String OwningName, String Url, String date, boolean completed,
							Long amountCompleted, Long totalSize,
							String owningId, int status) {
			rowid = Rowid;
			serverId = null;
			name = Name;
			type = Type;
			this.owningId = owningId;
			owningName = OwningName;
			url = Url;
			this.date = date;
			this.completed = completed;
			this.amountCompleted = amountCompleted;
			this.totalSize = totalSize;
			isDownloadOption = false;
			this.status = status;
		}

		/**
		 * Bookmark-option constructor; rowid stays null, so these items are told apart from stored
		 * rows by serverId.
		 */
		public DownloadItem(String ServerId, String Name, String Type, String OwningName, String Url, String owningId) {
			rowid = null;
			serverId = ServerId;
			name = Name;
			type = Type;
			this.owningId = owningId;
			owningName = OwningName;
			url = Url;
			isDownloadOption = true;
		}
		
		/**
		 * Option constructor keyed by rowid instead of serverId.
		 */
		public DownloadItem(Long Rowid, String Name, String Type, String OwningName, String Url, String owningId) {
			rowid = Rowid;
			serverId = null;
			name = Name;
			type = Type;
			this.owningId = owningId;
			owningName = OwningName;
			url = Url;
			isDownloadOption = true;
		}

		/**
		 * Two items are equal when both have a serverId and those match, otherwise when both have
		 * a rowid and those match; an item with only a serverId never equals one with only a
		 * rowid.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof DownloadItem) {
				DownloadItem item = (DownloadItem) o;
				if (this.serverId != null && item.serverId != null) {
					return this.serverId.equals(item.serverId);
				} else if (this.rowid != null && item.rowid != null) {
					return this.rowid.equals(item.rowid);
				}
			}
			return false;
		}
	}
	
	/**
	 * A dedicated ListAdapter extension for the Downloads list.
	 */
	private class DownloadsListAdapter extends BaseAdapter {
		Context ctx;
		List<DownloadItem> items;

		public DownloadsListAdapter(Context context, List<DownloadItem> items) {
			super();
			ctx = context;
			this.items = items;
		}

		/**
		 * The backing list is shared, not copied, so later changes to it show up in the count.
		 */
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// Returns the userDownloads rowid as the item id, unboxed from the Long field.
			return items.get(position).rowid;
		}

		public boolean hasStableIds() {
			// Ids come from database rowids, which stay the same for a row while the list is
			// shown.
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View thisRow = convertView;

			final ListViewHolder holder;
			// Standard view-holder reuse: a new row caches its child views in a tag, and a
			// recycled row reads them back instead of calling findViewById again.
			if (convertView == null) {
				holder = new ListViewHolder();
				View li = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView) li.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) li.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) li.findViewById(R.id.button);
				holder.progressBar = (ProgressBar) li.findViewById(R.id.progress);
				holder.arrow = (ImageView) li.findViewById(R.id.arrow);
				li.setTag(holder);
                thisRow = li;
			} else {
				holder = (ListViewHolder) thisRow.getTag();
			}
            // Accumulates spoken text for accessibility as the row is filled in; complete() is
            // called further down once all parts are added.
            ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, thisRow);

			DownloadItem item = items.get(position);
			holder.listTitle.setText(item.name);
            cdm.add(item.name);
            cdm.add(item.date);

            // For options the caption reads "type: owner", for example "Event: Keynote", or just
            // the type when there is no owner.
            if (item.isDownloadOption) {
                if (item.type != null) {
					String title = item.type;
					if (item.owningName != null && item.owningName.length() > 0) {
						title += ": " + item.owningName;
					}
                    holder.listCaption.setText(title);
                    holder.listCaption.setVisibility(View.VISIBLE);
                } else {
                    holder.listCaption.setVisibility(View.GONE);
                }
            }
			else {
				holder.listCaption.setText(item.date);
				holder.listCaption.setVisibility(View.VISIBLE);
			}
			
			if (item.isDownloadOption || !item.completed) {			
				holder.listCaption.setTextColor(Color.BLACK);
			}						
			else {
				holder.listCaption.setTextColor(Color.GRAY);
			}
			
			// An incomplete stored row shows Error for status above 1, a progress bar when the
			// progress map has its rowid, and Queued otherwise. For example, totalSize 2000000
			// with 500000 completed fills a quarter of the bar.
			if (!item.isDownloadOption && !item.completed) {
				if (item.status > 1) {
					holder.listCaption.setText(SyncEngine.localizeString(activity, "Error"));
		            holder.listCaption.setVisibility(View.VISIBLE);
		            holder.progressBar.setVisibility(View.GONE);
				} else if (downloadProgress.containsKey(item.rowid)) {
					// The progress bar's maximum is taken from the item's totalSize, and its position
					// from the progress map.
					holder.progressBar.setMax(item.totalSize.intValue());
		            holder.progressBar.setProgress(downloadProgress.get(item.rowid).intValue());
		            holder.progressBar.setVisibility(View.VISIBLE);
		            holder.listCaption.setText(SyncEngine.localizeString(activity, "Downloading"));
		            holder.listCaption.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.listCaption.setText(SyncEngine.localizeString(activity, "Queued"));
                    holder.listCaption.setVisibility(View.VISIBLE);
                }
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.listCaption.setVisibility(View.GONE);
            }
			
			holder.listImage.setVisibility(View.VISIBLE);
			if (item.url != null) {
				holder.listImage.setVisibility(View.VISIBLE);
				// The icon depends on the URL's last dot-separated part, ignoring case; unknown
				// extensions keep the row's layout space but hide the icon.
				String[] urlParts = item.url.split("\\.");
				if ("pdf".equals(urlParts[urlParts.length - 1].toLowerCase())) {
					holder.listImage.setImageResource(R.drawable.pdf);
					cdm.addLocalized("Type: pdf");
				} else if ("mp4".equals(urlParts[urlParts.length - 1].toLowerCase())) {
					holder.listImage.setImageResource(R.drawable.movie);
                    cdm.addLocalized("Type: mp4");
				} else if ("mp3".equals(urlParts[urlParts.length - 1].toLowerCase())) {
					holder.listImage.setImageResource(R.drawable.music);
                    cdm.addLocalized("Type: mp3");
				} else {
					holder.listImage.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.listImage.setVisibility(View.INVISIBLE);
			}
			
			// Completed downloads are shown in bold; options and incomplete rows use normal
			// weight.
			if (!item.isDownloadOption && item.completed) {
				holder.listTitle.setTextColor(Color.BLACK);
				holder.listTitle.setTypeface(null, Typeface.BOLD);

                cdm.addLocalized("Download Complete");
			} else {
				holder.listTitle.setTextColor(Color.BLACK);
				holder.listTitle.setTypeface(null, Typeface.NORMAL);

                cdm.addLocalized("Download in Progress");
			}

            cdm.complete();

			// A check mark appears only on completed rows selected while in delete mode; every
			// other row shows the arrow.
			if (isDeleteMode && !item.isDownloadOption && item.completed && deleteIds.contains(item.rowid)) {
				holder.arrow.setImageResource(R.drawable.checked);
			} else {
				holder.arrow.setImageResource(R.drawable.icon_arrow);
			}

			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			return thisRow;
		}
	}
	
	/**
	 * Runs on each timer tick: reloads the progress map in the background and then redraws the
	 * rows without rebuilding the adapter; the action bar is refreshed only while the fragment is
	 * active.
	 */
	private class UpdateDownloadsTask extends AsyncTask<Void, Void, Void> {
		String nothingText;
		ListAdapter adapter;

		@Override
		protected Void doInBackground(Void... params) {
			nothingText = SyncEngine.localizeString(activity, "downloadHelpText",
				"Handouts and videos will appear here once you download them.");
			getDownloadProgress();

			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// The fragment may have been detached while the query ran, in which case parentView
			// must not be touched.
			if (!isAdded()) {
				return;
			}

			updateDownloadsList();

			if (!isActiveFragment()) {
				return;
			}

			updateActionBarMenu();
		}
		
		private void updateDownloadsList() {
			ListView downloadsList = (ListView) parentView.findViewById(android.R.id.list);
			downloadsList.invalidateViews();
		}
	}

	/**
	 * Rebuilds the whole list: the adapter is assembled on a background thread, then set on the
	 * list on the main thread, where the download-all button is enabled or grayed and the loading
	 * dialog is dismissed.
	 */
	private class InitializeDownloadsTask extends AsyncTask<Void, Void, Void> {
		String nothingText;
		ListAdapter adapter;

		@Override
		protected Void doInBackground(Void... params) {
			nothingText = SyncEngine.localizeString(activity, "downloadHelpText",
				"Handouts and videos will appear here once you download them.");
			// A new list for each rebuild keeps earlier results from being appended twice;
			// addDownloadOptions fills it during getAdapter.
			bookmarkDownloads = Collections.synchronizedList(new ArrayList<DownloadItem>());

			adapter = getAdapter();

			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}

			setupDownloadsList(adapter);

			// The button's state is set only while the fragment is active; the gray tint marks it
			// unavailable when no bookmark downloads exist.
			if (isActiveFragment()) {
				if (bookmarkDownloads != null && bookmarkDownloads.size() > 0) {
					downloadAll.setEnabled(true);
					downloadAll.setColorFilter(null);
				} else {
					downloadAll.setEnabled(false);
					downloadAll.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				}
			}
			dismissProgressDialog();
		}
	}
}
