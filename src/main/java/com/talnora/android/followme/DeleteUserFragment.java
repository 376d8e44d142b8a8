/*
 * Shows a full-screen, untitled, non-cancelable dialog that loads a remote account-deletion page
 * in a web view, but only after a connectivity check reports a connection. showDeleteUser replaces
 * any fragment tagged "dialog" and pushes the new one onto the back stack. onCreateView sets up
 * the web view and logs the display, then init builds the page URL from the app's IDs and initNav
 * adds a Done button. Links using the app's own URL scheme go to PanesURILauncher; other links
 * load in the page.
 */
package com.talnora.android.followme;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.talnora.android.followme.FlexibleActionBar.SimpleNavbarController;
import com.talnora.android.followme.test_show.R;

public class DeleteUserFragment extends DialogFragment
{
	protected FragmentActivity activity;
	protected WebViewMod webView;
	protected View navbarView;
	protected SimpleNavbarController navbar;

	public static void showDeleteUser(final FragmentActivity activity)
	{
		// The dialog is created only from onConnectionEstablished, so nothing is shown unless that
		// callback runs.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener()
		{
			public void onConnectionEstablished()
			{
				final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				// A previous fragment under the same "dialog" tag is removed in the same
				// transaction, so only one such dialog is stacked.
				Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null)
				{
					transaction.remove(prev);
				}
				transaction.addToBackStack(null);

				final DeleteUserFragment frag = new DeleteUserFragment();
				frag.setActivity(activity);
				// Back presses and outside touches cannot dismiss it; the Done button added in
				// initNav closes it.
				frag.setCancelable(false);
				
				try
				{
					// show() commits the transaction and can throw IllegalStateException after the
					// activity has saved its state; the exception is printed and the dialog is
					// skipped.
					frag.show(transaction, "dialog");
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public void setActivity(FragmentActivity activity)
	{
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A field set through setActivity is lost when the system recreates the fragment, so the
		// hosting activity is used instead.
		if (activity == null)
		{
			activity = getActivity();
		}
		this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.navbar_dialog, container, false);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint()); // Ignore hardware acceleration for older devices
		}

		webView = (WebViewMod)rootView.findViewById(R.id.webview);
		webView.setWebViewClient(new DeleteUserWebViewClient());
		webView.setWebChromeClient(new DeleteUserChromeClient());
		
		webView.getSettings().setAllowFileAccess(true);

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setDisplayZoomControls(false);

		navbarView = rootView.findViewById(R.id.dialog_navbar);
		
		UserDatabase.logAction(activity, "Display Delete User Confirmation Page");

		init();

		return rootView;
	}

	private class DeleteUserChromeClient extends WebChromeClient
	{
		@SuppressWarnings("deprecation")
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Page console output goes to standard output, and returning true marks each message
			// as handled.
			System.out.println(consoleMessage.message());
			return true;
		}
	}
	
	private void init()
	{
		// Determine User ID
		boolean useSlug    = SyncEngine.isMSA(activity) && (SyncEngine.abbreviation(activity) == null || SyncEngine.abbreviation(activity).length() < 1); // MSA apps without an abbreviation use the slug
		String parentID    = useSlug ? SyncEngine.slug(activity) : SyncEngine.abbreviation(activity);
		String fmid        = SyncEngine.isMSA(activity) ? ShellUtils.getMSAId(activity) : null;
		String secure_id   = SyncEngine.isMSA(activity) ? ShellUtils.getSecureId(activity) : null;
		// Non-MSA apps always take this branch because both values are null; MSA apps take it when
		// either ID is missing or the secure ID is empty. The stored "secure_id" preference
		// defaults to an empty string.
		if (fmid == null || secure_id == null || secure_id.length() <= 0) {
			fmid      = SyncEngine.getFmid(activity);
			secure_id = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("secure_id", "");
		}

		Uri.Builder url = Uri.parse("https://compliance.example/" + parentID + "/delete/" + fmid).buildUpon()
				.appendQueryParameter("secure_id", secure_id)
				.appendQueryParameter("redirectUrl", SyncEngine.urlscheme(activity) + "://deleteUser");

		webView.loadUrl(url.build().toString());
		initNav();
	}
	
	protected void initNav()
	{
		navbarView.findViewById(R.id.icon).setVisibility(View.GONE);

		// The title is empty, and the icon was hidden above.
		navbar = new SimpleNavbarController(this, navbarView, "");
		navbar.setIconEnabled(false);

		// Add done button
		TextView done = new TextView(activity);
		done.setText(SyncEngine.localizeString(activity, "Done"));
		done.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				DeleteUserFragment.this.dismiss();
			}
		});

		navbar.addLeftMenuItem(done);
	}

	public class DeleteUserWebViewClient extends WebViewClient
	{
		public void onPageFinished(WebView view, String url)
		{
		}

		// Pre-N devices; newer ones use the WebResourceRequest variant
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return handleOverride(view, url);
			} else {
				// On N and later the framework calls the WebResourceRequest overload instead, so
				// this branch only blocks the load.
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleOverride(view, request.getUrl().toString());
		}

		protected boolean handleOverride(WebView view, String url) {
			Uri uri = Uri.parse(url);

			// Only URLs using the app's own scheme are intercepted. Returning true stops the web
			// view from loading them, and returning false lets any other URL load normally.
			if (SyncEngine.urlscheme(activity).equals(uri.getScheme()))
			{
				PanesURILauncher.launchUri(activity, uri, null);
				return true;
			}
			else
			{
				return false;
			}
		}
	}

}
