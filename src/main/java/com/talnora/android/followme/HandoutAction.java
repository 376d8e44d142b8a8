/*
 * Builds and shows the action menu for a product handout identified by its URL. The handout and
 * its product are looked up in the show database, and the user database is checked for a completed
 * download matching the URL or file name. Open is offered for downloaded files; otherwise
 * Download, plus Stream for mp3 links. Email and PDF note-taking follow when their feature flags
 * allow. Titles and click listeners are built as parallel lists for Ui.showHandoutMenu, so each
 * title must be added together with its listener to keep their indexes aligned.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Ui;

import java.io.File;
import java.util.ArrayList;

public class HandoutAction {

	/**
	 * Passed as the localization context so these menu captions can be translated separately from
	 * other uses of the same words.
	 */
	public static final String CAPTION_CONTEXT = "Products";
	
	/**
	 * Returns without showing a menu when no product-assigned handout row matches the URL.
	 */
	public static void productHandout(Activity activity, final String url) {
		final Context context = activity.getApplicationContext();
		
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<DialogInterface.OnClickListener> callbackFunctions = new ArrayList<DialogInterface.OnClickListener>();
		final String fileName;
		boolean doesntExist = true;
		String localPath = null;

		ShowDatabase db = FMDatabase.getDatabase(context);
		QueryResults results = db.rawQuery(
				"SELECT handouts.serverId, products.serverId, handouts.title, products.name, handouts.url FROM handouts INNER JOIN products ON products.serverId = handouts.assignedId WHERE url = ? AND handouts.assignedType ='product'",
				new String[] { url });
		if (!results.moveToFirst()) {
			return;
		}
		// Column order follows the SELECT: handout id, product id, handout title, product name,
		// stored url.
		final String handoutId = results.getString(0);;
		final String productId = results.getString(1);
		final String handoutName = results.getString(2);
		final String productName = results.getString(3);
		final String permalink = results.getString(4);

		// Second lookup key for downloads; e.g. .../files/guide.pdf gives guide.pdf, and a URL
		// without a slash is kept whole because lastIndexOf returns -1.
		fileName = url.substring(url.lastIndexOf("/") + 1);
		
		Cursor cursor = null;
		try {
			String sql = "SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?";
			cursor = UserDatabase.getDatabase(context).rawQuery(
					sql, new String[] {url, fileName});
			// Only the first matching row decides, and it counts as downloaded only when its
			// completed column is non-null; a query error is reported silently and leaves the
			// handout treated as not downloaded.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				doesntExist = false;
				localPath = cursor.getString(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}


		if (!doesntExist) {
			final String filePath = localPath;
			titles.add(SyncEngine.localizeString(context, "Open", "Open", CAPTION_CONTEXT));
			callbackFunctions.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					UserDatabase.logAction(context, "Opening Product Handout",
							productId, handoutId);

					// The file type comes from a substring test on the stored url, so pdf is
					// checked before mp3, and a url containing neither makes Open do nothing
					// beyond logging.
					if (permalink.toLowerCase().contains("pdf")) {
						try {
							Intent viewIntent = new Intent(
									Intent.ACTION_VIEW);
							File outFile = new File(filePath);
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
								viewIntent.setDataAndType(Uri.fromFile(outFile),
										"application/pdf");
							} else {
								viewIntent.setDataAndType(Links.createFileUri(context, outFile),
										"application/pdf");
								viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}


							activity.startActivity(Intent.createChooser(
									viewIntent, "Open PDF:"));

						} catch (Exception e) {

							// Any exception while building or launching the chooser is turned into
							// a localized alert instead of propagating.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setTitle(SyncEngine.localizeString(
									context, "pdfApplicationNotFound",
									"Required Application Not Found", CAPTION_CONTEXT));
							builder.setMessage(SyncEngine.localizeString(
									context,
									"installPdfViewer",
									"Please make sure you have installed an application to view files of this type."));
							builder.setNegativeButton(
									SyncEngine.localizeString(context,
											"OK"), null);
							AlertDialog alert = builder.create();
							alert.show();
						}
					} else if (permalink.toLowerCase().contains("mp3")) {
						Intent viewIntent = new Intent(
								Intent.ACTION_VIEW);
						File outFile = new File(filePath);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							viewIntent.setDataAndType(Uri.fromFile(outFile),
									"audio/mp3");
						} else {
							viewIntent.setDataAndType(Links.createFileUri(context, outFile),
									"audio/mp3");
							viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						activity.startActivity(viewIntent);
					}
				}

			});

		} else {
			titles.add(SyncEngine.localizeString(context, "Download", "Download", CAPTION_CONTEXT));
			// Shared by the unlock and connectivity paths so both log and queue the download the
			// same way.
			final Runnable downloader = new Runnable() {
				@Override
				public void run() {
					// download
					UserDatabase.logAction(context,
							"Downloading Product Handout", productId,
							handoutId);

					DownloadsManager.addDownload(context, "productHandout",
							productId, productName, handoutId, handoutName, url);
				}
			};

			callbackFunctions.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Check whether this feature is still locked.
					if (SyncEngine.isFeatureLocked(context, "productHandouts", false)) {
						// Feature is Locked
						SyncEngine.handleUnlock(activity, "productHandouts", new SyncEngine.UnlockDelegate() {
							@Override
							public void unlockFinished(Context context, Boolean didUnlock, String[] unlockedFeatures) {
								if (unlockedFeatures != null) {
									for (String unlockedFeature : unlockedFeatures) {
										if ("productHandouts".equals(unlockedFeature)) {
											downloader.run();
										}
									}
								}
							}
						});
					} else {
						ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								downloader.run();
							}
						});
					}
				}
			});

			// Streaming is offered only for mp3 handouts that aren't downloaded, and plays the
			// remote permalink rather than a local file.
			if (permalink.toLowerCase().contains("mp3")) {
				titles.add(SyncEngine.localizeString(context, "Stream", "Stream", CAPTION_CONTEXT));
				callbackFunctions.add(
						new DialogInterface.OnClickListener() {
							@Override
				            public void onClick(DialogInterface dialog, int which) {
			    		        ConnectivityCheck.isConnected(context, new ConnectivityCheck.ConnectivityDeterminedListener() {
			    					@Override
			    					public void onConnectionEstablished() {
			    						try {
											UserDatabase.logAction(context, "Opening Product Handout",
													productId, handoutId);

						    		        // Play it
						    		        Intent intent = new Intent();
						    				intent.setAction(android.content.Intent.ACTION_VIEW);
						    				intent.setDataAndType(Uri.parse(permalink), "audio/*");
						    				activity.startActivity(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
			    					}
			    				});
				            }
				        }
				);
			}
		}

		if(SyncEngine.isFeatureEnabled(context, "emailProductHandouts", true)) {
			titles.add(SyncEngine.localizeString(context, "Email", "Email", CAPTION_CONTEXT));
			callbackFunctions.add(
					new DialogInterface.OnClickListener() {
						@Override
			            public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(
									context, "Emailing Product Handout",
									productId, handoutId);

							// The subject reads handout name, then "from", then product name, with
							// the permalink as body; each part is URI-encoded so spaces and
							// ampersands don't break the mailto query.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("mailto:?subject="
									+ Uri.encode(handoutName)
									+ "%20from%20"
									+ Uri.encode(productName) + "&body="
									+ Uri.encode(permalink)));
							activity.startActivity(intent);
			            }
			        }
			);
		}
		
		// Note-taking is offered for any PDF, downloaded or not, with a caption that PDFViewer
		// chooses per handout.
		if(permalink.toLowerCase().contains("pdf") && SyncEngine.isFeatureEnabled(context, "handoutsTakeNotes", true)) {
			titles.add(PDFViewer.getHandoutButtonText(context, handoutId, "product", CAPTION_CONTEXT));
			callbackFunctions.add(
					new DialogInterface.OnClickListener() {
						@Override
			            public void onClick(DialogInterface dialog, int which) {
			            	PDFViewer.handlePDFAction(activity, handoutId, "product");
			            }
			        }
			);
		}
		
		
		// Let's open a dialog listing all the possible actions based on the asset type
		Ui.showHandoutMenu(activity, titles, callbackFunctions);
		
	}

}
