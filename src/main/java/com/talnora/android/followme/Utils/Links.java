/*
 * Builds and parses URL query strings, turns files and content URIs into shareable URIs or file
 * paths, and opens server-defined custom links. customLink takes parameters from a launch URI and
 * waits for ConnectivityCheck to report a connection. It then runs CustomLinkTask, which sends
 * fmid plus those parameters to the server's customLink endpoint, logs the request and reads the
 * redirect Location without following it. Back on the UI thread the target is opened through
 * PanesURILauncher, or a localized connection error is shown when no redirect came back.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Links {

    /**
     * Joins the map into "k1=v1&k2=v2", encoding each key and value as UTF-8 form data, in the
     * map's iteration order. The first flag keeps a separator from leading the string, and an
     * empty map yields "".
     */
    public static String getNameValueQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (String key : params.keySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(params.get(key), "UTF-8"));
        }

        return result.toString();
    }

    public static Uri createFileUri(Context context, File localFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(localFile);
        } else {
            String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
            Log.d("FileProvider", "provider: " + authority);
            return FileProvider.getUriForFile(context, authority, localFile);
        }
    }

    /**
     * Resolves a content URI to the path in the MediaStore DATA column, falling back to
     * contentUri.getPath() when there is no cursor, no row or no such column, or when anything
     * throws.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Media-documents URIs carry ids such as "image:42", which splits into type "image",
            // choosing the images collection, and id "42", which is passed as the _id argument.
            if (Device.apiLevelCheck(Build.VERSION_CODES.KITKAT) && contentUri.toString().contains("com.android.providers.media.documents")) {
                String docId = DocumentsContract.getDocumentId(contentUri);
                String[] split = docId.split(":");
                String type = split[0];

                Uri externalUri = null;
                if ("image".equals(type)) {
                    externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // look the document up by its id in the matching media collection
                String selection = "_id=?";
                String[] selectionArgs = new String[]{
                        split[1]
                };
                cursor = context.getContentResolver().query(externalUri, proj, selection, selectionArgs, null);

            } else {
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            }
            if (cursor == null) {
                return contentUri.getPath();
            } else {
                // Starting from the URI path means an empty cursor or a missing column still
                // returns that fallback.
                String path = contentUri.getPath();

                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column_index > -1) {
                        path = cursor.getString(column_index);
                    }
                }

                return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            return contentUri.getPath();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Takes the text after the first '?', splits it at '&' and then at '='. Limit -1 makes "a="
     * give "" while a bare "a" gives null, and "a=b=c" keeps only "b". '+' becomes a space before
     * percent-decoding, so "q=a+b%2B" gives "a b+", and a repeated name keeps its last value.
     */
    public static HashMap<String, String> getUriParameters(Context context, Uri launchUri) {
        HashMap<String, String> params = new HashMap<>();

        String[] uriParts = launchUri.toString().split("\\?");

        if (uriParts.length <= 1) {
            return params;
        }

        ArrayList<String> rawParams = new ArrayList<>(Arrays.asList(uriParts[1].split("&")));

        for (String param : rawParams) {
            String[] pair = param.split("=", -1);

            String name = Uri.decode(pair[0].replaceAll("\\+", " "));
            String value = (pair.length > 1 ? Uri.decode(pair[1].replaceAll("\\+", " ")) : null);

            params.put(name, value);
        }

        return params;
    }

    /**
     * Drops the last extension but keeps the directory, so "/x/photo.tar.gz" becomes
     * "/x/photo.tar". A position of 0 or less covers both no dot and a leading dot, so ".profile"
     * is returned unchanged.
     */
    public static String removeExtension(String filePath) {
        File f = new File(filePath);

        // if it's a directory, don't remove the extension
        if (f.isDirectory()) {
            return filePath;
        }

        String name = f.getName();

        // Now we know it's a file - don't need to do any special hidden
        // checking or anything
        final int lastPeriodPos = name.lastIndexOf('.');
        if (lastPeriodPos <= 0) {
            // No extension, so just return everything
            return filePath;
        } else {
            // Remove the last . and everything after
            File renamed = new File(f.getParent(), name.substring(0, lastPeriodPos));
            return renamed.getPath();
        }
    }

    public static void customLink(final Activity activity, Uri launchUri) {
        customLink(activity, getUriParameters(activity, launchUri));
    }

    /**
     * No request is built until ConnectivityCheck calls back with an established connection, and
     * the task is created inside that callback.
     */
    public static void customLink(final Activity activity, final HashMap<String, String> params) {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                new CustomLinkTask(activity, params).execute();
            }
        });
    }

    /**
     * Does the network request off the UI thread and returns the redirect target, or null, to
     * onPostExecute on the UI thread, holding the Activity for the task's lifetime.
     */
    static class CustomLinkTask extends AsyncTask<Void, Void, String> {

        private Activity activity;
        private HashMap<String, String> params;

        public CustomLinkTask(Activity activity, HashMap<String, String> params) {
            this.activity = activity;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The base is serverUrl/abbreviation/customLink?fmid=..., with fmid added as is. Each
            // parameter then adds "&name=value" through Uri.encode, so {page: "a b"} adds
            // "&page=a%20b".
            StringBuilder urlStringBuilder = new StringBuilder(SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/customLink?fmid=" + SyncEngine.getFmid(activity));
            for (String paramName : params.keySet()) {
                urlStringBuilder.append("&");
                urlStringBuilder.append(Uri.encode(paramName));
                urlStringBuilder.append("=");
                urlStringBuilder.append(Uri.encode(params.get(paramName)));
            }

            // log this
            UserDatabase.logAction(activity, "Custom Link Opened", urlStringBuilder.toString());

            // the server answers with a redirect; we need to find what we really want to redirect to
            HttpURLConnection urlConnection;

            String redirectUri = null;

            try {
                urlConnection = (HttpURLConnection) new URL(urlStringBuilder.toString()).openConnection();
                // Without following redirects the 3xx response itself arrives, so its Location
                // header can be read instead of the final page.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(4 * 60 * 1000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();

                // Any status outside 300–399 or any exception leaves redirectUri null, which
                // onPostExecute shows as a connection error.
                if (statusCode >= 300 && statusCode < 400) {
                    // redirected
                    redirectUri = urlConnection.getHeaderField("Location");


                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return redirectUri;
        }

        @Override
        public void onPostExecute(String redirectUri) {
            if (redirectUri == null || redirectUri.trim().length() <= 0) {
                ConnectivityCheck.showConnectionError(
                        activity,
                        SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"),
                        SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
                        false,
                        false
                );
            } else {
                Uri outgoingUri = Uri.parse(redirectUri);
                PanesURILauncher.launchUri(activity, outgoingUri, null);
            }
        }
    }

    public static Uri addUriParameter(Uri originalUri, String name, String value) {
        return Uri.parse(originalUri.toString() + "&" + name + "=" + value);
    }

    public static Uri addUriParameter(Uri originalUri, String name, boolean value) {
        return addUriParameter(originalUri, name, Boolean.toString(value));
    }

    public static Uri addUriParameter(Uri originalUri, String name, long value) {
        return addUriParameter(originalUri, name, Long.toString(value));
    }

    public static Uri addUriParameter(Uri originalUri, String name, int value) {
        return addUriParameter(originalUri, name, Integer.toString(value));
    }


}
