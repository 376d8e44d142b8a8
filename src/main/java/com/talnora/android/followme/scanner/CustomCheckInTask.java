/*
 * Records a check-in for a scanned code on a background thread. It builds a one-element JSON array
 * from the URI, a fresh UUID, the local time and the user's saved profile. It signs that text with
 * HMAC-SHA256 under the given key and inserts the signature and payload as an unsynced row in
 * userCheckIn. onPostExecute then pops the scanner pane when asked. Unless the background step
 * failed, it also shows a success toast and starts a background user update once connectivity is
 * confirmed. The failed flag is the only value the background step passes to onPostExecute.
 */
package com.talnora.android.followme.scanner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.mivarix.paneslayout.PanesActivity;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomCheckInTask extends AsyncTask<Void, Void, Void>
{
    Activity activity;
    Uri uri;
    /**
     * onPostExecute pops the top fragment only when this is true and the activity is a
     * PanesActivity.
     */
    boolean fromScanner = false;
    String key;
    /**
     * This is set only by the catch in doInBackground, and onPostExecute reads it to skip the
     * toast and the sync.
     */
    boolean failed = false;

    public CustomCheckInTask(Activity a, Uri u, String k, boolean fromScanner)
    {
        activity = a;
        uri = u;
        key = k;
        this.fromScanner = fromScanner;
    }

    @Override
    public Void doInBackground(Void... v)
    {
        // Any failure here is logged and recorded, so onPostExecute does not show
        // "Scan Successful" when nothing was stored.
        try
        {
            /*
             * JSON format example:
             *
             * [
             *   {
             *    "DeviceUUID":"7d0e888f1a5222635db2f0de3be83b63",
             *    "UUID":"614b777e-90c6-400c-bc9a-60bece0ad16c",
             *    "LocalDateTimeAndZone":"2020-01-16T10:12:17-0800",
             *    "QRCodeValue":"3770392",
             *    "BadgeNumber":"123ab456",
             *    "CEType": ["type1","type2"],
             *    "FirstName":"test",
             *    "LastName":"test2"
             *   }
             * ]
             */
            JSONArray uuids = new JSONArray();

            JSONObject qrJson = new JSONObject();
            qrJson.put("DeviceUUID", SyncEngine.getFmid(activity));
            qrJson.put("UUID", UUID.randomUUID().toString());
            // The Z pattern prints a numeric offset in the device's default time zone, so 10:12:17
            // local time at UTC-8 gives "2020-01-16T10:12:17-0800".
            qrJson.put("LocalDateTimeAndZone", (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")).format(new Date()));
            qrJson.put("QRCodeValue", uri.toString());
            String abbreviation = SyncEngine.abbreviation(activity);
            // isSharedProfile is true only when the abbreviation is null or empty. It
            // then selects which profile store is read.
            boolean isSharedProfile = (abbreviation == null || abbreviation.length() < 1);

            SharedPreferences prefs = MyProfileRepository.getProfileData(activity, isSharedProfile);

            // A missing badge is sent as an empty string, while the fields written by
            // setPayloadField are left out entirely when missing.
            qrJson.put("BadgeNumber", prefs.contains("Badge Number") ? prefs.getString("Badge Number", "") : "");

            JSONArray ceArray = new JSONArray();

            if (prefs.contains("CE Type"))
            {
                String ceTypes = prefs.getString("CE Type", null);
                if (ceTypes != null && ceTypes.length() > 0)
                {
                    // they're separated by ,'s
                    String arr[] = StringUtils.split(ceTypes, ",");

                    if (arr.length > 0)
                    {
                        for (String s : arr)
                        {
                            ceArray.put(s);
                        }
                    }
                }
            }

            qrJson.put("CEType", ceArray);
            qrJson.put("CETypeOther", JSONObject.NULL);

            setPayloadField(qrJson, "EmailAddress", "email", prefs);
            setPayloadField(qrJson, "FirstName", "first_name", prefs);
            setPayloadField(qrJson, "LastName", "last_name", prefs);

            qrJson.put("Failed", false);
            qrJson.put("Pending", true);

            uuids.put(qrJson);

            // The signature and the stored payload both come from uuids.toString() on the same
            // unchanged array, so they cover identical text. Changing the array between the two
            // calls would leave a signature that does not match the payload.
            String signature = makeSignature(uuids.toString(), key);

            ContentValues values = new ContentValues();
            values.put("signature", signature);
            values.put("payload", uuids.toString());
            values.put("synced", 0);

            UserDatabase.getDatabase(activity).insert("userCheckIn", null, values);
        }
        catch (Exception ex)
        {
            failed = true;
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }

        return null;
    }

    @Override
    public void onPostExecute(Void v)
    {
        if (fromScanner && activity instanceof PanesActivity)
        {
            activity.runOnUiThread(new Runnable() {
                public void run()
                {
                    PanesActivity pa = (PanesActivity) activity;
                    pa.popLastFragment();
                }
            });
        }

        // The pop above runs even on failure; a failed insert skips only the toast and the sync
        // below.
        if (failed)
        {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(activity, SyncEngine.localizeString(activity, "Scan Successful"), Toast.LENGTH_SHORT).show();
            }
        });

        // The background update is started only when ConnectivityCheck reports a connection;
        // otherwise nothing further happens here.
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished()
            {
                SyncEngine.backgroundUpdateUserInformation(activity, null);
            }
        });
    }

    /**
     * Copies a preference into the payload only when its key exists. An absent key leaves
     * payloadKey out, while a stored null is written as JSON null. For example, with no "email"
     * preference the payload has no EmailAddress field at all.
     */
    protected void setPayloadField(JSONObject json, String payloadKey, String prefKey, SharedPreferences prefs) throws JSONException
    {
        if (prefs.contains(prefKey))
        {
            String value = prefs.getString(prefKey, null);

            json.put(payloadKey, (value != null) ? value : JSONObject.NULL);
        }
    }

    /**
     * Returns the HMAC-SHA256 of jsonString's UTF-8 bytes, keyed by key's UTF-8 bytes, as
     * lowercase hex from Hex.encodeHex, which is 64 characters for the 32-byte result. A null key
     * throws from getBytes, and the catch in doInBackground turns that into a failed check-in.
     */
    private String makeSignature(String jsonString, String key) throws NoSuchAlgorithmException, InvalidKeyException,
            UnsupportedEncodingException
    {
        Mac sha256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256.init(secretKeySpec);
        return new String(Hex.encodeHex(sha256.doFinal(jsonString.getBytes("UTF-8"))));

    }
}
