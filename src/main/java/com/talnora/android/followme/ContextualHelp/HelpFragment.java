/*
 * Shows one contextual help template as a translucent, title-less dialog that holds a WebView.
 * onCreateView sets up the WebView and its script bridges, then starts RenderTemplateTask, which
 * renders the template named by the "template" argument off the main thread and loads the HTML, or
 * closes through the callback when no template comes back. Links the page follows go through
 * shouldOverrideUrl: the app's own scheme closes the overlay, skips it or launches other URIs, and
 * a selectlanguage link opens a language picker that rewrites profile preferences and restarts the
 * dashboard. After each page load, a check scheduled 3.5 seconds later asks the page whether its
 * theme script loaded, and closes the overlay if it did not.
 */
package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.WebViewMod;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpFragment extends DialogFragment {
	/**
	 * Passed as the context argument to FMTemplateTheme.getTemplate when the template is rendered.
	 */
	public static final String CAPTION_CONTEXT = "ContextualHelp";
	protected WebViewMod webView;
	protected Template tpl;
	protected HelpInterface helpInterface;
	/**
	 * Must be set through setActivity before the view is created, because onCreateView hands it to
	 * both script bridges and the background task reads it; getActivity() is used only in
	 * onPageFinished.
	 */
	private Activity activity;
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Single-thread scheduler created in onCreate; it runs the delayed load check that
	 * onPageFinished queues.
	 */
	private ScheduledExecutorService worker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup translucency
		this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		worker = Executors.newSingleThreadScheduledExecutor();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.modal_webview, container, false);
		// Below KitKat, the whole inflated view is drawn with a software layer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// disable hardware acceleration  
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}
		
		// Setup webview
		webView = (WebViewMod) v.findViewById(R.id.webview);
		// Transparent so the translucent dialog theme lets the screen underneath show through the
		// page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(new HelpWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Page script reaches this bridge as Android; HelpInterface.jsLoadedCheck calls
		// Android.onLoadCheck on it.
		webView.addJavascriptInterface(new HelpWebInterface(activity, webView), "Android");
		// Setup helpInterface
		this.helpInterface = new HelpInterface(activity, webView);
		
		// Runs only after webView and helpInterface are assigned, because the task's onPostExecute
		// uses both.
		init();
		
		return v;
	}
	
	protected void init() {
		// Needs a "template" string in the arguments, as HelpManager.showHelp supplies, together
		// with the "force" flag read on close.
		String templateName = this.getArguments().getString("template");
		new RenderTemplateTask(templateName).execute();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	/**
	 * May stay null; each call site checks it before use.
	 */
	protected Callback callback;
	static public interface Callback {
		/**
		 * The help overlay was closed
		 */
		public void onHelpClose(boolean onClick);
		/**
		 * The help overlay was skipped
		 */
		public void onHelpSkip();
	}
	
	public boolean shouldOverrideUrl(WebView view, String urlString) {
		Uri url = Uri.parse(urlString);
		if (url.getScheme().equals(SyncEngine.urlscheme(activity))) {
			if ("closeHelp".equals(url.getHost())) {
				// Delay so help screen can close before we try to display the next screen
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onHelpClose(getArguments().getBoolean("force"));
						}
					}
				}, 200);

				// The dismiss happens at once, while the close callback waits 200 ms on the view's
				// message queue.
				dismiss();
			} else if ("skipHelp".equals(url.getHost())) {
				// Skipping dismisses without calling onHelpClose, so HelpManager does not go on to
				// the next template.
				if (callback != null) {
					callback.onHelpSkip();
				}
				dismiss();
			} else {
				// Some other link from the javascript, pass along
				PanesURILauncher.launchUri(activity, url, null);
			}
			return true;
		}else if (url.getScheme().equals("selectlanguage")) {
			selectLanguageDialog();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds rows for the language picker. languages and codes are parallel lists indexed by row
	 * position, and the row whose code equals the stored "language" profile preference (default
	 * "en-US") shows its check image.
	 */
	class LangAdapter extends ArrayAdapter<String> {
		Context ctx;
		List<String> languages;
		List<String> codes;
		String selectedCode;
		public LangAdapter(Context ctx, int textViewResourceId,
				List<String> languages, List<String> codes) {
			super(ctx, textViewResourceId, languages);
			this.ctx = ctx;
			this.languages = languages;
			this.codes = codes;
			// Read once when the adapter is built, so the check mark shows the language in effect
			// before any choice.
			selectedCode = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getString("language", "en-US");
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			 View rowView = null;
			 final ListViewHolder viewHolder;
			 
			// Recycles rows: a row is inflated only when there is no convertView, and its
			// ListViewHolder travels in the view tag.
			if (null == convertView) {
				rowView = (RelativeLayout) LayoutInflater.from(ctx).inflate(R.layout.popout_menu_row, parent, false);
				viewHolder = new ListViewHolder();
				viewHolder.listTitle = (TextView) rowView.findViewById(R.id.tvTitle);
				viewHolder.listImage = (ImageView) rowView.findViewById(androidx.appcompat.R.id.checkbox);
				
				
				rowView.setTag(viewHolder);
	        } else {
				viewHolder = (ListViewHolder) convertView.getTag();
				rowView = convertView;
	        }
			
			viewHolder.listTitle.setText(languages.get(position));
			
			// INVISIBLE rather than GONE keeps the image's space, so every row has the same
			// layout.
			if( selectedCode.equals(codes.get(position)) ) {
				viewHolder.listImage.setVisibility(View.VISIBLE);
			} else {
				viewHolder.listImage.setVisibility(View.INVISIBLE);
			}
			
			return rowView;
		}
	}
	
		
	/**
	 * Dismisses the overlay without calling onHelpClose, then builds the picker from the show
	 * record. Entries are collected from full_locales, then locales, then the
	 * languageSelectorLanguages map (name key to code value), skipping any code already seen, so
	 * the first name for a code wins. Example: full_locales en-US "English" and locales en-US
	 * "English (US)" yield a single "English" row. Any exception while reading the record is
	 * printed and no dialog is shown.
	 */
	protected void selectLanguageDialog() {
		dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Select Language"));
        try {
        	JSONObject jsonLangMap = SyncEngine.getShowRecord(activity).optJSONObject("features").optJSONObject("languageSelectorLanguages");
        	JSONArray jsonFullLocales = SyncEngine.getShowRecord(activity).optJSONArray("full_locales");
        	JSONArray jsonLocales = SyncEngine.getShowRecord(activity).optJSONArray("locales");
        	List<String> languageName = new ArrayList<String>();
        	List<String> languageCode = new ArrayList<String>();
        	for( int i = 0; i < jsonFullLocales.length(); i++ ) {
        		JSONObject jso = jsonFullLocales.getJSONObject(i);
        		if( !languageCode.contains(jso.getString("code")) ) {
        			languageName.add( jso.getString("name") );
        			languageCode.add( jso.getString("code") );
        		}
        	}
        	for( int i = 0; i < jsonLocales.length(); i++ ) {
	    		JSONObject jso = jsonLocales.getJSONObject(i);
	    		if( !languageCode.contains(jso.getString("code")) ) {
	    			languageName.add( jso.getString("name") );
	    			languageCode.add( jso.getString("code") );
	    		}
        	}
        	// The map is optional; an error while walking it is printed and keeps the entries
        	// gathered so far.
        	if( jsonLangMap != null ) {
        		try {
	        		for( Iterator<String> iter = jsonLangMap.keys(); iter.hasNext(); ) {
	                	String key = iter.next();
	                	String lang = jsonLangMap.optString(key);
	                	if( !languageCode.contains(lang) ) {
	                		languageName.add( key );
	                		languageCode.add( lang );
	                	}
	                }
        		} catch( Exception e ) {
        			e.printStackTrace();
        		}
        	}
        	final String[] valueLang = languageName.toArray(new String[languageName.size()]);
        	builder.setAdapter(new LangAdapter(activity, 0, languageName, languageCode), new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int item) {
        		   // The item index also indexes languageCode, because the adapter shows
        		   // languageName in the same order.
        		   String langCode = languageCode.get(item);
        		   String curLang = SyncEngine.getLanguageCode(activity);
        		   // Picking the current language only closes the dialog.
        		   if( langCode != null && !curLang.equals(langCode) ) {
       				SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
	   				SharedPreferences.Editor editor = prefs.edit();
	   				editor.putString("language", langCode);
	   				// Example: "en-US" stores language "en-US" and language_code "en"; "fr" splits
	   				// to ["fr"] and stores "fr" in both keys.
	   				String[] codeSplit = langCode.split("-");
	   				if( codeSplit.length > 0 ) {
		   				editor.putString("language_code", codeSplit[0]);
	   				} else {
	   					editor.putString("language_code", langCode);
	   				}
	   				editor.putBoolean("profile_edited", true);
	   				editor.apply();
	   				// Clears every HelpPrefs entry, including the shown flags and the skip flag,
	   				// so help templates appear again.
	   				HelpManager.resetContextualHelp(activity);
	   				SyncEngine.backgroundUpdateUserInformation(activity, null);
	   				// Finishes the current activity and opens ScreenRendererActivity on
	   				// "dashboard" with CLEAR_TOP, so the screens are rebuilt after the change.
	   				Intent intent = new Intent(activity, ScreenRendererActivity.class);
					intent.putExtra("name", "dashboard");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.finish();
					activity.startActivity(intent);
       			}
                dialog.dismiss();	
        	   }
        	});
        	// Not cancelable, so the user leaves only by picking a row.
        	builder.setCancelable(false);
    		builder.show();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * doInBackground renders the HTML off the main thread; onPostExecute then loads it on the UI
	 * thread, or closes the overlay when rendering produced nothing.
	 */
	class RenderTemplateTask extends AsyncTask<Void, Void, String> {
		String templateName;
		
		RenderTemplateTask(String templateName) {
			this.templateName = templateName;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, templateName, null, true);
			if (tpl != null) {
				// The selectlanguage link is assigned only while the languageSelector feature is
				// on; otherwise SELECTLANGUAGECALLBACK stays unassigned.
				if( SyncEngine.isFeatureEnabled(activity, "languageSelector", false) ) {
					// the language button is shown whenever the feature is enabled
					tpl.assign("SELECTLANGUAGECALLBACK", "selectlanguage://");
				} 
				
				// Uses the app scheme so that shouldOverrideUrl sees the host skipHelp.
				tpl.assign("SKIPCALLBACK", SyncEngine.urlscheme(activity) + "://skipHelp");
				
				tpl.parse("main");
				// A missing template returns null, which makes onPostExecute close the overlay.
				return tpl.out();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String output) {
			if (output != null) {
				// Registers the bridge again under the same name, "Android", before the page
				// loads.
				webView.addJavascriptInterface(new HelpWebInterface(activity, webView), "Android");
				
				webView.loadDataWithBaseURL(null, output, "text/html", "UTF-8", null);
				helpInterface.setTemplateLoaded(activity);
			} else {
				// Close help
				if (callback != null) {
					callback.onHelpClose(getArguments().getBoolean("force"));
				}
				// Ensure we also get closed
				dismiss();
			}
		}
	}
	
	
	/**
	 * Both shouldOverrideUrlLoading overloads can lead to shouldOverrideUrl through
	 * handleOverride. Below Android N the String form does this; from N on, the String form just
	 * returns true and the WebResourceRequest form does the routing.
	 */
	public class HelpWebViewClient extends WebViewClient {
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return handleOverride(view, url);
			}
			
			
			return true;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleOverride(view, request.getUrl().toString());
		}
		
		protected boolean handleOverride(WebView view, String url) {
			// What this returns is the result of shouldOverrideUrl, so handled links do not
			// navigate the WebView.
			return HelpFragment.this.shouldOverrideUrl(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			HelpFragment.this.onPageFinished(view, url);
		}
	}
	
	// When the page finally finishes loading, execute callback
	int resourceFailCount = 0;
	public void onPageFinished(WebView view, String url) {
		Runnable loadCheck = new Runnable() {
			@Override
			public void run() {
				helpInterface.jsLoadedCheck();
			}
		};
		
		worker.schedule(loadCheck, 3500, TimeUnit.MILLISECONDS);
		
		// Set close callback
		helpInterface.setCloseCallback(SyncEngine.urlscheme(getActivity()) + "://closeHelp");
	}
	
	
	private class HelpWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to standard output; returning true marks the message as
            // handled.
            System.out.println (consoleMessage.message());
            return true;
        }
	}
	
	/**
	 * The object that page script reaches as Android.
	 */
	private class HelpWebInterface extends GenericJavascriptInterface {
		
		public HelpWebInterface(Activity activity, WebView webView) {
			super(activity, webView);
		}
		
		/**
		 * loaded is window.ThemeJsLoaded === true, as sent by jsLoadedCheck; false closes the
		 * overlay like a normal close and passes back the "force" argument.
		 */
		@JavascriptInterface
		public void onLoadCheck(boolean loaded) {
			
			// Theme javascript never loaded, so close the help overlay
			if (!loaded) {
				if (callback != null) {
					callback.onHelpClose(getArguments().getBoolean("force"));
				}
				dismiss();
			}
		}
	}
}
