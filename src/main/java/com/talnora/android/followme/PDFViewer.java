/*
 * Shows a PDF handout as a swipeable series of server-rendered page images, with a bookmark and a
 * note for each page kept in UserDatabase. onCreate turns the stored Document or Handout record
 * into a HandoutWrapper. GetPagesTask then polls the server's split endpoint until the page URLs
 * are ready and hands them to a delegate, which installs PDFViewerFragment. The activity field
 * currentPageNo is shared by the viewer fragment, the pager listener and PDFNotesFragment, and
 * drives the subtitle, arrows, star and note lookup. Notes replace the viewer on phones or open in
 * the right pane on tablets, auto-save on a timer, and are checked for unsaved edits on leaving.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Document;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Dual-pane host: the left container holds the page viewer, or the notes on phones, and the right
 * container holds notes on tablets only. leftFragmentTag and the right pane's visibility together
 * tell back handling whether notes are open.
 */
public class PDFViewer extends TimedDualPaneActivity {
	
	private ProgressDialog pd;
	/**
	 * Zero-based index of the page on screen; shown to the user as currentPageNo + 1. The pager
	 * listener, the arrow handlers in both fragments and loadImage all write it.
	 */
	private int currentPageNo;
	/**
	 * Set once in onCreate; chooses between the notes-in-right-pane layout and the
	 * notes-replace-viewer layout.
	 */
	private boolean isTablet;
	/**
	 * Created lazily by setDoneButton and reused on later calls.
	 */
	TextView doneButton;
	/**
	 * Kept so getPages can tell a pending or running load from a finished one and avoid starting a
	 * second request.
	 */
	GetPagesTask getPagesTask;
	HandoutWrapper handoutWrapper;
	ImageLoader imageLoader;
	/**
	 * Icon sizes passed to Theming.getActionBarDrawable. The favorite star is drawn abIconWidth +
	 * 5 wide, so with these defaults it is 20 by 20.
	 */
	int abIconWidth = 15;
	int abIconHeight = 20;
	int abArrowSize = 15;
	/**
	 * Records that onStart hid the quick access bar, so onDestroy restores it only when it was
	 * really hidden.
	 */
	boolean hidQuickAccessBar = false;
	/**
	 * Star view created by whichever fragment last populated the action bar items. The viewer's
	 * page-change listener swaps its drawable, so it must exist before the first swipe.
	 */
	ImageView favoriteMenuItem = null;
	/**
	 * Set when the user cancels the loading dialog. The polling loop checks it between requests,
	 * and onPostExecute finishes the activity when it is set.
	 */
	boolean cancelled = false;
	/**
	 * Built once by getPDFViewerDisplayImageOptions and shared by every pager adapter instance.
	 */
	private static DisplayImageOptions pdfViewerDisplayImageOptions;
	/**
	 * Kept so dismissAllCroutons can cancel a "Note Saved" message when the notes fragment opens
	 * again.
	 */
	Crouton noteSavedCrouton;
	
	/**
	 * Values of the "type" extra. getHandoutOwningName appends "s" to the non-document ones to get
	 * a table name, e.g. "event" gives "events".
	 */
	public static final String TYPE_EXHIBITOR = "exhibitor";
	public static final String TYPE_EVENT = "event";
	public static final String TYPE_PRODUCT = "product";
	public static final String TYPE_DOCUMENT = "document";
	
	/**
	 * Request code handlePDFAction passes to startActivityForResult when it opens this viewer.
	 */
	public static final int PDF_NAVIGATION_REQUEST = 9999;
	
