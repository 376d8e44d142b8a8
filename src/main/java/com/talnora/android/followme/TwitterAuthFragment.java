/*
 * Runs a PIN-based OAuth sign-in to Twitter inside a pane fragment and stores the resulting access
 * token and secret in shared preferences. Once the activity exists, init builds the consumer and
 * shows an instructions dialog: OK calls promptLogin, which fetches a request token with the "oob"
 * callback and loads the authorization page in the WebView, and Cancel pops the fragment. Submit
 * (onClick) trades the entered PIN for an access token using the same consumer, saves it, and
 * swaps this fragment for a TwitterPostFragment. The static helpers build the consumer from
 * AES-encrypted app keys and are also used by TwitterAuthorization.
 */
package com.talnora.android.followme;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class TwitterAuthFragment extends TimedFragment implements View.OnClickListener {

    public static final String TAG = "TwitterAuthFragment";

    /**
     * Preference keys under which the token secret and access token are stored;
     * TwitterAuthorization also writes ACCESS_TOKEN through this class.
     */
    public static String SECRET = "TOKEN_SECRET";
    public static String ACCESS_TOKEN = "ACCESS_TOKEN";

    /**
     * Holds the request token from promptLogin until onClick, where retrieveAccessToken needs this
     * same instance; replacing it in between would lose the request token.
     */
    private CommonsHttpOAuthConsumer consumer;

    /**
     * AES key shared by decryptTwitter and encryptTwitter, so values produced by one can be read
     * back by the other.
     */
    private static byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public TwitterAuthFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        disableCustomBackground();

        return onCreateView(inflater, container, savedInstanceState, R.layout.twitter_auth);
    }

    @Override
    public void onActivityCreated(Bundle onSaved){
        super.onActivityCreated(onSaved);

        // init looks up views from the layout built in onCreateView, so it runs once the activity
        // has been created.
        init();
    }

    private void init() {

        // The consumer starts with only the app key and secret; it carries no token until
        // promptLogin fetches one.
        consumer = TwitterAuthFragment.getConsumer(activity);

        // this alert just lets people know what to do
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(SyncEngine.localizeString(activity, "Authorize Twitter"));
        alert.setMessage(SyncEngine.localizeString(activity, "authorizeTwitterInstructions", "You must authorize this app to use your Twitter account. Please log in to Twitter, enter the PIN provided, and tap the Submit button to continue."));
        alert.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Nothing is fetched from Twitter until the user confirms this dialog.
                promptLogin();
            }
        });
        alert.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                popLastFragment();
            }
        });
        alert.show();

        ((EditText)findViewById(R.id.pin)).setHint(SyncEngine.localizeString(activity, "Enter PIN here"));

        setActionBarTitle(SyncEngine.localizeString(activity, "Twitter"));

    }

    /**
     * Reports every navigation as handled, so the WebView does not follow links itself; on API N
     * and later the String overload returns true directly, because the system calls the request
     * overload there.
     */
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

    public void promptLogin() {

        // The request-token fetch below does network I/O on the calling thread, so strict mode is
        // turned off first.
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
                // Returning false lets the WebView still process the touch after focus has been
                // requested.
                return false;
            }
        });

        Button submit = (Button)findViewById(R.id.submit);
        submit.setText(SyncEngine.localizeString(activity, "Submit"));
        // Submit taps reach this fragment's onClick.
        submit.setOnClickListener(this);

        OAuthProvider provider = new CommonsHttpOAuthProvider(
                "https://api.twitter.com/oauth/request_token",
                "https://api.twitter.com/oauth/access_token",
                "https://api.twitter.com/oauth/authorize");

        try {
            // "oob" asks for out-of-band verification, so Twitter shows a PIN instead of
            // redirecting; on any of the caught failures authUrl stays null and a toast is shown
            // instead.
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
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Unable to get an authorization URL. If this issue persists, please contact support."), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View v) {

        String valueString = ((EditText)findViewById(R.id.pin)).getText().toString().trim();

        // An empty or whitespace-only PIN is ignored without any message.
        if ( valueString.length() == 0 ) {
            return;
        }

        OAuthProvider provider = new CommonsHttpOAuthProvider(
                "https://api.twitter.com/oauth/request_token",
                "https://api.twitter.com/oauth/access_token",
                "https://api.twitter.com/oauth/authorize");
        // This provider is new and never saw the request-token response, so it is told directly to
        // use OAuth 1.0a and send the PIN as the verifier.
        provider.setOAuth10a(true);

        // Each failure shows a toast and returns, leaving the preferences untouched and the
        // fragment open so another PIN can be tried.
        try {
            // On success the consumer now holds the access token and secret that are saved below.
            provider.retrieveAccessToken(consumer, valueString);
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Invalid PIN"), Toast.LENGTH_SHORT).show();
            return;
        } catch (OAuthNotAuthorizedException e) {
            e.printStackTrace();
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Invalid PIN"), Toast.LENGTH_SHORT).show();
            return;
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Authentication Failed"), Toast.LENGTH_SHORT).show();
            return;
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Invalid PIN"), Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ACCESS_TOKEN, consumer.getToken());
        editor.putString(SECRET, consumer.getTokenSecret());
        // commit writes synchronously, so the token is stored before the post fragment is opened.
        editor.commit();

        // This fragment is removed first, then the menu is refreshed to reflect the new sign-in
        // state, then a fresh TwitterPostFragment is added, only if the activity is a
        // FragmentLauncher.
        popLastFragment();

        activity.supportInvalidateOptionsMenu();

        // this gets us a new instance of the post fragment and brings it to the front
        TwitterPostFragment f = new TwitterPostFragment();
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity)activity).addFragment(this, f);
        }

    }

    /**
     * Uses the keys from the show record when it has both of them, else the app's string
     * resources; either way the values go through decryptTwitter, so a failed decryption leaves a
     * null key or secret.
     */
    public static CommonsHttpOAuthConsumer getConsumer(Context context) {
        boolean hasKeys = showHasTwitterKeys(context);
        return new CommonsHttpOAuthConsumer(getTwitterKey(context, hasKeys), getTwitterSecret(context, hasKeys));
    }

    public static String getTwitterKey(Context context, boolean showHasKeys) {
        return showHasKeys ? decryptTwitter(SyncEngine.getShowRecord(context).optString("twitterApiKey", null)) : decryptTwitter(context.getString(R.string.twitter_k));
    }

    public static String getTwitterSecret(Context context, boolean showHasKeys) {
        return showHasKeys ? decryptTwitter(SyncEngine.getShowRecord(context).optString("twitterApiSecret", null)) : decryptTwitter(context.getString(R.string.twitter_s));
    }

    /**
     * True only when the show record has both twitterApiKey and twitterApiSecret.
     */
    private static boolean showHasTwitterKeys(Context context) {
        return (null != SyncEngine.getShowRecord(context).optString("twitterApiKey", null) &&
                null != SyncEngine.getShowRecord(context).optString("twitterApiSecret", null));
    }

    /**
     * Base64-decodes the input, decrypts it with AES under keyBytes and builds the text with the
     * platform default charset. Any failure, including a null input, is printed and yields null.
     */
    public static String decryptTwitter(String achievementsString) {
        Key key = new SecretKeySpec(keyBytes, "AES");
        byte[] ciphertext;
        String result;
        Cipher aes;
        try {
            aes = Cipher.getInstance("AES");
            aes.init(Cipher.DECRYPT_MODE, key);
            ciphertext = aes.doFinal(Base64.decode(achievementsString.getBytes()));
            result = new String(ciphertext);

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse of decryptTwitter: encrypts the text's bytes with the same key and returns them
     * Base64-encoded, or null on any failure.
     */
    public static String encryptTwitter(String token) {
        try {
            Key key = new SecretKeySpec(keyBytes, "AES");
            Cipher aes = Cipher.getInstance("AES");
            aes.init(Cipher.ENCRYPT_MODE, key);
            byte[] ciphertext = aes.doFinal(token.getBytes());
            return Base64.encode(ciphertext);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
