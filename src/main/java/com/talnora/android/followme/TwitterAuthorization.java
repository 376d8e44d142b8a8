/*
 * Activity version of the same PIN-based Twitter sign-in as TwitterAuthFragment, reusing its
 * getConsumer. onCreate shows the instructions dialog: OK runs promptLogin to fetch a request
 * token and load the authorization page, and Cancel finishes with RESULT_CANCELED. submitPressed
 * exchanges the PIN for an access token, saves the token and secret in preferences, and finishes
 * with RESULT_FIRST_USER, so a caller that started this activity for a result can tell success
 * from cancel.
 */
package com.talnora.android.followme;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.test_show.R;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TwitterAuthorization extends TimedDualPaneActivity {

    /**
     * Same value as TwitterAuthFragment.SECRET, so both sign-in screens store the secret under one
     * key.
     */
    String SECRET = "TOKEN_SECRET";
    /**
     * Holds the request token between promptLogin and submitPressed; the access-token exchange
     * needs this same instance.
     */
    private CommonsHttpOAuthConsumer consumer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_auth);

        consumer = TwitterAuthFragment.getConsumer(this);

        // this alert just lets people know what to do
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(SyncEngine.localizeString(this, "Authorize Twitter"));
        alert.setMessage(SyncEngine.localizeString(this, "authorizeTwitterInstructions", "You must authorize this app to use your Twitter account. Please log in to Twitter, enter the PIN provided, and tap the Submit button to continue."));
        alert.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                promptLogin(TwitterAuthorization.this);
            }

        });
        alert.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling the dialog ends the whole activity rather than just closing the
                // dialog.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        alert.show();

        ((EditText)findViewById(R.id.pin)).setHint(SyncEngine.localizeString(this, "Enter PIN here"));

        defaultBar.setTitle(SyncEngine.localizeString(this, "Twitter"));

    }

    private class TwitterAuthorizationWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleOverride(view, url);
            }
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl().toString());
        }

        protected boolean handleOverride(WebView view, String url) { return true; }
    }

    public void promptLogin(Context context) {

        FMApplication.disableStrictMode();

        String authUrl = null;
        WebView web = (WebView)findViewById(R.id.webview);
        web.setWebViewClient(new TwitterAuthorizationWebViewClient());
        web.setOnTouchListener(new View.OnTouchListener() { // needed to get the keyboard to pop up
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if ( (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                return false;
            }
        });

        Button submit = (Button)findViewById(R.id.submit);
        // Only the label is set here; unlike the fragment, no click listener is attached in this
        // method.
        submit.setText(SyncEngine.localizeString(this, "Submit"));

        OAuthProvider provider = new CommonsHttpOAuthProvider(
                "https://api.twitter.com/oauth/request_token",
                "https://api.twitter.com/oauth/access_token",
                "https://api.twitter.com/oauth/authorize");

        try {
            // "oob" requests a PIN shown by Twitter instead of a redirect; any caught failure
            // leaves authUrl null and ends in a toast.
            authUrl = provider.retrieveRequestToken(consumer, "oob");
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (OAuthNotAuthorizedException e) {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.fillInStackTrace();
            e.printStackTrace();
        }

        if (authUrl != null) {
            web.loadUrl(authUrl);
        } else {
            Toast.makeText(context, SyncEngine.localizeString(context, "Unable to get an authorization URL. If this issue persists, please contact support."), Toast.LENGTH_SHORT).show();
        }

    }

    public void submitPressed(View v) {

        String valueString = ((EditText)findViewById(R.id.pin)).getText().toString().trim();

        // A blank PIN is ignored silently and the activity stays open.
        if ( valueString.length() == 0 ) {
            return;
        }

        OAuthProvider provider = new CommonsHttpOAuthProvider(
                "https://api.twitter.com/oauth/request_token",
                "https://api.twitter.com/oauth/access_token",
                "https://api.twitter.com/oauth/authorize");
        // The fresh provider is told to use OAuth 1.0a so the PIN is sent as the verifier.
        provider.setOAuth10a(true);

        // Every failure shows a toast and returns without saving or finishing, so the user can
        // retry.
        try {
            provider.retrieveAccessToken(consumer, valueString);
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
            Toast.makeText(this, SyncEngine.localizeString(this, "Invalid PIN"), Toast.LENGTH_SHORT).show();
            return;
        } catch (OAuthNotAuthorizedException e) {
            e.printStackTrace();
            Toast.makeText(this, SyncEngine.localizeString(this, "Invalid PIN"), Toast.LENGTH_SHORT).show();
            return;
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
            Toast.makeText(this, SyncEngine.localizeString(this, "Authentication Failed"), Toast.LENGTH_SHORT).show();
            return;
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
            Toast.makeText(this, SyncEngine.localizeString(this, "Invalid PIN"), Toast.LENGTH_SHORT).show();
            return;
        }

        // The token is written with the fragment's key and the secret with this class's matching
        // key, so both screens read the same entries.
        SharedPreferences settings = ShellUtils.getSharedPreferences(this, "FM_Profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TwitterAuthFragment.ACCESS_TOKEN, consumer.getToken());
        editor.putString(SECRET, consumer.getTokenSecret());
        editor.commit();

        // Set just before finish so the caller receives it as the success result.
        setResult(Activity.RESULT_FIRST_USER);
        finish();

    }

}
