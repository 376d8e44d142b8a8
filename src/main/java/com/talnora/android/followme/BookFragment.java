package com.talnora.android.followme;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.Book;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Email;
import com.talnora.android.followme.Utils.Html;

public class BookFragment extends FMTemplateFragment {
	
	public static final String TAG = "BookFragment";

	/**
	 * Runs once per init call. It returns the built HTML, or an empty string when no book matches,
	 * which loads an empty page.
	 */
	private class InitializeBookTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			Bundle args = getArguments();
			// Kept in a field because shareBook queries the links again by this id.
			bookId = args.getString("id");			
			ShowDatabase db = FMDatabase.getDatabase(activity);
			
			// Get the book from the database by serverId		
			Book book = null;
			try {
				book = CoreAppsDatabase.getInstance(activity).load(Book.class,
						"serverId = ? AND deleted <> 1", new String[] { bookId });
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			// A missing row or a failed load both end here with an empty page.
			if (book == null)
				return "";
			// Copied to fields for shareBook, which runs later on the UI thread after this task
			// has finished.
			name = book.name;
			type = book.type;
			imageUrl = book.imageUrl;
			
			String sectionCaption;
			// The caption is the localized book type, falling back to the localized word "Book".
			if (book.type != null)
				sectionCaption = SyncEngine.localizeString(activity, book.type);
			else
				sectionCaption = SyncEngine.localizeString(activity, "Book");
			
			setActionBarTitle(sectionCaption);
			setTimedAction("Book");
			setTimedId(book.serverId);
			// Get the template out so we can start parsing stuff in it
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, book.serverId);
			
			// Title image
			try {
				
				// Assigned before the section is parsed so the header section gets this class. It
				// is cleared afterwards so later sections do not inherit it.
				tpl.assign("SECTIONCLASS", "header");
				
				if (book.imageUrl != null) {
					// Prefers a locally cached copy of the image. Otherwise it shows the remote
					// URL and asks for it to be cached so a later visit can use the local file.
					Uri localURL = ImageCaching.localURLForURL(activity, book.imageUrl, false);
					if (localURL != null) {
						tpl.assign("IMAGEURL", localURL.toString());
					} else {
						if (book.imageUrl.startsWith("http://"))
							tpl.assign("IMAGEURL", book.imageUrl.replace("http", "https"));
						else
							tpl.assign("IMAGEURL", book.imageUrl);
							
						ImageCaching.cacheURL(activity, book.imageUrl, null);
					}
					// Inner blocks are parsed before their enclosing item, so the image and the
					// title each become a separate item in the header section.
					tpl.parse("main.content.section.item.image");
					tpl.parse("main.content.section.item");
				}
				
				tpl.assign("TEXT", book.name);
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
				
				tpl.parse("main.content.section");
				tpl.assign("SECTIONCLASS", "");
				
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// About section, for description
			try {
				
				if (book.description != null) {
					tpl.assign("TEXT", Html.convertPlainTextToHtml(activity, book.description, 2));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.parse("main.content.section");
					tpl.assign("SECTIONCLASS", "");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Section for links
			try {
				// Get all the links and add them to the content
				int numLinks = 0;
				QueryResults bookLinks = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ? AND deleted <> 1", 
						new String[] { book.serverId });
				// The whole links section, including the share row, depends on this query
				// returning rows. A book with no link rows gets no links section at all.
				if (bookLinks.getCount() > 0) {
					while (bookLinks.moveToNext()) {
						// A row is listed only when both its name and its URL are non-empty.
						if ((bookLinks.getString(0) != null && bookLinks.getString(0).length() > 0) &&
								bookLinks.getString(1) != null && bookLinks.getString(1).length() > 0) {
							
							tpl.assign("LINEONE", bookLinks.getString(0));
							tpl.assign("ITEMURL", bookLinks.getString(1));
							tpl.parse("main.content.section.item.list.list_item.lineone");
							tpl.parse("main.content.section.item.list.list_item");
							++numLinks;
							
						}
					}
					
					// Add the row at the end for sharing
					if (FMApplication.isIntentAvailable(activity, Intent.ACTION_VIEW)) {
						tpl.assign("LINEONE", SyncEngine.localizeString(activity, "Share this") + " " + (type != null ? type : SyncEngine.localizeString(activity, "Book")));
						// The custom scheme is caught by shouldOverrideUrlLoading, which calls
						// shareBook instead of navigating.
						tpl.assign("ITEMURL", "sharebook://");
						tpl.parse("main.content.section.item.list.list_item.lineone");
						tpl.parse("main.content.section.item.list.list_item");
						++numLinks;
					}
									
					// For example, two rows with empty names and no handler for ACTION_VIEW leave
					// numLinks at 0, so no list or section is emitted.
					if (numLinks > 0) {
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
						tpl.assign("SECTIONCLASS", "section-about");
						tpl.parse("main.content.section");
						tpl.assign("SECTIONCLASS", "");
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			try {
				
				// The outer content block is parsed last, after every section has been added to
				// it.
				tpl.parse("main.content");
				
			} catch (Exception e) { 
				e.printStackTrace(); 
				FMApplication.handleSilentException(e);
			}
			
			return finishParsingTemplate(tpl);						
		}
	
		@Override
		public void onPostExecute(String builtTemplate) {
			// A null base URL means relative references in the HTML have no base to resolve
			// against.
			webView.loadDataWithBaseURL(null, builtTemplate, "text/html", "UTF-8", null);
		}
	}
	
	public final static String CAPTION_CONTEXT = "Books";
	
	String name;
	String type;
	String imageUrl;
	String bookId;
	
	public BookFragment() {
		fragmentTag = TAG;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// Started here rather than in the constructor because the task reads arguments and the
		// activity.
		init();
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		
		// A URL without a scheme, or with any other scheme, goes to the superclass handling.
		if (scheme != null)
		{
			if ("sharebook".equals(scheme))
			{
				// Share the book
				shareBook();
				return true;
			}			
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	private void init()
	{
		(new InitializeBookTask()).execute();
	}

	/**
	 * Open an email intent allowing the user to send the book details.
	 */
	private void shareBook()
	{
		StringBuilder sb = new StringBuilder();

		// Uses the stored image URL as given, not the locally cached copy used on the page.
		if (this.imageUrl != null) {
			sb.append("<img src=\"");
			sb.append(this.imageUrl);
			sb.append("\"/>");
		}
		
		sb.append(SyncEngine.localizeString(activity, "libraryShareMessage", "Check out this"));
		sb.append(" ");
		
		if (type != null)
			sb.append(type);
		else
			sb.append(SyncEngine.localizeString(activity, "Book"));
		
		sb.append("<br/>Links:<br/>");
		
		try {
			ShowDatabase db = FMDatabase.getDatabase(activity);
			// Unlike the page, rows are not filtered for empty names or URLs, so every non-deleted
			// link appears in the email.
			QueryResults bookLinks = db.rawQuery("SELECT name, url FROM bookLinks " +
					"WHERE bookId = ? AND deleted <> 1", new String[] { bookId });

			while (bookLinks.moveToNext()) {
				sb.append(bookLinks.getString(0));
				sb.append(" - <a href=\"");
				sb.append(bookLinks.getString(1));
				sb.append("\">");
				sb.append(bookLinks.getString(1));
				sb.append("</a><br/>");
			}
			
			// The book's name becomes the email subject and the built HTML its body.
			Email.startEmailIntent(activity, name, sb.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
}
