/*
 * Shows a url inside a Page as a WebView, with an optional back, reload and forward bar.
 * SocialUrlWebViewClient decides per navigation whether the WebView loads a url itself or hands it
 * elsewhere. Urls in the app's own scheme go to the parent controller. intent: urls start a
 * browsable app or load their fallback url. mailto, .pdf and tel links start external activities.
 * initView creates the WebView and must run before any method that uses webview; onShow and onHide
 * resume and pause it, and onShow also refreshes the action bar title.
 */
package com.talnora.android.followme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.test_show.R;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The title is the configured one, or the loaded page's title when usePageTitle is set and the
 * page has a non-empty title.
 */
public class UrlPage extends Page {

	protected String title;
	/**
	 * Url loaded when the view is built, and again on each onShow when alwaysReload is set.
	 */
	protected String target;
	protected boolean usePageTitle;
	protected WebView webview;
	protected View webnav;
    protected boolean enableWebNav;
    protected boolean alwaysReload;
	WebCallback callback;
	
	/**
	 * Notified after every page load finishes, including loads reached by following links.
	 */
	public interface WebCallback {
		public void onPageFinished(String url);
	}
	
	public UrlPage(Page.ParentController parentController, String title,  String target, boolean enableWebNav, boolean alwaysReload) {
		super(parentController);
		this.title = title;
		this.target = target;
		this.enableWebNav = enableWebNav;
		this.usePageTitle = false;
        this.alwaysReload = alwaysReload;
	}

	public void setUsePageTitle(boolean usePageTitle) {
		this.usePageTitle = usePageTitle;
	}
	
	public void loadUrl(String url) {
		webview.loadUrl(url);
	}
	
	public void setCallback(WebCallback callback) {
		this.callback = callback;
	}

