/*
 * Turns a decoded barcode into an app action chosen by the current scan mode: opening a show link,
 * looking up a product, capturing a lead, checking in to a session, sending a friend request or
 * following an in-app or web link. parse sends PDF417 codes to separator-based field mapping and
 * all other formats to parseDefault, which branches on the mode and then on the URI's scheme and
 * host. Lead data from any path ends in saveScannedLead, which stores it and then opens a survey
 * or detail screen or shows a confirmation. Most failing branches show the scanFailed text and
 * call continueScanning so the scanner resumes. setMode loads the PDF417 settings, so it should
 * run before parse in lead mode.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Units;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.product.ProductDetailFragment;
import com.talnora.android.followme.scanner.CustomCheckInTask;
import com.talnora.android.followme.scanner.ScannerCallback;
import com.talnora.android.followme.test_show.R;
import com.google.mlkit.vision.barcode.Barcode;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BarcodeParser {
    /**
     * Mode constants for setMode; any value other than SHOW_SCAN, PRODUCT_SCAN or LEADS_SCAN falls
     * through to the generic link handling in parseDefault.
     */
    public static final int GENERIC_SCAN = 0;
    public static final int PRODUCT_SCAN = 1;
    public static final int SHOW_SCAN = 2;
    public static final int LEADS_SCAN = 3;

    private int scanMode;
    private ControlCallback controlCallback;
    private ScannerCallback callback;
    /**
     * Field names, in barcode column order, and the column separator for PDF417 lead badges, read
     * from the show's "features" record in setMode; both stay null until a successful read.
     */
    private ArrayList<String> pdf417Fields;
    private String pdf417Separator;
    String scanFailed;
    ProductScanTask productTask = null;
    private LeadCaptureManager leadCaptureManager;
    Context context;

    /**
     * True only when both PDF417 settings were loaded on an exhibitor device; parse rejects PDF417
     * codes while it is false.
     */
    private boolean pdf417ScanningEnabled;
    private boolean allowSmartSourceScan;

    public BarcodeParser(Context parent,
                         ControlCallback controlCallback,
                         ScannerCallback callback) {
        this.context = parent;
        this.controlCallback = controlCallback;
        this.callback = callback;
        this.scanMode = GENERIC_SCAN;

        // Localized text shown whenever a scan cannot be matched to any action in the current
        // mode.
        scanFailed = SyncEngine.localizeString(parent, "scanFailed",
                "The item scanned could not be recognized. If you feel like this was an error, " +
                        "please try scanning it again.");

        pdf417ScanningEnabled = false;
    }

    /**
     * Besides storing the mode, reloads the PDF417 settings on exhibitor devices; on other devices
     * the enabled flag keeps its earlier value, which is false unless a previous call set it.
     */
    public void setMode(int mode) {
        scanMode = mode;
        if (SyncEngine.isExhibitorDevice(context)) {
            // A missing "features" object or "pdf417Fields" array throws here, leaving the field
            // list at its previous value; the exception is only printed.
            try {
                JSONObject features = SyncEngine.getShowRecord(context).optJSONObject("features");
                pdf417Separator = features.optString("pdf417Separator", null);
                JSONArray fields = features.optJSONArray("pdf417Fields");
                pdf417Fields = new ArrayList<String>(fields.length());
                for (int i = 0; i < fields.length(); i++) {
                    pdf417Fields.add(fields.optString(i));
                }
            } catch (Exception e) {
                // no features enabled
                e.printStackTrace();
            }

            // Recomputed after every load attempt, so a separator without a field list, or the
            // reverse, still disables PDF417 scanning.
            pdf417ScanningEnabled = (pdf417Separator != null && pdf417Fields != null);
        }
    }

    public void setLeadCaptureManager(LeadCaptureManager leadCaptureManager) {
        this.leadCaptureManager = leadCaptureManager;
    }
    public void allowSmartSourceScan(boolean allow){
        allowSmartSourceScan = allow;
    }

    public void parse(Barcode qrCode) {
        // PDF417 codes are accepted only in lead mode with a configured separator and field list;
        // otherwise the scan fails.
        if (Barcode.FORMAT_PDF417 == qrCode.getFormat()) {
            if (LEADS_SCAN == scanMode && pdf417ScanningEnabled) {
                parsePDF(qrCode.getRawValue());
            } else {
                controlCallback.displayMessage(scanFailed);
                callback.continueScanning();
            }
        } else {
            parseDefault(qrCode);
        }
    }

    /**
     * Maps the raw PDF417 text to lead fields and saves it; a badge without an "id" column is
     * ignored silently and scanning resumes, and any exception is reported without a message to
     * the user.
     */
    public void parsePDF(String barcodeValue) {
        try {
            HashMap<String, String> leadMapping = map417Lead(barcodeValue);

            if (!leadMapping.containsKey("id")) {
                if (callback != null) {
                    callback.continueScanning();
                }
                return;
            }

            saveScannedLead(leadMapping);
            // Runs after saveScannedLead, which may already have opened a fragment or shown a
            // message.
            callback.resetStatusView();
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

    }

    /**
     * Show and product modes are handled first and never reach the URI logic; other modes try the
     * value as a link, then as a PDF417-style delimited badge, then as a caret-separated or
     * numeric lead code, and otherwise report scanFailed.
     */
    public void parseDefault(Barcode qrCode) {
        String barcodeValue = qrCode.getRawValue();

        if (SHOW_SCAN == scanMode) {
            handleShow(barcodeValue);
            return;
        }

        if (PRODUCT_SCAN == scanMode) {
            // When the feature requires a profile and it is not filled out, the scan is dropped
            // with no message and without calling continueScanning.
            if (!MyProfileRepository.profileFilledOut(context) && SyncEngine.isFeatureEnabled(context, "productBarcodeScannerRequireProfile", false)) {
                return;
            }
            handleProduct(barcodeValue);
            return;
        }

        Uri uri = Uri.parse(barcodeValue);

        // Only values that are valid URLs or use the app's own scheme enter the link branch;
        // everything else goes to the lead fallbacks below.
        if (uri != null && uri.getScheme() != null && (URLUtil.isValidUrl(barcodeValue) || uri.getScheme().equals(SyncEngine.urlscheme(context)))) {
            String customCheckInKey = SyncEngine.localizeString(
                        context,
                        "customSessionCheckInKey",
                        "CUSTOM_CHECKIN_KEY_PLACEHOLDER");
            String customCheckInHost = SyncEngine.localizeString(
                        context,
                        "customCheckInHost",
                        "checkin.example");

            // A host matching the configured check-in host is treated as a session check-in and is
            // always saved to history as successful, whether or not the profile is complete.
            if (customCheckInKey != null && customCheckInKey.length() > 0 && customCheckInHost.equals(uri.getHost())) {
                saveUriToHistory(uri, true);

                // An incomplete profile gets a dialog instead: Cancel resumes scanning, while My
                // Profile opens the profile screen without resuming.
                if (MyProfileRepository.profileIsComplete(context)) {
                    new CustomCheckInTask(controlCallback.parentActivity(), uri, customCheckInKey, true).execute();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(SyncEngine.localizeString(context, "customSessionCheckInProfile",
                                "You must fill out your profile before checking into a session."));
                    builder.setNegativeButton(SyncEngine.localizeString(context, "Cancel"),
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.continueScanning();
                                }
                            });
                    builder.setPositiveButton(SyncEngine.localizeString(context, "My Profile"),
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    controlCallback.openFragment(new MyProfileFragment());
                                }
                            });
                    builder.show();
                }

                // QR code has been handled.
                return;
            }
            // Rewrite short QR links for this show into an internal scheme link
            if ((uri.getScheme().equals("http") || uri.getScheme().equals("https")) &&
                    uri.getHost().equals("qr.vendor-apps.example") &&
                    uri.getPathSegments().size() > 1 &&
                    (uri.getPathSegments().get(0).equals(SyncEngine.abbreviation(context)) ||
                            uri.getPathSegments().get(0).equals(SyncEngine.abbreviation(context).replaceAll("-","_")))) {
                // For example a short link whose first path segment is the show abbreviation, with
                // "session" as the second segment and query "x=1", becomes the app scheme followed
                // by "://session?x=1"; segments after the second are dropped.
                if (uri.getEncodedQuery() != null) {
                    uri = Uri.parse(SyncEngine.urlscheme(context) +
                            "://" +
                            uri.getPathSegments().get(1) +
                            "?" +
                            uri.getEncodedQuery());
                } else {
                    // Without a query the rewrite uses the fm_shortcode string resource as the
                    // scheme rather than the app's URL scheme.
                    uri = Uri.parse(context.getString(R.string.fm_shortcode) +
                            "://" +
                            uri.getPathSegments().get(1));
                }
            }

            // Lead and friend codes are kept out of the scan history; all other links with a host
            // are recorded as successful before they are launched.
            if (uri.getHost() != null &&
                    !uri.getHost().equals("captureLead") &&
                    !uri.getHost().equals("friendQRScan")) {
                saveUriToHistory(uri, true);
            }

            // Client generated codes.
            if (uri.getScheme().equals(SyncEngine.urlscheme(context))) {
                UserDatabase.logAction(context, "Internal Link Scanned", uri.toString());
                List<String> segments = uri.getPathSegments();

                // Friend codes are recognized either as the host or as any path segment, but only
                // when the qrFriendCode feature is on.
                if (SyncEngine.isFeatureEnabled(context, "qrFriendCode", false) &&
                        ("friendQRScan".equals(uri.getHost()) || segments.contains("friendQRScan"))) {
                    handleFriendScan(uri);
                    return;
                }

                String query = uri.getQuery();
                if (query != null) {
                    // The query is split on every "=", so "survey=42" gives ["survey", "42"],
                    // while "a=1&b=2" gives ["a", "1&b", "2"] and its second element is "1&b".
                    String[] queryVals = query.split("=");
                    // Any query whose second element matches a stored survey response id is
                    // treated as an already answered survey.
                    if (queryVals.length > 1 && UserDatabase.queryHasResults(context,
                                "SELECT rowid FROM survey_responses WHERE surveyServerId = ?",
                                new String[]{queryVals[1]})) {
                        controlCallback.displayMessage(SyncEngine.localizeString(
                                    context,
                                    "You have already answered this survey."));
                        // Launches a fresh scan intent instead of calling continueScanning.
                        Intent intent = new Intent("com.talnora.android.followme.aagam2013.qrcode.SCAN");
                        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                        controlCallback.launchActivity(intent, true);
                        return;
                    }

                    // In lead mode a query of the form "lead=value" is handed to the lead capture
                    // manager, which must have been set through setLeadCaptureManager.
                    if (LEADS_SCAN == scanMode && queryVals.length > 1 &&
                            queryVals[0] != null && queryVals[0].equals("lead") &&
                            queryVals[1] != null && queryVals[1].length() > 0) {
                        leadCaptureManager.decryptData(queryVals[1]);
                        callback.continueScanning();
                        return;
                    }
                }
            }

            // Lead links are only accepted in lead mode and are tagged with a fromLeadScanner
            // parameter before launch.
            if (uri.getHost() != null && uri.getHost().equals("captureLead")) {
                if (LEADS_SCAN != scanMode) {
                    controlCallback.displayMessage(scanFailed);
                    callback.continueScanning();
                    return;
                }
                uri = Links.addUriParameter(uri, "fromLeadScanner", LEADS_SCAN == scanMode);
            } else if (LEADS_SCAN == scanMode && uri.getHost() != null && !"captureLead".equals(uri.getHost())) {
                controlCallback.displayMessage(scanFailed);
                callback.continueScanning();
                return;
            } else if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                UserDatabase.logAction(context, "External Link Scanned", uri.toString());
            }

            // The onFail callback resumes scanning when the link cannot be opened; on success the
            // scanner is left paused.
            controlCallback.launchUri(uri, new Callback() {
                    @Override
                        public void onFail() {
                        callback.continueScanning();
                    }
                }, false);
            return;
        }

        // Plain text in lead mode that contains the configured separator is parsed as a
        // PDF417-style badge, even if the code was not PDF417.
        if (LEADS_SCAN == scanMode && SyncEngine.isExhibitorDevice(context) && pdf417Separator != null && pdf417Fields != null && pdf417Fields.size() > 0 && barcodeValue.contains(pdf417Separator)) {
            HashMap<String, String> leadMapping = map417Lead(barcodeValue);

            // Values without an "id" column are rejected here, so the size check below only runs
            // for mappings that contain one.
            if (!leadMapping.containsKey("id")) {
                controlCallback.displayMessage(scanFailed);
                callback.continueScanning();
                return;
            }

            if (leadMapping != null && leadMapping.size() > 0) {
                try {
                    saveScannedLead(leadMapping);
                } catch (Exception e) {
                    controlCallback.displayMessage(scanFailed);
                    callback.continueScanning();
                }
                return;
            }
        }

        // Lead-mode fallback for non-link values: a caret-separated badge when smart source
        // scanning is allowed, otherwise a purely numeric value passed to the lead capture
        // manager.
        if (LEADS_SCAN == scanMode) {
            if(allowSmartSourceScan) {
                try {
                    String[] headers = {"id", "first", "last", "company", "phone", "email"};
                    // Empty cells are skipped and the rest fill the headers in order, so
                    // "123^Ann^^Lee^Acme" gives id=123, first=Ann, last=Lee and company=Acme. More
                    // than six non-empty cells run past the header array; the exception is caught
                    // and control reaches the scanFailed message below.
                    String[] cells = barcodeValue.split(Pattern.quote("^"));
                    HashMap<String, String> leadMapping = new HashMap<String, String>();
                    int startIndex = 0;
                    int headerIndex = 0;
                    for (int i = startIndex; i < cells.length; i++) {
                        if (cells[i] != null && cells[i].length() > 0) {
                            leadMapping.put(headers[headerIndex], cells[i]);
                            headerIndex++;
                        }
                    }
                    saveScannedLead(leadMapping);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // Uses the URI parsed from the raw value, whose string form is the scanned text as
                // long as Uri.parse keeps it unchanged.
                if (Units.isNumber(uri.toString())) {
                    leadCaptureManager.decryptData(uri.toString());
                    return;
                }
            }
        }

        controlCallback.displayMessage(scanFailed);
        callback.continueScanning();
    }

    /**
     * Accepts a show code when it uses the app's own scheme or its host contains either vendor
     * apps spelling, then launches it with the final flag set to true, unlike the generic link
     * path.
     */
    private void handleShow(String barcodeValue) {
        Uri showURI = Uri.parse(barcodeValue);
        if (SyncEngine.urlscheme(context).equals(showURI.getScheme()) ||
                (showURI.getHost() != null &&
                    (showURI.getHost().contains("vendorapps") ||
                     showURI.getHost().contains("vendor-apps")))) {
            controlCallback.launchUri(showURI, new Callback() {
                    @Override
                    public void onFail() {
                        callback.continueScanning();
                    }
                }, true);
            return;
        }

        controlCallback.displayMessage(scanFailed);
        callback.continueScanning();
    }

    /**
     * Pairs each cell with the field name at the same index, lowercased, skipping empty field
     * names and stopping at the shorter of the two lists. For example separator "|", fields
     * ["ID","First","","Last"] and value "123|Ann|x|Lee|extra" give {id=123, first=Ann, last=Lee}.
     * Requires both PDF417 settings to be non-null.
     */
    private HashMap<String, String> map417Lead(String barcodeValue) {
        String[] cells = barcodeValue.split(Pattern.quote(pdf417Separator));
        HashMap<String, String> leadMapping = new HashMap<String, String>();

        for (int i = 0; i < cells.length && pdf417Fields.size() != i; i++) {
            if (pdf417Fields.get(i).length() > 0) {
                leadMapping.put(pdf417Fields.get(i).toLowerCase(), cells[i]);
            }
        }

        return leadMapping;
    }

    /**
     * Refuses a badge id already present in the leads table; otherwise stores either the matching
     * registrant record, decrypted first, or a new Lead built from the mapped fields.
     */
    public void saveScannedLead(HashMap<String, String> keyedRegInfo) {
        if (UserDatabase.queryHasResults(context,
                    "SELECT rowid FROM leads WHERE badgeId = ?",
                    new String[] { keyedRegInfo.get("id") })) {
            controlCallback.displayMessage(SyncEngine.localizeString(context, "Lead previously captured"));
            callback.continueScanning();
            return;
        }

        long leadId = -1;
        Registrant registrant = UserDatabase.getRegistrant(context, keyedRegInfo.get("id"));

        if (registrant == null) {
            Lead lead = new Lead();
            lead.badgeId = keyedRegInfo.get("id");
            lead.firstName = keyedRegInfo.get("first");
            lead.lastName = keyedRegInfo.get("last");
            lead.title = keyedRegInfo.get("title");
            lead.company = keyedRegInfo.get("company");
            lead.email = keyedRegInfo.get("email");
            lead.phone = keyedRegInfo.get("phone");
            lead.synced = 0;
            // Capture time is stored in whole seconds since the epoch.
            lead.date = System.currentTimeMillis() / 1000;
            leadId = UserDatabase.addLead(context, lead);
        } else {
            registrant.decryptData(context);
            registrant.date = System.currentTimeMillis() / 1000;
            leadId = UserDatabase.addLead(context, registrant);
        }

        // addLead signals failure with a negative row id; leadId starts at -1 so only a real
        // insert passes.
        if (leadId >= 0) {
            // Without quick capture the scanner is left paused and the new lead is opened; with
            // it, a message is shown and scanning continues.
            if (!LeadsListFragment.isQuickCaptureEnabled(context)) {
                handleSavedLead(leadId);
                return;
            }

            controlCallback.displayMessage(SyncEngine.localizeString(context, "Lead Successfully Captured"));
        } else {
            controlCallback.displayMessage(SyncEngine.localizeString(context, "Error capturing lead"));
        }
        if (callback != null) {
            callback.continueScanning();
        }
    }

    /**
     * Does nothing without a scanner callback. Opens the exhibitor's lead survey for the new row
     * when one is configured and survey capture is on, else the lead detail screen; the two
     * fragments expect the row id under different keys, "leadId" and "id".
     */
    public void handleSavedLead(long rowid) {
        if (callback == null) {
            return;
        }

        String leadSurveyId = LeadsListFragment.getExhibitorLeadSurvey(context);
        TimedFragment f;
        Bundle bundle = new Bundle();

        if (leadSurveyId != null && LeadsListFragment.leadSurveyCaptureEnabled(context)) {
            ArrayList<String> surveys = new ArrayList<String>();
            surveys.add(leadSurveyId);
            bundle.putSerializable("surveys", surveys);
            bundle.putString("type", "lead");
            bundle.putLong("leadId", rowid);
            f = new SurveyFragment();
        } else {
            f = new LeadDetailFragment();
            bundle.putLong("id", rowid);
        }

        f.setArguments(bundle);
        controlCallback.openFragment(f);
    }

    private void handleProduct(String barcodeValue) {
        // Starts a lookup only when none is running, so scans arriving during a lookup are
        // ignored.
        if (productTask == null || productTask.getStatus() == AsyncTask.Status.FINISHED) {
            productTask = new ProductScanTask(barcodeValue);
            productTask.execute();
        }
    }

    /**
     * Looks up a product by a stored attribute value off the main thread, bookmarks it if needed,
     * and opens its detail screen or a not-found message.
     */
    protected class ProductScanTask extends AsyncTask<Void, Void, String> {

        String number;

        public ProductScanTask(String number) {
            this.number = number;
        }

        @Override
        public String doInBackground(Void... params) {
            String id = null;
            try {
                QueryResults cur = FMDatabase.getDatabase(context)
                        .rawQuery("SELECT p.serverId FROM products p INNER JOIN objectAttributes oa ON " +
                                "p.serverId = oa.objectId WHERE oa.value = ? AND objectType='product'",
                                new String[]{ number });
                // Only the first matching product is used when several share the scanned value.
                if (cur.moveToFirst()) {
                    id = cur.getString(0);
                    // A new bookmark also flags user info as updated; an already bookmarked
                    // product is only logged.
                    if (!UserDatabase.isProductBookmarked(context, cur.getString(0))) {
                        UserDatabase.bookmarkProduct(context, cur.getString(0));
                        SyncEngine.userInfoUpdated(context);
                    }
                    UserDatabase.logAction(context, "Product Barcode Scanned", id, number);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            return id;
        }

        /**
         * Runs on the main thread with a null id both for no match and for a failed query, so both
         * show the not-found message.
         */
        @Override
        public void onPostExecute(String id) {
            if (id != null) {
                TimedFragment frag = new ProductDetailFragment();
                Bundle b = new Bundle();
                b.putString("id", id);
                frag.setArguments(b);

                controlCallback.openFragment(frag);
            } else {
                controlCallback.displayMessage(SyncEngine.localizeString(context, "%%Product%% Not Found"));
            }

            // Scanning resumes even after the product screen is opened.
            callback.continueScanning();
        }

    }

    /**
     * A published, filled-out profile sends a friend request from the code's query parameters and
     * resumes scanning; otherwise an error dialog offers the profile screen or OK.
     */
    private void handleFriendScan(Uri uri) {
        String fmid = uri.getQueryParameter("fmid");

        UserDatabase.logAction(context, "scanFriendQRCode", fmid);

        if (MyProfileRepository.profileFilledOut(context) && MyProfileRepository.isProfilePublished(context)) {
            String mdsid = uri.getQueryParameter("mdsid");
            String secureFriendToken = uri.getQueryParameter("secureFriendToken");
            String firstName = uri.getQueryParameter("firstName");
            String lastName = uri.getQueryParameter("lastName");

            MessageCenterFragment messageCenter = MessageCenterFragment.getInstance(
                    (PanesActivity) controlCallback.parentActivity());
            messageCenter.createFriendRequest(fmid, mdsid, secureFriendToken, firstName, lastName);
            callback.continueScanning();
            return;
        }

        // The dialog is built through runOnUiThread; OK resumes scanning while My Profile opens
        // the profile link and leaves the scanner paused.
        controlCallback.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(SyncEngine.localizeString(context,
                                "scannedQRFriendErrorTitle",
                                "Add %%Friend%% Error"));
                    builder.setMessage(SyncEngine.localizeString(context,
                                "scannedQRFriendErrorBody",
                                "You must fill out and publish your profile before scanning a friend's QR code."));
                    builder.setNeutralButton(SyncEngine.localizeString(context,
                                "My Profile",
                                "My Profile",
                                "Friends"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    controlCallback.launchUri(
                                            Uri.parse(SyncEngine.urlscheme(context) +
                                                "://profile"), null, false);
                                }
                            });
                    builder.setNegativeButton(SyncEngine.localizeString(context, "OK", "OK", "Friends"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    callback.continueScanning();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
    }

    /**
     * Records the scanned link and tells the scanner to show its history view; every caller here
     * passes success as true.
     */
    protected void saveUriToHistory(Uri uri, boolean success) {
        UserDatabase.saveQRCode(context, uri.toString(), success);
        callback.updateHistory(View.VISIBLE);
    }
}
