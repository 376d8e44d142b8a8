/*
 * Shows one product's detail page in a WebView and turns taps inside that page into native
 * actions. A ViewModel built from the product id in the fragment arguments supplies the HTML, the
 * sidebar, the bookmark state and the product's handouts, videos, pictures and booths, while a
 * ProductRepository supplies the stored download records. Links in the app's own URL scheme are
 * split into a host and query parameters and sent to bookmark toggling, video and handout action
 * menus, or a picture fragment; selectbooth links open a booth chooser. Changes in download state
 * and broadcasts about handout notes are pushed back into the page through its Template JavaScript
 * functions.
 */
package com.talnora.android.followme.product;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.BookmarkManager;
import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.ProductPicture;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.DataTypes.Download;
import com.talnora.android.followme.DownloadsManager;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMPanesActivity;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.PDFViewer;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Ui;
import com.talnora.android.followme.VideoPlayer;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProductDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener, DownloadsManager.DownloadListener {
	public static final String TAG = "ProductDetailFragment";
	public static final String CAPTION_CONTEXT = "Products";
	
	private DetailInterface detailInterface;
	
	ProductDetailViewModel model;
	ProductRepository repo;
	Product product;
	
	/**
	 * Local broadcast action that the receiver below handles; the intent must carry an "id" extra
	 * naming the handout whose notes changed.
	 */
	public static final String HANDOUT_NOTES_UPDATED = "productHandoutNotesUpdated";

	/**
	 * Sets inherited fields so the pane layout treats this as a right-hand, content-pane fragment
	 * identified by TAG.
	 */
	public ProductDetailFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Builds the fragment from an action's argument map: the value under "product" becomes the
	 * "id" argument that initData reads; if that key is absent the id is null.
	 */
	public static TimedFragment handleProductAction(HashMap<String, String> args) {
		Bundle bundle = new Bundle();
		bundle.putString("id", args.get("product"));
		TimedFragment tf = new ProductDetailFragment();
		tf.setArguments(bundle);
		return tf;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Product Item Detail");

		setUseActiveFragmentMenuOnly(true);

		setURLListener(this);
		
		// The same receiver is registered for two actions, and the single unregisterReceiver call
		// in onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("productUpdated"));

		// Create the ViewModel
		ViewModelProvider.NewInstanceFactory factory = new ViewModelProvider.NewInstanceFactory();
		model = new ViewModelProvider(this, factory).get(ProductDetailViewModel.class);

		// initView must run first because initData's observer uses detailInterface as soon as HTML
		// arrives.
		initView(savedInstanceState);
		initData(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop listening for handouts
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		if (null != repo) {
			// The repository is created in initData, so it can still be null if the fragment is
			// destroyed before that runs.
			repo.release();
		}
	}
	
	@Override
	public void onStart() {
		// The listener is only held between onStart and onStop, so download changes refresh the
		// page's buttons only while the fragment is started.
		DownloadsManager.addListener(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}


	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
				// Show the handout notes on the page
				String handoutId = intent.getExtras().getString("id");
				// Page elements for handouts are addressed as "handout_" plus the handout's server
				// id, the same prefix that handleHandouts uses for their download buttons.
				detailInterface.addHandoutNotesAdornment("handout_" + handoutId);
			} else if (intent.getAction().equals("productUpdated")) {
				updateBookmarkUI();
			}
		}
	};

	@Override
	public void downloadsChanged() {
		// Called by DownloadsManager whenever any download changes; every handout and video button
		// is re-evaluated, not only the one that changed.
		handleHandouts();
	}

	@Override
	public void onLoadFinished(WebView webView, String url) {
        // Runs after the page finishes loading so the sidebar's favourite button reflects the
        // stored bookmark state in the freshly loaded HTML.
        updateBookmarkUI();

        helpManager.trigger("ch_tmpl_product");
	}

	// HELPERS

	private void initView(Bundle savedInstanceState) {
		// Wraps the WebView created by the parent class; it needs that view to exist, which is why
		// it runs in onActivityCreated.
		detailInterface = new DetailInterface(activity, webView);
	}

	private void initData(Bundle savedInstanceState) {
		// Uses the application context so the repository does not keep a reference to this
		// activity.
		repo = new ProductRepository(activity.getApplicationContext());

		// set the ViewModel's product/file data only when the
		// fragment is initially created or the ViewModel is new. to only set url data
		// the viewmodel is updated with the repo
		String id = getArguments().getString("id");
		// On a fresh creation or with a new ViewModel it is built from the id in the arguments.
		// After recreation a retained one keeps its own product data and only gets the new
		// repository, because the old repository is released in onDestroy.
		if (savedInstanceState == null || model.serverId == null) {
			model.init(repo, id);
		} else {
			model.update(repo);
		}

		setTimedId(id);

		// The loading dialog is shown before observing, and the observer fires once the ViewModel
		// publishes HTML.
		showLoadingDialog();

		// Each new HTML value reloads the WebView, marks the sidebar and the detail interface as
		// loaded for this page, rebuilds the menu and refreshes the download buttons; the WebView
		// steps are skipped if the view is gone.
		model.getHtml().observe(this, new Observer<String>() {
			@Override
			public void onChanged(String html) {
				if (webView != null) {
					model.getSidebar().getValue().setWebview(webView);
					// A null base URL means relative links in the HTML are not resolved against
					// any server.
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					model.getSidebar().getValue().setTemplateLoaded(activity);
					detailInterface.setTemplateLoaded(activity);
				}

				rebuildActionBarMenuItems();
				handleHandouts();
			}
		});
	}

	@Override
	public boolean overrideUrl(WebView webView, String url) {
		Uri uri = Uri.parse(url);

		if (uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
			// For example, an app-scheme link with host "handout" and query handoutId=42 gives
			// pathParts ["handout"] and params {handoutId: "42"}.
			ArrayList<String> pathParts = new ArrayList<>();
			pathParts.add(uri.getHost());
			pathParts.addAll(uri.getPathSegments());

			HashMap<String, String> params = new HashMap<>();
			// Only the text before the first "?" is dropped; later parts are joined back with "?"
			// so a question mark inside a parameter value survives.
			ArrayList<String> explodedQuery = new ArrayList<>(Arrays.asList(uri.toString().split("\\?")));
			if (explodedQuery.size() > 1) {
				explodedQuery.remove(0);

				boolean first = true;
				StringBuilder buffer = new StringBuilder();
				for (String part : explodedQuery) {
					if (first) {
						first = false;
					} else {
						buffer.append("?");
					}

					buffer.append(part);
				}

				String[] params_arr = buffer.toString().split("&");
				for (String param : params_arr) {
					// Only the text between the first and second "=" is kept as the value: "a=b=c"
					// stores "b" under "a", and a bare "flag" stores null.
					String[] s = param.split("=");
					if (s.length > 1) {
						params.put(s[0], Uri.decode(s[1]));
					} else {
						params.put(s[0], null);
					}
				}
			}

			// Dispatch uses only the host; app-scheme links with any other host, such as "map",
			// fall through to the parent handler below.
			if ("toggleBookmark".equals(uri.getHost())) {
				// Toggle our bookmark state
				toggleBookmark();
				return true;
			} else if ("video".equals(uri.getHost())) {
				String id = params.get("video_id");
				handleProductVideo(id);
				return true;
			} else if ("handout".equals(uri.getHost())) {
				String id = params.get("handoutId");
				handleProductHandout(id);
				return true;
			} else if ("picture".equals(uri.getHost())) {
				String id = params.get("picture_id");
				handleProductPicture(id);
				return true;
			}
		}

		// let the user pick which of the product's booths to show on the map
		if (url.startsWith("selectbooth://")) {
			handleBoothSelection();

			return true;
		}

		return super.shouldOverrideUrlLoading(webView, url);
	}

	private void toggleBookmark() {
		// If the app requires login to bookmark products, a login prompt is shown and the bookmark
		// state is left unchanged.
		if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkProducts")) {
			BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkProducts");
		} else {
			model.toggleBookmark();
			updateBookmarkUI();
			// Tells the rest of the app that this product changed, passing TAG as the source.
			FMPanesActivity.onProductUpdated(activity, model.serverId, TAG);
		}
	}

	private void updateBookmarkUI() {
		// Unboxes the LiveData value, so the ViewModel must have published a bookmark state before
		// this runs.
		boolean bookmarked = model.getBookmarked().getValue();

		if (bookmarked) {
			speakText("Product Bookmarked");
		} else {
			speakText("Product Unbookmarked");
		}

		// Sets the sidebar's "add_favorite" button on or off to match the state, with captions
		// looked up in the Products context.
		model.getSidebar().getValue().toggleButton("add_favorite", bookmarked, CAPTION_CONTEXT);
	}

	/**
	 * Created when the fragment is constructed, so posted work runs on that thread's looper.
	 */
	Handler handler = new Handler();
	
	private void handleHandouts() {
		// Posting defers the database lookup and JavaScript calls to a later turn of the looper
		// instead of running them inside the caller.
		handler.post(new Runnable() {
			public void run() {
				List<Download> downloads = repo.getDownloads(model.serverId);
				
				for(Handout handout : model.getHandouts().getValue()) {
					// The file name is the text after the last "/": "docs/guide.pdf" gives
					// "guide.pdf", and a URL with no "/" gives the whole string because the index
					// becomes 0.
					String file_name = handout.url.substring(handout.url.lastIndexOf("/")+1);
					setDownloadStatus(downloads, "handout_", handout.serverId, handout.url, file_name);
				}
				
				for (Video video : model.getVideos().getValue()) {
					String file_name = video.sourceUrl.substring(video.sourceUrl.lastIndexOf("/")+1);
					setDownloadStatus(downloads, "video_", video.serverId, video.sourceUrl, file_name);
				}
			}
		});
	}
	
	private void handleProductVideo(final String videoId) {
		// The dialog offers Open when a finished download exists, Download and Stream when no
		// download row exists, and Email in every case.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "What would you like to do with this video?"));
		builder.setMessage(SyncEngine.localizeString(activity, "Press back to cancel."));
		
		final Video video = model.getVideo(videoId);
		// An unknown video id ends here without showing any dialog.
		if (null == video) {
			return;
		}
		
		final Product product = model.getProduct().getValue();
		
		boolean localFileExists = false;
		
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {video.sourceUrl});
			
			// Only the first row for this URL is read; its completed column decides whether an
			// Open button is added.
			if(cursor.moveToFirst()) {
				if (!cursor.isNull(0)) {
					final String filePath = cursor.getString(2);
					builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(activity instanceof PanesActivity) {
								((PanesActivity)activity).disableSplashScreen();
							}
							
							UserDatabase.logAction(activity, "Opening Product Video", product.serverId, videoId);
							Intent intent = new Intent(activity, VideoPlayer.class);

							// Fix for Android 7+
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
								intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");
							} else {
								Uri uri = Links.createFileUri(activity, new File(filePath));
								intent.setDataAndType(uri, "application/pdf");
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}

							activity.startActivity(intent);
						}
					});
				}
				// Set for any matching row, even an unfinished one, so a download in progress
				// hides Download and Stream and leaves only Email.
				localFileExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed query is reported silently and the dialog is still shown, with Download and
			// Stream, since no row was found.
			FMApplication.handleSilentException(e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		if (!localFileExists) {
			builder.setNeutralButton(SyncEngine.localizeString(activity, "Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// Download and Stream only act once the connectivity check reports a
					// connection.
					ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
						public void onConnectionEstablished() {
							UserDatabase.logAction(activity, "Downloading Product Video", product.serverId, videoId);

							DownloadsManager.addDownload(activity,
									"productVideo",
									product.serverId, product.name,
									videoId, video.title, video.sourceUrl);
						}
					});
				}
			});
			
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Stream"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
						public void onConnectionEstablished() {
							UserDatabase.logAction(activity, "Opening Product Video", product.serverId, videoId);
							Intent intent = new Intent(activity, VideoPlayer.class);
							intent.setData(Uri.parse(video.sourceUrl));
							activity.startActivity(intent);
						}
					});
				}
			});
		}
		
		builder.setNegativeButton(SyncEngine.localizeString(activity, "Email"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(activity, "Emailing Product Video", product.serverId, videoId);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Builds a mailto URI with no recipient, using the encoded product name as subject
				// and the video's source URL as body.
				intent.setData(Uri.parse("mailto:?subject=" + Uri.encode(product.name) + "&body=" + Uri.encode(video.sourceUrl)));
				activity.startActivity(intent);
			}
		});
		
		builder.create().show();
	}
	
	public void handleBoothSelection() {
		List<Booth> booths = model.getBooths().getValue();

		// Labels are the booth numbers in list order, so a click position indexes the same booth
		// list.
		String[] data = new String[booths.size()];
		int i = 0;
		for (Booth booth : booths) {
			data[i] = booth.number;
			i++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		TextView title = new TextView(activity);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		int padding = Graphics.dpToPx(activity, 5);
		title.setPadding(padding, padding, padding, padding);
		title.setText(SyncEngine.localizeString(activity, "This product is located in multiple booths. " +
				"Which booth would you like to see located on the map?"));
		
		builder.setCustomTitle(title);

		builder.setItems(data, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				dialog.dismiss();

				Booth booth = model.getBooths().getValue().get(position);
				if (null == booth) {
					return;
				}

				// For example placeId 3, booth 12 and product 99 give
				// "<scheme>://map?map=3&booth=12&product=99".
				String url = SyncEngine.urlscheme(activity) + "://map?map=" + booth.placeId +
						"&booth=" + booth.serverId + "&product=" + model.serverId;

				// The map link goes through the same routing as page taps; its host "map" is
				// handled by the parent class.
				overrideUrl(webView, url);
			}

        });
        builder.show();
    }
	
	public void handleProductPicture(String pictureId) {
		ProductPicture picture = model.getPicture(pictureId);
		
		// An unknown picture id does nothing.
		if (null != picture) {
			Bundle bundle = new Bundle();
			bundle.putString("url", picture.url);
			bundle.putString("title", picture.title);
			TimedFragment tf = new ProductPictureFragment();
			tf.setArguments(bundle);
	
			// The picture fragment is only opened when the hosting activity can launch fragments.
			if (activity != null && activity instanceof FragmentLauncher) {
				((FragmentLauncher) activity).addFragment(this, tf);
			}
		}
	}
	
	public void handleProductHandout(final String handoutId) {
		// The two lists stay index-aligned: each title is added together with its action, in the
		// order Open or Download, Email, then Stream and notes when they apply.
		ArrayList<String> menuTitles = new ArrayList<String>();
		ArrayList<DialogInterface.OnClickListener> menuActions = new ArrayList<DialogInterface.OnClickListener>();
		
		Handout handout = model.getHandout(handoutId);
		final String handoutName = handout.title;
		final String url = handout.url;
		
		String file_name = url.substring(url.lastIndexOf("/")+1);
		
		Product product = model.getProduct().getValue();
		final String productId = product.serverId;
		final String productName = product.name;
		
		// Is this file actually there?
		boolean localFileExists = false;
		// Any download record for this product, URL and file name counts as a local file, even if
		// unfinished; then Open is offered only when completed is set.
		Download dl = repo.getDownload(productId, url, file_name);
		if (dl != null) {
			if (null != dl.completed) {
				final String filePath = dl.localPath;
				
				menuTitles.add(SyncEngine.localizeString(activity, "Open"));
				menuActions.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Tell the splashscreen introduction to not sidetrack the user
							ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

							Intent intent = new Intent(Intent.ACTION_VIEW);
							File file = new File(filePath);
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
								intent.setDataAndType(Uri.fromFile(file), "application/pdf");
							} else {
								intent.setDataAndType(Links.createFileUri(activity, file), "application/pdf");
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}

							// A chooser lets the user pick the PDF app; if launching throws, the
							// catch shows an alert asking them to install a viewer.
							activity.startActivity(Intent.createChooser(intent, "Open PDF:"));
							UserDatabase.logAction(activity, "Opening Product Handout", productId, handoutId);
						} catch (Exception e) {
							// Launch an alert to view this file
							new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found"))
								.setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
								.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null).create().show();
						}
					}
				});
			}
			
			localFileExists = true;
		}
		
		if (!localFileExists) {
			menuTitles.add(SyncEngine.localizeString(activity, "Download"));
			menuActions.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The download only starts when the connectivity check reports a connection.
					final Runnable downloader = new Runnable() {
						public void run() {
							UserDatabase.logAction(activity, "Downloading Product Handout", productId, handoutId);
							DownloadsManager.addDownload(activity,
				            		"productHandout",
				            		productId, productName,
				            		handoutId, handoutName, url);
						}
					};
					
					ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
						public void onConnectionEstablished() {
						    downloader.run();
						}
					});					
				}
			});
		}
		
		menuTitles.add(SyncEngine.localizeString(activity, "Email"));
		menuActions.add(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(activity, "Emailing Product Handout", productId, handoutId);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Subject reads "<handout> from <product>" with an encoded space, and the body is
				// the handout URL.
				intent.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(productName) + "&body=" + Uri.encode(url)));
				activity.startActivity(intent);
			}
		});
		
        // The test is case-insensitive, so both ".MP3" and ".mp3" URLs get a Stream entry that
        // opens the remote URL with an audio MIME type.
        if (url.toLowerCase().endsWith("mp3")) {
        	menuTitles.add(SyncEngine.localizeString(activity, "Stream", "Stream", "Products"));
            menuActions.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
						public void onConnectionEstablished() {
							try {
								UserDatabase.logAction(activity, "Opening Product Handout", productId, handoutId);
								Intent messageIntent = new Intent();
								messageIntent.setAction(android.content.Intent.ACTION_VIEW);
								messageIntent.setDataAndType(Uri.parse(url), "audio/*");
								activity.startActivity(messageIntent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
				    });
				}
			});
        }
        
        // The notes entry needs a PDF URL and the handoutsTakeNotes feature, which is enabled when
        // no setting says otherwise; its label comes from PDFViewer.
        if (url.toLowerCase().endsWith("pdf") && SyncEngine.isFeatureEnabled(activity, "handoutsTakeNotes", true)) {
        	String buttonText = PDFViewer.getHandoutButtonText(activity, handoutId, "product");
        	menuTitles.add(buttonText);
            menuActions.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Tell the splashscreen introduction to not sidetrack the user
					ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

					PDFViewer.handlePDFAction(activity, handoutId, "product");
				}
			});
        }
        
        Ui.showHandoutMenu(activity, menuTitles, menuActions);
	}
	
	/**
	 * The first record matching by URL or by file name decides the state: completed equal to 1
	 * shows done, any other completed value shows loading, and no match clears both.
	 */
	private void setDownloadStatus(List<Download> downloads, String prefix, String id, String url, String fileName) {
		Download match = null;
		
		for (Download downloadItem : downloads) {
			if (url.equals(downloadItem.url) || 
				fileName.equals(downloadItem.name)) {
				match = downloadItem;
				break;
			}
		}
		
		if (match != null) {
			if (match.completed != null && 1 == match.completed) {
				// For example a matching record with completed 1 for handout 7 calls
				// Template.setButtonLoading("handout_7", false, true).
				setButtonLoading(prefix + id, false, true);
			} else {
				setButtonLoading(prefix + id, true, false);
			}
		} else {
			setButtonLoading(prefix + id, false, false);
		}
	}
	
	private void setButtonLoading(String elementId, boolean show, boolean done) {
		// The element id is placed inside double quotes and the two flags are written as
		// JavaScript true or false literals.
		this.webView
		.loadUrl("javascript:Template.setButtonLoading(\"" + elementId + "\", " + show + ", " + done + ")");
	}
}