	// Same handling as the back button, used for the top bar icon
	View.OnClickListener defaultBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Notes are open either when they replaced the viewer or when the right pane shows.
			// The boolean asks the notes fragment to finish the whole activity after validation
			// only in the tablet case.
			if(leftFragmentTag.equals(PDFNotesFragment.TAG) || rightFragment.getVisibility() == View.VISIBLE) {
				PDFNotesFragment frag = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
				frag.backButtonPressed(rightFragment.getVisibility() == View.VISIBLE);
			} else {
				// Stored before finishing, the same way as in onBackPressed and closeNotes, so
				// every exit path leaves this preference set.
				ShellUtils.getSharedPreferences(PDFViewer.this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
				finish();
			}
		}
	};
	
	public PDFViewer() {
		// Turned off in the constructor so the flag is already false when the base activity sets
		// itself up.
		quickAccessBarEnabled = false;
	}
	
	/**
	 * One page of the split handout. GetPagesTask fills pageNumber with the zero-based position in
	 * the server's array and url with that page's image address.
	 */
	public static class HandoutPage {
		public int pageNumber;
		public String url;
		public boolean bookmarked;
		public String noteText;
	}
	
	/**
	 * Runs the page-split request off the main thread and reports the page list through
	 * GetPagesDelegate. The three generic types are Void input, unused progress and a success
	 * flag.
	 */
	private class GetPagesTask extends AsyncTask<Void, Boolean, Boolean> {
		private String url;
		private ArrayList<HandoutPage> handoutPages;
		private GetPagesDelegate delegate;
		
		public GetPagesTask(String permalink, GetPagesDelegate delegate) {
			// The permalink goes through Uri.encode so its own query characters stay inside this
			// single url parameter and don't merge with the split request's query.
			url = SyncEngine.getServerUrl(PDFViewer.this)+"/pdf/split?url="+Uri.encode(permalink);
			this.delegate = delegate;
		}
		
		@Override
        public void onPreExecute() {}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean worked = false;
			
			JSONObject result = null;
			boolean stillProcessing = true;
			
			boolean connectionFailed = false;
			// Each pass opens a new GET, reads the whole body and parses it as JSON. A
			// "processing" status loops again at once. Any other status, including a missing one
			// that optString turns into "", ends the loop. Any exception ends it as a connection
			// failure, and cancelled is checked after every pass.
			do {
				try {
					// Build the request
					URL url = new URL(this.url);
					HttpURLConnection request = (HttpURLConnection) url.openConnection();
					request.setRequestMethod("GET");
					request.connect();

					// Parse the result
					InputStream inputStream = request.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					// Copies the response in 1024-byte chunks until read stops returning data, so
					// bodies of any length are collected before decoding.
					while ((len = inputStream.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}

					result = new JSONObject(out.toString("UTF-8"));
					String status = result.optString("status", "");
					if (status.equals("processing")) {
						stillProcessing = true;
					} else {
						stillProcessing = false;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					connectionFailed = true;
				}
			} while (stillProcessing && !cancelled && !connectionFailed);
			
			// Returns false for both cancel and failure; onPostExecute tells the two apart by
			// reading cancelled again.
			if (cancelled || connectionFailed) {
				return worked;
			}
			
			try {
				
				// Expects a "pages" array of URL strings, e.g. ["p0.png","p1.png"] gives
				// pageNumber 0 and 1. If the array is missing or an entry is not a string, the
				// exception leaves worked false.
				JSONArray pageArray = result.getJSONArray("pages");
				handoutPages = new ArrayList<HandoutPage>();
				for (int x=0; x<pageArray.length(); x++) {
					HandoutPage page = new HandoutPage();
					page.pageNumber = x;
					page.url = pageArray.getString(x);
					handoutPages.add(page);
				}
				
				worked = true;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return worked;
		}

		@Override
		public void onPostExecute(Boolean worked) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			
			if (worked) {
				delegate.onPagesReceived(handoutPages);
			} else {
				if (cancelled) {
					finish();
				} else {
					Toast.makeText(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Error"), Toast.LENGTH_SHORT).show();	
				}
				
			}
		}


	}
	
	/**
	 * Left-pane fragment holding the ViewPager of page images and the action bar items for
	 * emailing, bookmarking and taking notes.
	 */
	public static class PDFViewerFragment extends TimedFragment {
		
		public static final String TAG = "PDFViewerFragment";
		
		ViewPager pager;
		View mainLayout;
		PDFViewerPagerAdapter pdfViewerPagerAdapter;
		ImageLoader imageLoader;
		PDFViewer viewer;
		
		public PDFViewerFragment() {
			// Base-class flags set before the fragment is created; back presses reach
			// onBackPressed below, which forwards to the activity.
			backButtonOverride = true;
			quickAccessBarVisible = false;
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			mainLayout = super.onCreateView(inflater, container, savedInstanceState, R.layout.pager_layout);
			disableCustomBackground();
			return mainLayout;
		}
		
		@Override
		protected void toggleBackButton() {
			viewer.setDoneButton();
		}

		@Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
			viewer = ((PDFViewer) getActivity());
			setHasOptionsMenu(true);
			
			imageLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
				.discCache(new UnlimitedDiscCache(activity.getFilesDir()))
    			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
    			.build();
			
			if(!imageLoader.isInited()) {
				imageLoader.init(config);
			}
			
			pager = (ViewPager) mainLayout.findViewById(R.id.pager);

			// Makes the top bar icon act like the back button.
			defaultBar.setTvIconAction(viewer.defaultBarListener);
			
			viewer.updateActionBar();
			loadImage();
		}

		@Override
		public void onBackPressed(boolean keyEvent) {
			viewer.onBackPressed();
		}

		public void loadFirstImage() {
			loadImage(0);
		}

		/**
		 * Moves the shared index and rebuilds the pager. Arrow clicks pass currentPageNo ± 1 and
		 * rely on addActionBarArrows marking an arrow active only when that neighbour exists.
		 */
		public void loadImage(int pageNo) {
			viewer.currentPageNo = pageNo;
			loadImage();
		}

		/**
		 * Installs a new adapter on every call, so all page views are created again, then jumps to
		 * currentPageNo. The page-change listener is replaced each time, so only one is ever
		 * active.
		 */
		private void loadImage() {
			pdfViewerPagerAdapter = new PDFViewerPagerAdapter(viewer);
			pager.setAdapter(pdfViewerPagerAdapter);
			pager.setCurrentItem(viewer.currentPageNo);
			viewer.updateActionBar();

			updateNotesFrag();

			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					viewer.currentPageNo = position;
					viewer.updateActionBar();

					updateNotesFrag();

					// update the star icon in the ActionBar
					Drawable star;
					if(UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
						star = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar, (viewer.abIconWidth + 5), viewer.abIconHeight);
					} else {
						star = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar, (viewer.abIconWidth + 5), viewer.abIconHeight);
					}
					viewer.favoriteMenuItem.setImageDrawable(star);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				
			});
		}

		private String[] getOverflowMenuItems() {
			String emailNotes = SyncEngine.localizeString(viewer, "Email Notes");
			if(viewer.handoutWrapper.canTakeNotes) {
				String takeNotes = PDFViewer.getHandoutButtonText(activity, viewer.handoutWrapper.handoutId, viewer.handoutWrapper.type);
				String[] items = {emailNotes, takeNotes};

				return items;
			} else {
				String[] items = {emailNotes};

				return items;
			}
		}

		@Override
		protected void populateActionBarMenuItems(List<View> menuItems) {
			ImageView emailNotes = new ImageView(activity);
			emailNotes.setClickable(true);
			emailNotes.setImageDrawable(Theming.getActionBarDrawable(viewer, R.drawable.android_email_notes));
			emailNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewer.emailHandout();
				}
			});
			menuItems.add(emailNotes);

			viewer.favoriteMenuItem = new ImageView(activity);
			viewer.favoriteMenuItem.setClickable(true);
			Drawable star;
			if(UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
				star = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
			} else {
				star = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
			}
			viewer.favoriteMenuItem.setImageDrawable(star);
			viewer.favoriteMenuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
					Drawable internalStar;
					if(UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
						internalStar = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
					} else {
						internalStar = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
					}
					viewer.favoriteMenuItem.setImageDrawable(internalStar);
				}
			});
			menuItems.add(viewer.favoriteMenuItem);

			ImageView takeNotes = new ImageView(activity);
			takeNotes.setClickable(true);
			takeNotes.setImageDrawable(Theming.getActionBarDrawable(viewer, R.drawable.android_edit_notes));
			takeNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					viewer.loadNotesFrag();
				}
			});
			menuItems.add(takeNotes);
		}

		/**
		 * On tablets the notes pane can show next to the pager. This reloads it for the new page,
		 * and the isAdded check skips a fragment that is found by tag but not attached.
		 */
		private void updateNotesFrag() {
			// update the notes pane if it exists
			PDFNotesFragment notesFrag = (PDFNotesFragment) viewer.getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			if(notesFrag != null && notesFrag.isAdded()) {
				notesFrag.update();
			}
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			menu.clear();

			MenuItem emailNotes = menu.add(SyncEngine.localizeString(viewer, "Email Notes"));
			emailNotes.setIcon(Theming.getActionBarDrawable(viewer, R.drawable.messages, viewer.abIconWidth, viewer.abIconHeight));
			MenuItemCompat.setShowAsAction(emailNotes, MenuItem.SHOW_AS_ACTION_ALWAYS);

			if(viewer.handoutWrapper.canTakeNotes) {
				MenuItem takeNotes = menu.add(SyncEngine.localizeString(viewer, "Take Notes"));
				takeNotes.setIcon(Theming.getActionBarDrawable(viewer, R.drawable.notes_ab, viewer.abIconWidth, viewer.abIconHeight));
				MenuItemCompat.setShowAsAction(takeNotes, MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			MenuItem favorite = menu.add("Favorite");
			if (UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)){
				favorite.setIcon(Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar, (viewer.abIconWidth + 5), viewer.abIconHeight));
			}
			else {
				favorite.setIcon(Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar, (viewer.abIconWidth + 5), viewer.abIconHeight));
			}
			MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);

			viewer.addActionBarArrows(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			String emailNotes = SyncEngine.localizeString(viewer, "Email Notes");
			String takeNotes = SyncEngine.localizeString(viewer, "Take Notes");
			if (item.getTitle().equals("Favorite")){
				UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
				viewer.supportInvalidateOptionsMenu();
				return true;
			} else if (item.getTitle().equals(takeNotes)) {
				viewer.loadNotesFrag();
				return true;
			} else if (item.getTitle().equals(emailNotes)) {
				viewer.emailHandout();
				return true;
			} else if(item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
				if(viewer.isTablet) {
					viewer.saveNotes();
				}

				if(item.getTitle().equals("leftActive")) {
					loadImage(viewer.currentPageNo -1);
				} else {
					loadImage(viewer.currentPageNo +1);
				}
				return true;
			} else if(item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {
				return true;
			} else {
				return super.onOptionsItemSelected(item);	
			}
		}
	}
	
	public interface GetPagesDelegate {
		public void onPagesReceived(ArrayList<HandoutPage> handoutPages);
	}
	
	/**
	 * Supplies one zoomable page image per entry in the activity's handoutPages, loaded through
	 * the activity's ImageLoader and the shared display options.
	 */
	public static class PDFViewerPagerAdapter extends PagerAdapter {
		
		private LayoutInflater inflater;
		PDFViewer viewer;

		public PDFViewerPagerAdapter(PDFViewer context) {
			this.viewer = context; 
			inflater = LayoutInflater.from(viewer);
		}

		@Override
		public int getCount() {
			return viewer.handoutWrapper.handoutPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated layout itself as its key, so identity is a
			// plain equality check.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated without attaching to the container; the layout is added explicitly at index
			// 0 further down.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			final PhotoView imageView = (PhotoView) imageLayout.findViewById(com.evernote.androidsdk.R.id.image);
			imageView.setMaximumScale(100);
			final RelativeLayout loadingPanel = (RelativeLayout) imageLayout.findViewById(R.id.loadingPanel);
			final TextView caption = (TextView) imageLayout.findViewById(R.id.photoCaption);
			
			caption.setVisibility(View.GONE);
			
			// Shows a loading panel while a page downloads. Complete, failed and cancelled all
			// swap back to the image view, so the spinner never stays up after any outcome.
			viewer.imageLoader.displayImage(viewer.handoutWrapper.handoutPages.get(position).url, imageView, getPDFViewerDisplayImageOptions(), new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					imageView.setVisibility(View.GONE);
					loadingPanel.setVisibility(View.VISIBLE);
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

	}
	
	/**
	 * Editor for the note on the current page. It loads the note through update, writes it through
	 * saveNote, auto-saves on a timer, and checks for unsaved text before closing through
	 * validateAndSave.
	 */
	public static class PDFNotesFragment extends TimedFragment {
		
		public static final String TAG = "PDFNotesFragment";
		
		/**
		 * Note text as update last loaded it; null when the page has no stored note. saveAndFinish
		 * compares the field against it to decide whether anything needs writing.
		 */
		private String originalNoteText;
		View mainLayout;
		PDFViewer viewer;
		/**
		 * Given by the two-argument constructor. When the no-argument constructor was used it
		 * stays null, and onActivityCreated falls back to the activity's wrapper.
		 */
		private HandoutWrapper handoutWrapper;
		private AutoSaveTask autoSaveTask;
		private Handler autoSaveHandler;
		
		/**
		 * Cleared in onDestroy; AutoSaveTask reposts itself only while this is true.
		 */
		boolean autoSaveActive = false;
		
		public PDFNotesFragment() {
			backButtonOverride = true;
		}
		
		public PDFNotesFragment(HandoutWrapper handoutWrapper, int notesPage) {
			this.handoutWrapper = handoutWrapper;
			backButtonOverride = true;
		}
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			mainLayout = super.onCreateView(inflater, container, savedInstanceState, R.layout.notes);
			disableCustomBackground();
			return mainLayout;
		}

		@Override
		public void onBackPressed(boolean keyEvent) {
			viewer.onBackPressed();
		}
		
		@Override
		protected void toggleBackButton() {
			viewer.setDoneButton();
		}

		@Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);

			viewer = ((PDFViewer) getActivity());
			// Covers instances built with the no-argument constructor, which leaves the wrapper
			// unset.
			if(handoutWrapper == null) {
				handoutWrapper = viewer.handoutWrapper;
			}
			setHasOptionsMenu(true);
			final EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			noteField.setPadding(5, 5, 5, 5);

			// Focus the note field and show the keyboard once it is laid out
			noteField.post(new Runnable() {
				@Override
				public void run() {
					boolean hasFocus = noteField.requestFocus();
					if (hasFocus) {
						InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.showSoftInput(noteField, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});
			update();

			// Clears any "Note Saved" message left from closing notes before, so it does not cover
			// the editor.
			viewer.dismissAllCroutons();

			defaultBar.setTvIconAction(viewer.defaultBarListener);
		}

		@Override
		public void onStart() {
			super.onStart();

			// Start the periodic auto-save
			if(autoSaveHandler == null) { // only do this once
				autoSaveHandler = new Handler();
				autoSaveTask = new AutoSaveTask();
				autoSaveHandler.postDelayed(autoSaveTask, getAutoSaveInterval());
				autoSaveActive = true;
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// stop the auto save task
			if(autoSaveHandler != null) {
				// The flag is cleared before callbacks are removed, so a run already in progress
				// sees it in its finally block and does not repost.
				autoSaveActive = false;
				autoSaveHandler.removeCallbacks(autoSaveTask);
				autoSaveHandler = null;
			}
		}

		/**
		 * Loads the stored note for currentPageNo and builds the hint, e.g. for a handout named
		 * Deck on index 2 in English: "Deck Page 3 notes". The cursor is placed after existing
		 * text so typing appends.
		 */
		public void update() {
			EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			originalNoteText = UserDatabase.getHandoutNoteText(viewer, handoutWrapper, viewer.currentPageNo);
			noteField.setHint(handoutWrapper.name+" "+SyncEngine.localizeString(viewer, "Page")+" "+(viewer.currentPageNo + 1)+" "+SyncEngine.localizeString(viewer, "notes"));
			if(originalNoteText != null) {
				noteField.setText(originalNoteText);
				noteField.setSelection(originalNoteText.length());
			} else {
				noteField.setText("");
			}
		}
		
		/**
		 * Stores the trimmed text together with the page image URL, then sends a local broadcast
		 * whose action depends on the type so other screens can refresh. Products send handoutId
		 * and exhibitor and event handouts send serverId. Documents, and any other type, return
		 * without a broadcast.
		 */
		public void saveNote() {
			EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			String newText = noteField.getText().toString().trim();
			UserDatabase.saveHandoutNotes(activity, handoutWrapper, viewer.currentPageNo, newText, viewer.handoutWrapper.handoutPages.get(viewer.currentPageNo).url);
			
			String handoutId = handoutWrapper.serverId;
			String type = "";
			if (handoutWrapper.type.equals(PDFViewer.TYPE_EXHIBITOR)) {
				type = "exhibitorHandoutNotesUpdated";
			} else if (handoutWrapper.type.equals(PDFViewer.TYPE_EVENT)) {
				type = "sessionHandoutNotesUpdated";
			} else if (handoutWrapper.type.equals(PDFViewer.TYPE_PRODUCT)) {
				handoutId = viewer.handoutWrapper.handoutId;
				type = "productHandoutNotesUpdated";
			} else {
				return;
			}
			Intent i = new Intent(type);
			i.putExtra("id", handoutId);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
		}
		
		/**
		 * Compares the trimmed field with the row stored for this page. A match, or no row with an
		 * empty field, counts as nothing unsaved and goes to saveAndFinish; anything else opens
		 * the save prompt. For example, a stored "abc" and a field of "abc " match after trimming.
		 * A query error is reported and treated as nothing unsaved.
		 */
		public void validateAndSave(boolean close) {
			
			String editTextNote = ((EditText) mainLayout.findViewById(R.id.noteEditText)).getText().toString().trim();

			boolean save = false;
			Cursor c = null;
			try {
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?", 
						new String[]{
							handoutWrapper.handoutId,
							Integer.toString(viewer.currentPageNo),
							handoutWrapper.type
						});
				if (c.moveToFirst()) {
					if (c.getString(0).equals(editTextNote)) {
						save = true;
					} else {
						displayNoteValidationError(close);
					}	
				} else {
					if (editTextNote.length() > 0) {
						displayNoteValidationError(close);
					} else {
						save = true;
					}
				}
	        	
	        } catch (Exception e) {
            	e.printStackTrace();
            	FMApplication.handleSilentException(e);
            	save = true;
            } finally {
            	if (c != null) {
            		c.close();
            	}
            }

			if (save) {
				saveAndFinish(close);
			}
		}
		
		/**
		 * Writes only when the text changed against originalNoteText: a new non-empty note, or an
		 * existing note edited. Clearing a field that had no stored note writes nothing. It closes
		 * afterwards in every case.
		 */
		protected void saveAndFinish(boolean close) {
			EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			String editTextNote = noteField.getText().toString().trim();
			if(originalNoteText == null && editTextNote != null && editTextNote.length() > 0) {
				// new note was started
				saveNote();
			} else if(originalNoteText != null && !originalNoteText.equals(editTextNote)) {
				// existing note was edited
				saveNote();
			}
			closeNotes(close);
		}
		
		/**
		 * Cancel keeps the editor open. No closes without saving. Yes goes through saveAndFinish,
		 * which writes if changed and then closes; close is passed through unchanged.
		 */
		protected void displayNoteValidationError(final boolean close) {
			new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Save Changes", "Save Changes", "Notes"))
				.setMessage(SyncEngine.localizeString(activity, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?"))
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNeutralButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						closeNotes(close);
					}
				})
				.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveAndFinish(close);
					}
				})
				.create()
				.show();
		}
		
		/**
		 * With close true the whole viewer finishes after setting skipSplashScreen; otherwise only
		 * the notes fragment is popped, with no "Note Saved" message.
		 */
		protected void closeNotes(boolean close) {
			if (close) {
				ShellUtils.getSharedPreferences(viewer, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
				viewer.finish();
			} else {
				viewer.popNotesFragment(false);
			}
		}

		@Override
		protected void populateActionBarMenuItems(List<View> menuItems) {
			ImageView emailNotes = new ImageView(activity);
			emailNotes.setClickable(true);
			emailNotes.setImageDrawable(Theming.getActionBarDrawable(viewer, R.drawable.android_email_notes));
			emailNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					saveNote();
					viewer.emailHandout();
				}
			});
			menuItems.add(emailNotes);

			viewer.favoriteMenuItem = new ImageView(activity);
			viewer.favoriteMenuItem.setClickable(true);
			Drawable star;
			if(UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
				star = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
			} else {
				star = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
			}
			viewer.favoriteMenuItem.setImageDrawable(star);
			viewer.favoriteMenuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserDatabase.toggleHandoutPageBookmark(viewer, viewer.handoutWrapper, viewer.currentPageNo);
					Drawable internalStar;
					if(UserDatabase.isHandoutPageBookmarked(viewer, viewer.handoutWrapper, viewer.currentPageNo)) {
						internalStar = Theming.getActionBarDrawable(viewer, R.drawable.favorite_actionbar);
					} else {
						internalStar = Theming.getActionBarDrawable(viewer, R.drawable.unfavorite_actionbar);
					}
					viewer.favoriteMenuItem.setImageDrawable(internalStar);
				}
			});
			menuItems.add(viewer.favoriteMenuItem);

			ImageView takeNotes = new ImageView(activity);
			takeNotes.setClickable(true);
			takeNotes.setImageDrawable(Theming.getActionBarDrawable(viewer, R.drawable.android_edit_notes));
			takeNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard();
					saveNote();
					viewer.popNotesFragment(true);
				}
			});
			menuItems.add(takeNotes);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			menu.clear();
			MenuItem saveNote = menu.add(SyncEngine.localizeString(activity, "Save"));

			MenuItemCompat.setShowAsAction(saveNote, MenuItem.SHOW_AS_ACTION_ALWAYS);
			viewer.addActionBarArrows(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			String done = SyncEngine.localizedStringResource(activity, "Save");
			if (item.getTitle().equals(done)) {
				hideKeyboard();
				saveNote();
				viewer.popNotesFragment(true);
				return true;
			} else if(item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
				viewer.saveNotes();

				if(item.getTitle().equals("leftActive")) {
					viewer.currentPageNo = viewer.currentPageNo - 1;
				} else {
					viewer.currentPageNo = viewer.currentPageNo + 1;
				}

				PDFNotesFragment notesFrag = (PDFNotesFragment) viewer.getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
				if(notesFrag != null && notesFrag.isAdded()) {
					notesFrag.update();
					viewer.supportInvalidateOptionsMenu();
					viewer.updateActionBar();
				}

				return true;
			} else if(item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {
				return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
		
		@Override
		public void hideKeyboard() {
			EditText noteField = (EditText) mainLayout.findViewById(R.id.noteEditText);
			InputMethodManager inputManager = (InputMethodManager) viewer.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
		}

		/**
		 * With close true, leaving the notes also finishes the activity.
		 */
		public void backButtonPressed(boolean close) {
			validateAndSave(close);
		}

		/**
		 * Reschedules in finally so one failed save does not stop later ones. The chain ends once
		 * onDestroy clears the handler or the flag.
		 */
		class AutoSaveTask implements Runnable {
			public void run() {
				try {
					autoSave();
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				} finally {
					if (autoSaveHandler != null && autoSaveActive) {
						autoSaveHandler.postDelayed(autoSaveTask, getAutoSaveInterval());
					}
				}
			}
		}

		/**
		 * An empty field is skipped, so clearing a note is never written by auto-save. Each
		 * non-empty run calls saveNote, which also sends the update broadcast.
		 */
		private void autoSave() {
			try {
				String text = ((EditText) mainLayout.findViewById(R.id.noteEditText)).getText().toString().trim();
				if(text.isEmpty()) {
					// empty note, nothing to save
					return;
				} else {
					saveNote();
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}

		/**
		 * Reads noteSaveInterval from the show record, e.g. 2.5 becomes 2500 ms and a missing
		 * value becomes 10000 ms.
		 */
		private long getAutoSaveInterval() {
			// the units are seconds so multiply the save interval (in seconds) by 1000 to get milliseconds
			return (long) (SyncEngine.getShowRecord(activity).optDouble("noteSaveInterval", 10) * 1000); // default is every 10 seconds
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		tabletModeEnabled = false;
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
        String type = extras.getString("type");
        String handoutId = extras.getString("handoutId");

		isTablet = Device.isTablet(this);

		if(isTablet) {
			// give the PDF pane two thirds of the width and the notes pane one third
			leftFragment.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
			rightFragment.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		}
		
		// getHandout catches its own exceptions, so a missing record leaves wrapper fields null.
		// The failure then surfaces here, e.g. when logStats reads a null type, and shows the
		// error dialog, which finishes the activity on OK.
		try {
			handoutWrapper = getHandout(handoutId, type);
			logStats();
			pd = ProgressDialog.show(this, ShellUtils.localizeString(this, "Please Wait"), ShellUtils.localizeString(this, "Loading PDF"));
			// Cancelling sets cancelled and replaces pd with a dialog that cannot be cancelled.
			// That dialog stays until onPostExecute dismisses it and finishes the activity.
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelled = true;
					pd = ProgressDialog.show(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Please wait..."), SyncEngine.localizeString(PDFViewer.this, "Cancelling..."), true);
					pd.setCancelable(false);	
				}	
			});
			
			//instantiate universal image loader
			imageLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			  .discCache(new UnlimitedDiscCache(getFilesDir()))
			  .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			  .build();
			imageLoader.init(config);
			
			// Don't show the right pane immediately if loading a PDF
			rightFragment.setVisibility(LinearLayout.GONE);
			defaultBar.setTitle(handoutWrapper.name);
			getPages(handoutWrapper);
			
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			e.printStackTrace();
			AlertDialog.Builder a = new AlertDialog.Builder(this);
			a.setTitle(SyncEngine.localizeString(this, "Error"));
			a.setMessage(SyncEngine.localizeString(this, "Error loading PDF"));
			a.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			a.setCancelable(true);
			a.show();	
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
		if (actionBar != null) {
			quickAccessBar.hide();
			if (actionBar.controlBarIsEnabled()) {
				actionBar.hideControlBar();
			}
			hidQuickAccessBar = true;
		}
	}
	
	@Override
	public void onResume() {
		View tempView;
		if (getCurrentFocus() == null){
			tempView = new View(this);
		} else {
			tempView = getCurrentFocus();
		}
		final View focussedView = tempView;
		tempView.post(new Runnable() {
			@Override
			public void run() {
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focussedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		super.onResume();
	}
	
	@Override 
	public void onDestroy() {
		if (hidQuickAccessBar) {
			quickAccessBar.show();
			if (actionBar.controlBarIsEnabled()) {
				actionBar.showControlBar();
			}
			hidQuickAccessBar = false;
		}
		super.onDestroy();
	}
	
	/**
	 * Called through each fragment's toggleBackButton. It hides the top bar icon and adds a white
	 * "Done" label that acts as back. The label is detached from any previous parent first,
	 * because Android refuses to add a view that already has one.
	 */
	private void setDoneButton() {
		if (doneButton == null) {
			doneButton = new TextView(this);
			doneButton.setText(SyncEngine.localizeString(this, "Done"));
			doneButton.setTextColor(Color.WHITE);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		if (doneButton.getParent() != null) {
			((ViewGroup)doneButton.getParent()).removeView(doneButton);
		}
		
		defaultBar.setIconEnabled(false);

		defaultBar.addViewToRight(doneButton);
	}

	/**
	 * Called once the page list has arrived. The tag is recorded because back handling reads
	 * leftFragmentTag to decide whether notes are showing.
	 */
	private void loadFirstPage() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PDFViewerFragment frag = new PDFViewerFragment();
		ft.replace(R.id.leftFragment, frag, PDFViewerFragment.TAG);
		leftFragmentTag = PDFViewerFragment.TAG;
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Tablets put the notes in the right pane and show it; phones replace the viewer in the left
	 * pane. Either way a back-stack entry is added, which popNotesFragment pops to remove the
	 * notes.
	 */
	private void loadNotesFrag() {
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PDFNotesFragment frag = new PDFNotesFragment(handoutWrapper, currentPageNo);

		if(isTablet) {
			ft.replace(R.id.rightFragment, frag, PDFNotesFragment.TAG);
			rightFragmentTag = PDFNotesFragment.TAG;
			rightFragment.setVisibility(LinearLayout.VISIBLE);
		} else {
			ft.replace(R.id.leftFragment, frag, PDFNotesFragment.TAG);
			leftFragmentTag = PDFNotesFragment.TAG;
		}

		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Documents are looked up in the Document table and every other type in the Handout table,
	 * both by serverId. A lookup error is reported and answered with false.
	 */
	public static boolean handoutExists(Context context, String id, String type) {
		try {
			if(type.equals(TYPE_DOCUMENT)) {
				Document doc = CoreAppsDatabase.getInstance(context).load(Document.class, "serverId = ?", new String[]{id});
				return doc != null ? true : false;
			} else {
				Handout hand = CoreAppsDatabase.getInstance(context).load(Handout.class, "serverId = ?", new String[]{id});
				return hand != null ? true : false;	
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			return false;
		}
	}
	
	/**
	 * Documents can always take notes. Handouts with a removeAfter date cannot, which hides the
	 * notes menu item. owningId comes from the handout's assignedId and is used to look up the
	 * owning name.
	 */
	private HandoutWrapper getHandout(String handoutId, String type) {
		HandoutWrapper wrapper = null;
		try {
			wrapper = new HandoutWrapper();
			wrapper.handoutId = handoutId;
			if (type.equals(TYPE_DOCUMENT)) {
				Document doc = CoreAppsDatabase.getInstance(this).load(Document.class, "serverId = ?", new String[]{handoutId});
				wrapper.permalink = doc.url;
				wrapper.name = doc.name;
				wrapper.serverId = doc.serverId;
				wrapper.canTakeNotes = true;
			} else {
				Handout handout = CoreAppsDatabase.getInstance(this).load(Handout.class, "serverId = ?", new String[]{handoutId});

				wrapper.permalink = handout.url;
				wrapper.name = handout.title;
				wrapper.serverId = handout.serverId;
				wrapper.owningId = handout.assignedId;

				if(handout.holdUntil != null) {
					wrapper.holdUntil = handout.holdUntil;
				}

				if(handout.removeAfter != null) {
					wrapper.removeAfter = handout.removeAfter;
					wrapper.canTakeNotes = false;
				} else {
					wrapper.canTakeNotes = true;
				}
			}
			wrapper.type = type;
			
			wrapper.owningName = getHandoutOwningName(this, wrapper);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		return wrapper;
	}
	
	public static String getHandoutOwningName(Context context, HandoutWrapper wrapper) {
		ShowDatabase db = FMDatabase.getDatabase(context);
		return getHandoutOwningName(wrapper, db);
	}

	/**
	 * Documents have no owner and return null. Events read title from "events"; any other type
	 * reads name from the table formed by the type plus "s", e.g. "exhibitors".
	 */
	public static String getHandoutOwningName(HandoutWrapper wrapper, ShowDatabase db) {
		if(wrapper.type.equals(TYPE_DOCUMENT)) {
			return null;
		} else if(wrapper.type.equals(TYPE_EVENT)) {
			QueryResults c = db.rawQuery("SELECT title FROM "+wrapper.type+"s WHERE serverId = ?", new String[]{wrapper.owningId});
			c.moveToFirst();

			return c.getString(0);
		} else {
			QueryResults c = db.rawQuery("SELECT name FROM "+wrapper.type+"s WHERE serverId = ?", new String[]{wrapper.owningId});
			c.moveToFirst();

			return c.getString(0);
		}
	}

	/**
	 * A new task is created only when none exists or the last one finished, and it is executed
	 * only while still PENDING, because an AsyncTask can run once. The delegate stores the pages
	 * on the activity's wrapper before showing the viewer, which reads them at once.
	 */
	private void getPages(HandoutWrapper handout) {
		
		if (getPagesTask == null || getPagesTask.getStatus() == AsyncTask.Status.FINISHED) {
			getPagesTask = new GetPagesTask(handout.permalink, new GetPagesDelegate() {
				@Override
				public void onPagesReceived(ArrayList<HandoutPage> handoutPages) {

					handoutWrapper.handoutPages = handoutPages;
					loadFirstPage();
				}
			});
		}

		if (getPagesTask.getStatus() != AsyncTask.Status.RUNNING && getPagesTask.getStatus() == AsyncTask.Status.PENDING) {
			getPagesTask.execute();
		}
	}
	
	/**
	 * Cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888,
	 * halving bitmap memory for full-page images.
	 */
	private static DisplayImageOptions getPDFViewerDisplayImageOptions() {
		if(pdfViewerDisplayImageOptions == null) {
			pdfViewerDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.badimage)
				.showImageForEmptyUri(R.drawable.badimage)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		}
		return pdfViewerDisplayImageOptions;
	}
	
	/**
	 * popBackStack is asynchronous, so the notes fragment is still attached when hideKeyboard
	 * runs. hideKeyboard must run before leftFragmentTag is reset, because it acts only while the
	 * tag still names the notes fragment. On tablets the right pane is hidden and the viewer's
	 * lifecycle calls are repeated by hand to refresh it.
	 */
	private void popNotesFragment(boolean showCrouton) {
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getSupportFragmentManager().popBackStack();
		hideKeyboard();
		leftFragmentTag = PDFViewerFragment.TAG;
		
		if (showCrouton) {
			noteSavedCrouton = Crouton.makeText(PDFViewer.this, SyncEngine.localizeString(this, "Note Saved"), Style.CONFIRM);
			noteSavedCrouton.show();
		}
		
		PDFViewerFragment frag = (PDFViewerFragment) getSupportFragmentManager().findFragmentByTag(PDFViewerFragment.TAG);
		frag.clearMenuItems();
		if(isTablet) {
			rightFragment.setVisibility(LinearLayout.GONE);
			// refresh the viewer fragment now that the notes pane is hidden
			frag.onStart();
			frag.onResume();
		}
	}
	
	/**
	 * Acts only in the phone layout, where the notes fragment occupies the left pane.
	 */
	private void hideKeyboard() {
		if(leftFragmentTag.equals(PDFNotesFragment.TAG)) {
			PDFNotesFragment frag = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			if(frag != null && frag.isAdded()) {
				frag.hideKeyboard();
			}
		}
	}
	
	private void dismissAllCroutons() {
		if(noteSavedCrouton != null) { noteSavedCrouton.cancel(); }
	}
	
	@Override
	public void onBackPressed() {
		boolean close = true;

		// On tablets, back from open notes closes the whole viewer after validation; on phones it
		// returns to the pages. With no notes open it simply finishes.
		if(leftFragmentTag.equals(PDFNotesFragment.TAG) || rightFragment.getVisibility() == LinearLayout.VISIBLE) {
			PDFNotesFragment frag = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			
			if(rightFragment.getVisibility() != LinearLayout.VISIBLE) { close = false; }

			frag.backButtonPressed(close);
		} else {

			ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
			finish();
		}
	}

	private static String getHandoutEmailBody(Context context, HandoutWrapper handoutWrapper) {
		return getHandoutEmailBody(context, handoutWrapper, null);
	}
	
	/**
	 * Returns "" when there are no pages or no page has a bookmark or note. Otherwise it fills the
	 * notes_email template, parsing blocks from inner to outer. For example, a bookmark on index 0
	 * and a note on index 2 give two blocks linked as "page 1" and "page 3". The one-argument
	 * overload passes a null json to getTemplate.
	 */
	private static String getHandoutEmailBody(Context context, HandoutWrapper handoutWrapper, String json) {
		String note = "";

		ArrayList<HandoutPage> pages = handoutWrapper.handoutPages;

		if((handoutWrapper == null) || (pages == null) || pages.isEmpty()) {
			return note;
		}
		
		// Pages whose bookmark is marked deleted are left out, and empty or null notes are
		// skipped, so neither produces a block.
		HashMap<Integer, Boolean> bookMarks = new HashMap<Integer, Boolean>();
		HashMap<Integer, String> noteText = new HashMap<Integer, String>();
		
		// Build bookmarks
		Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT page FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0) ORDER BY page ASC", 
				new String[]{handoutWrapper.handoutId, handoutWrapper.type});
		while(c.moveToNext()) {
			bookMarks.put(c.getInt(0), true);
		}
		c.close();
		
		// Build notes
		c = UserDatabase.getDatabase(context).rawQuery("SELECT handoutPage, notes" +
				" FROM userHandoutNotes WHERE handoutId = ? AND type = ? ORDER BY handoutPage ASC", 
				new String[]{handoutWrapper.handoutId, handoutWrapper.type});
		while(c.moveToNext()) {
			if(!c.isNull(1) && c.getString(1).length() > 0) {
				noteText.put(c.getInt(0), c.getString(1));
			}
		}
		c.close();
		
		if(bookMarks.isEmpty() && noteText.isEmpty()) {
			return note;
		}

		Template template = FMTemplateTheme.getTemplate(context, json, "notes_email", null, false);

		template.assign("TITLE",handoutWrapper.name);
		if(handoutWrapper.owningName != null) {
			template.assign("SUBTITLE", handoutWrapper.owningName);
		} else {
			template.assign("SUBTITLE", "");
		}

		for (int x=0; x<pages.size(); x++) {
			boolean bookmarked = bookMarks.containsKey(x);
			String text = noteText.get(x);
			boolean hasNote = text != null;

			if(bookmarked || hasNote) {
				HandoutPage page = pages.get(x);

				template.assign("IMAGEURL", page.url);
				template.assign("IMAGELINKTEXT", handoutWrapper.name+" "+SyncEngine.localizeString(context, "page")+" "+(page.pageNumber+1));
				template.parse("main.note.note_page.imagelink");

				if(hasNote) {
					template.assign("TEXT", text);
				} else {
					template.assign("TEXT", "");
				}

				template.parse("main.note.note_page");
			}
		}
		template.parse("main.note");
		template.parse("main");

		String result = template.out();
		if (result != null) {
			note = result;
		}

		return note;
	}
	
	/**
	 * The action is logged before building the body. The body can be "" when nothing on this
	 * handout is bookmarked or noted.
	 */
	private void emailHandout() {
		logAction("Handout Note Emailed");
		String emailBody = getHandoutEmailBody(this, handoutWrapper);
		Email.startEmailIntent(this, emailBody);
	}

	/**
	 * Opens the viewer only when connected and not on captured Wi-Fi. The context must be an
	 * Activity because of the startActivityForResult cast. The numeric id is sent as a string to
	 * match the String overload.
	 */
	public static void handlePDFAction(final Context context, final long handoutId, final String type) {
		ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
				if (connected && !capturedWifi) {
					Intent intent = new Intent(context, PDFViewer.class);
					intent.putExtra("handoutId", String.valueOf(handoutId));
					intent.putExtra("type", type);
					((Activity) context).startActivityForResult(intent, PDF_NAVIGATION_REQUEST);
				} else {
					showPDFConnectivityError(context);
				}
			}
		});
	}

	/**
	 * Same launch as the long overload, but takes the server id string as is.
	 */
	public static void handlePDFAction(final Context context, final String serverId, final String type) {
		ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
				if (connected && !capturedWifi) {
					Intent intent = new Intent(context, PDFViewer.class);
					intent.putExtra("handoutId", serverId);
					intent.putExtra("type", type);
					((Activity) context).startActivityForResult(intent, PDF_NAVIGATION_REQUEST);
				} else {
					showPDFConnectivityError(context);
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		             builder.setTitle(SyncEngine.localizeString(context, "Error"));
		             builder.setMessage(SyncEngine.localizeString(context, "You must be connected to the internet to download the PDF."));
		             builder.setPositiveButton(SyncEngine.localizeString(context, "Ok"), new DialogInterface.OnClickListener()
	                  {
	                      @Override public void onClick(DialogInterface dialog, int which)
	                      {
	                    	  dialog.dismiss();
	                      }
	                  });
	                  android.app.AlertDialog alert = builder.create();
	                  alert.show();
				}
			}
		});
	}

	public static String getHandoutButtonText(Context context, String handoutId, String type) {
		return getHandoutButtonText(context, handoutId, type, null);
	}
	
	/**
	 * Chooses "Edit Notes on Handout" when the handout has any bookmark or notes, and "Take Notes
	 * on Handout" otherwise; captionContext is passed on to localizeString.
	 */
	public static String getHandoutButtonText(Context context, String handoutId, String type, String captionContext) {
		String buttonText;
		if(UserDatabase.handoutHasPageBookmark(context, handoutId, type) || UserDatabase.handoutHasNotes(context, handoutId, type)) {
			buttonText = SyncEngine.localizeString(context, "Edit Notes on Handout", "Edit Notes on Handout", captionContext);
		} else {
			buttonText = SyncEngine.localizeString(context, "Take Notes on Handout", "Take Notes on Handout", captionContext);
		}
		return buttonText;
	}

	/**
	 * Adds arrows only when there is more than one page, and the titles carry their state. With 3
	 * pages, index 0 gives leftDeactivated (gray) and rightActive (white); index 2 gives
	 * leftActive and rightDeactivated.
	 */
	private void addActionBarArrows(Menu menu) {
		if(handoutWrapper.handoutPages.size() > 1) {
			// Left arrow menu item
			MenuItem leftArrow;
			if(currentPageNo > 0) {
				leftArrow = menu.add("leftActive");
				leftArrow.setIcon(Theming.getActionBarDrawable(this, R.drawable.back_small_white_2x, abArrowSize));
			} else {
				leftArrow = menu.add("leftDeactivated");
				leftArrow.setIcon(Theming.getActionBarDrawable(this, R.drawable.back_small_gray_2x, abArrowSize));
			}

			MenuItemCompat.setShowAsAction(leftArrow, MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Right arrow menu item
			MenuItem rightArrow;
			if(currentPageNo < (handoutWrapper.handoutPages.size() - 1)) {
				rightArrow = menu.add("rightActive");
				rightArrow.setIcon(Theming.getActionBarDrawable(this, R.drawable.forward_small_white_2x, abArrowSize));
			} else {
				rightArrow = menu.add("rightDeactivated");
				rightArrow.setIcon(Theming.getActionBarDrawable(this, R.drawable.forward_small_gray_2x, abArrowSize));
			}

			MenuItemCompat.setShowAsAction(rightArrow, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * Used before arrow navigation so the open note is stored under the page it belongs to; does
	 * nothing when no notes fragment is attached.
	 */
	public void saveNotes() {
		PDFNotesFragment notesFrag = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
		if(notesFrag != null && notesFrag.isAdded()) {
			notesFrag.saveNote();
		}	
	}

	/**
	 * For index 2 of 10 pages the subtitle reads "Page 3 of 10". Invalidating the menu makes
	 * onPrepareOptionsMenu rebuild the arrows and star for the new page.
	 */
	private void updateActionBar() {
		defaultBar.setSubtitle(SyncEngine.localizeString(this, "Page") + " " + (currentPageNo+1) + " " + SyncEngine.localizeString(this, "of") + " " + handoutWrapper.handoutPages.size());
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Builds a cancelable alert from localised strings; its OK button adds no action beyond the
	 * dialog's own dismissal.
	 */
	private static void showPDFConnectivityError(final Context context) {
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
		errorDialog.setTitle(SyncEngine.localizeString(context, "Email Account Needed"))
			.setMessage(SyncEngine.localizeString(context, "You need an email account configured on your device to email your notes.")
		).setPositiveButton(SyncEngine.localizeString(context, "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
			
			
		}).setCancelable(true).show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(defaultBar != null) {
			defaultBar.updateMaxWidth();
		}
	}

	/**
	 * Logs against the handout's permalink with the zero-based page index as a string.
	 */
	private void logAction(String action) {
		UserDatabase.logAction(this, action, handoutWrapper.permalink, Integer.toString(currentPageNo));
	}

	/**
	 * Each type logs a different pair of identifiers; a type outside the four constants logs
	 * nothing.
	 */
	private void logStats() {
		// Stats logging
		String type = handoutWrapper.type;
		if (type.equals(PDFViewer.TYPE_EXHIBITOR)) {
			UserDatabase.logAction(this, "Taking Notes On Exhibitor Handout", handoutWrapper.serverId, handoutWrapper.owningId);
		} else if (type.equals(PDFViewer.TYPE_EVENT)) {
			UserDatabase.logAction(this, "Taking Notes On Event Handout", handoutWrapper.serverId, handoutWrapper.owningId);
		} else if (type.equals(PDFViewer.TYPE_PRODUCT)) {
			UserDatabase.logAction(this, "Taking Notes On Product Handout", handoutWrapper.owningId, handoutWrapper.permalink);
		} else if (type.equals(PDFViewer.TYPE_DOCUMENT)) {
			UserDatabase.logAction(this, "Taking Notes On Daily/Doc", handoutWrapper.serverId, handoutWrapper.permalink);
		}
	}
	
	/**
	 * Common view of a Document or Handout. getHandout fills the record fields, the GetPagesTask
	 * delegate adds handoutPages later, and permalink is the PDF address sent to the split
	 * endpoint.
	 */
	public static class HandoutWrapper {
		
		Date holdUntil;
		Date removeAfter;
		String type;
		String name;
        String serverId;
        String permalink;
        String handoutId;
        String owningId;
        String owningName;
        ArrayList<HandoutPage> handoutPages;
        boolean canTakeNotes;
	}
	
}