	/**
	 * This overrides the standard WebViewClient to handle fmid links.
	 */
	public class SocialUrlWebViewClient extends WebViewClient {
	    /**
	     * Below API 24 this overload does the work; from API 24 on the WebResourceRequest overload
	     * below is called instead.
	     */
	    @SuppressWarnings("deprecation")
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // On API 24 and above the WebResourceRequest overload handles the url
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            } else {
                return true;
            }
	    }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads funnel into handleOverride; returning true keeps the WebView from
            // loading the url, false lets it load normally.
            return handleOverride(view, request.getUrl().toString());
        }

        protected boolean handleOverride(WebView view, String url) {

            // Resolve the fmid and secure id parts of the url
            final Uri pdfUri = SyncEngine.parseSecureId(view.getContext(), SyncEngine.parseFmid(view.getContext(), url).toString());

            // Without a parent controller nothing is intercepted and every url loads in the
            // WebView.
            if (mParentController != null) {
	            String urlscheme = SyncEngine.urlscheme(view.getContext());
	    	    if (urlscheme.equals(pdfUri.getScheme())) {
	    	    	// this is a link in the app's own url scheme
	    	    	mParentController.handleUrl(url);
	        	    return true;
	    	    }
                else if ("intent".equals(pdfUri.getScheme())) {
                    try {
                        // This intent: url is meant to open an app
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Links from web content may only open browsable activities
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();
                            // MATCH_DEFAULT_ONLY restricts the lookup to activities that accept
                            // the default category.
                            ResolveInfo resolvedActivity = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (resolvedActivity != null) {
                                context.startActivity(intent);
                                return true;
                            } else {
                                // No app can handle the intent, so load its fallback url
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                // Returns true after loading the fallback, so the intent: url
                                // itself never reaches the WebView.
                                view.loadUrl(fallbackUrl);
                                return true;
                            }
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    // Reached when Intent.parseUri throws; pulls the fallback from the raw url
                    // text, taking everything after "S.browser_fallback_url=" up to the next
                    // semicolon.
                    final String regex = "(?:S.browser_fallback_url=)(.*?)(?:;)";

                    final Pattern pattern = Pattern.compile(regex);
                    final Matcher matcher = pattern.matcher(url);

                    if (matcher.find()) {
                        // The captured value is percent-decoded first, so "a%20b" loads as "a b";
                        // with no match the method falls through to return false.
                        view.loadUrl(Uri.decode(matcher.group(1)));
                        return true;
                    }
                }
                else {
        	    	if (url.startsWith("mailto:")) {
        	    		MailTo mt = MailTo.parse(url);
        	    	    // Builds a send intent from the mailto fields; only non-null body, subject
        	    	    // and cc are added.
        	    	    Intent i = new Intent(Intent.ACTION_SEND);
        	    	    i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});

        	    	    if (mt.getBody() != null) {
        	    	        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
        	    	    }
        	    	    
        	    	    if (mt.getSubject() != null) {
        	    	        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        	    	    }
        	    	    
        	    	    if (mt.getCc() != null) {
        	    	        i.putExtra(Intent.EXTRA_CC, mt.getCc());
        	    	    }
        	    	    
        	    	    // The message/rfc822 type limits the chooser to apps that handle email.
        	    	    i.setType("message/rfc822");
        	    	    mParentController.getActivity().startActivity(i);
        	    	    
        	    	    return true;
        	    	}
        	    	else {
        	    		if (url.toLowerCase().endsWith(".pdf")) {
        	    			
        	    			// The pdf opens in an external viewer only once connectivity is
        	    			// confirmed, but true is returned at once so the WebView never loads
        	    			// the pdf itself.
        	    			ConnectivityCheck.isConnected(mParentController.getActivity(), new ConnectivityCheck.ConnectivityDeterminedListener() {
        	    				public void onConnectionEstablished() {
        	    					Intent i = new Intent(Intent.ACTION_VIEW);
        	    					i.setData(pdfUri);
        	    					mParentController.getActivity().startActivity(i);
	    	            		}});
	    	                return true;
        	    		}
        	    		else if (url.startsWith("tel:")) {
	        	    		// ACTION_DIAL opens the dialer with the number filled in without
	        	    		// placing the call.
	        	    		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	        	    		mParentController.getActivity().startActivity(callIntent);
	        	    		return true;
        	    		}
        	    	}

                }
            }

	        return false;
	    }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The title is pushed after each finished load, since it is only known once the page
			// has loaded.
			if (UrlPage.this.usePageTitle && mParentController != null) {
				mParentController.updateActionBar(UrlPage.this.webview.getTitle());
			}
			if (callback != null) {
				callback.onPageFinished(url);
			}
		}

		@Override
		public void onReceivedError(WebView view,int errorCode, String description, String failingUrl) {
			super.onReceivedError(view,errorCode,description,failingUrl);
			Log.w("UrlPage", "Error:  "+failingUrl+" "+errorCode+" "+description);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			Log.d("UrlPage", "SSL Error: " + error.toString());
		}
	}
	
	/**
	 * Builds the web view for this Page, with its optional navigation bar.
	 * 
	 * @param context
	 */
	@Override
	protected View initView(Context context) {
		// The layout holds both the WebView and the navigation bar; the bar is made visible only
		// when enableWebNav is set.
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.navigable_webview, null);
		webview = (WebView) view.findViewById(R.id.webview);
		webview.setWebViewClient(new SocialUrlWebViewClient());
		webview.setWebChromeClient(new WebListener());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDisplayZoomControls(false);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setDomStorageEnabled(true);

        if(target != null) {
			// The target may not be known yet; then nothing is loaded here
			webview.loadUrl(target);
		}

		webnav = view.findViewById(R.id.webnav);
		if(enableWebNav){
			webnav.setVisibility(View.VISIBLE);
			initWebNav();
		}

        // Hand downloads to an external viewer
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {


                // Downloads go to whatever activity views the url; when none exists the download
                // is only logged.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    webview.getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Log.w("UrlPage", "No activity to view download: " + url);
                }

            } });
        return view;
	}

	/**
	 * Redirects pages that ask for a new window into this same WebView.
	 */
	public class WebListener extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// onCreateWindow is called when a link that opens new content in a new window is clicked
			Message m = view.getHandler().obtainMessage();
			view.requestFocusNodeHref(m);
			Bundle b = m.getData();
			String url = b.getString("url");
			loadUrl(url);
			return false;
		}
	}
	
	@Override
	public void update() {
	}

	/**
	 * Resumes the WebView paused by onHide; exceptions are caught and printed so showing the page
	 * still updates the title.
	 */
	@Override
	public void onShow() {
        try {
            webview.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (alwaysReload)
            webview.loadUrl(target);
        if (mParentController != null) {
        	// Without usePageTitle the fixed title is shown; otherwise the page title wins when
        	// non-empty, else the fixed title.
        	if (!usePageTitle) {
        		mParentController.updateActionBar(title);
        	}
        	else {
        		String newTitle = title;
        		if (webview != null) {
        			String pageTitle = webview.getTitle();
        			if (pageTitle != null && pageTitle.length() > 0) {
        				newTitle = pageTitle;
        			}
        		}
    			mParentController.updateActionBar(newTitle);
        	}
        }
	}
	
	@Override
	public void onHide() {
        try {
            webview.onPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when the WebView consumed the press by going back in its history, false to
		// let the caller handle it.
		if (canGoBack()) {
			webview.goBack(); 
			return true;
		}
		else {
			return false;
		}
	}
	

	public String getTarget(){
		return target;
	}
	
	public boolean canGoBack() {
		return webview.canGoBack();
	}

	/**
	 * Guarded so the navigation bar buttons do nothing at either end of the history.
	 */
	public void goBack() {
		if (webview.canGoBack()) {
			webview.goBack();
		}
	}
	
	public boolean canGoForward() {
		return webview.canGoForward();
	}
	
	public void goForward() {
		if (webview.canGoForward()) {
			webview.goForward();
		}
	}

	public void reload() {
		webview.reload();
	}

	/**
	 * Each button only delegates to goBack, reload or goForward, so their guards apply to taps as
	 * well.
	 */
	protected void initWebNav(){
		ImageView back = (ImageView) webnav.findViewById(R.id.back);
		back.setImageResource(R.drawable.back_small_white_2x);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlPage.this.goBack();
			}
		});

		ImageView reload = (ImageView) webnav.findViewById(R.id.reload);
		reload.setImageResource(R.drawable.sync_ab);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlPage.this.reload();
			}
		});

		ImageView forward = (ImageView) webnav.findViewById(R.id.forward);
		forward.setImageResource(R.drawable.forward_small_white_2x);
		forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlPage.this.goForward();
			}
		});
	}
}
