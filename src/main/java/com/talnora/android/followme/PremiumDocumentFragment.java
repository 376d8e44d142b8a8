package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.PremiumDocument;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are filled by the background task and read later by the dialog click handlers.
 * The purchase link only exists once the task's page has been loaded, so by the time overrideUrl
 * runs they are set.
 */
public class PremiumDocumentFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
    
    public static final String TAG = "PremiumDocumentFragment";
    /**
     * Loaded by the initialize task from CoreAppsDatabase, matching serverId against documentId;
     * null until that load finishes.
     */
    PremiumDocument premiumDocument;
    String language;
    /**
     * Comes from the fragment argument "id" and is used both to load the record and to look up
     * custom_detail rows in objectAttributes.
     */
    String documentId;
    /**
     * Shared by the download queue and the e-mail text, so every action that sends or fetches the
     * file uses the same address.
     */
    String downloadUrl;
    Handler handler = new Handler();
    /**
     * True when the user database holds an order for the document or when the document has no
     * price.
     */
    boolean purchased;
    Template tpl;
    /**
     * Float copy of the price used for the dialog thresholds; it stays 0 for unpriced documents,
     * but those are marked purchased and take the purchased branch first.
     */
    float correctPrice;
    
    public PremiumDocumentFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Premium Document");
        setURLListener(this);
        
        init();
    }
    
    /**
     * Runs all loading off the main thread; the finished HTML comes back through onPostExecute.
     */
    private void init() {
        new InitializePremiumDocumentTask().execute();
    }
    
    /**
     * The String result is the complete rendered page, or an empty string when the document record
     * could not be loaded.
     */
    private class InitializePremiumDocumentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... thing) {
            language = SyncEngine.getLanguage(activity);
            Bundle args = getArguments();
            documentId = args.getString("id");
            
            // The billing service is started and the completion handler set before any purchase
            // can be asked for, since the purchase button only appears once this task's page is
            // shown.
            activity.startService(new Intent(activity, BillingService.class));
            BillingHelper.setCompletedHandler(mTransactionHandler);
            
            setActionBarTitle(SyncEngine.localizeString(activity, "Premium Document"));
            
            // On a load failure the task returns an empty string at once, so the WebView receives
            // an empty page and none of the later fields are filled.
            try {
                premiumDocument = CoreAppsDatabase.getInstance(activity).load(PremiumDocument.class, "serverId = ?", new String[] {documentId});
                           
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                return "";
            }
            
            // Unpriced documents are treated as purchased
            if (premiumDocument.price != null) {
                correctPrice = premiumDocument.price.floatValue();
                // Looks up userPremiumDocuments by the document's serverId; only priced documents
                // need this check.
                purchased = determineIfPurchased(premiumDocument.serverId);
            } else {
                purchased = true;
            }
            
            downloadUrl = "https://files.example/" + SyncEngine.abbreviation(activity) + "/premiumdocs/" + premiumDocument.resourceName;

            tpl = FMTemplateTheme.getTemplate(activity, null);
            // DETAILTYPE tells the theme template which detail page it is rendering.
            tpl.assign("DETAILTYPE", "premium-document");
            
            
            FMDatabase db = FMDatabase.getDatabase(activity);   
            // Matches a row for the current language or one with no locale, and takes only the
            // first match, so at most one layout is used.
            QueryResults result = db.rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[] {documentId,language});
            // With no row, invalid JSON or a null value, customDetail stays null and the default
            // layout is rendered instead.
            if (result.moveToFirst()) {
                JSONArray customDetail = null;
                try {
                    String json = result.getString(0);
                    if (json != null) {
                        customDetail = new JSONArray(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (customDetail != null)
                    parseCustomDetail(tpl,customDetail);
                else
                    parseDefaultDetail(tpl);
            } else {
                parseDefaultDetail(tpl);
            }
            
            // The outer blocks are parsed only after every section has been parsed into them,
            // innermost first.
            tpl.parse("main.content");
            tpl.parse("main");        
            return tpl.out();
        }
        
        @Override
        public void onPostExecute(String templateOutput) {
            // The fragment's view can be gone by the time the background work ends; in that case
            // the result is dropped.
            if (webView == null)
                return;
            
            // The page has no base URL, so relative links in it do not resolve against a server.
            webView.loadDataWithBaseURL(null, templateOutput, "text/html", "UTF-8", null);
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
        }
        
        // Heading -> parseHeading, Download -> parseDownload, Custom -> parseCustomSection
        private void parseCustomDetail(Template tpl, JSONArray customDetail) {
            
            // Each entry is drawn in array order; a name other than Heading, Download or Custom
            // draws nothing but still gets the reset below.
            for (int i=0; i< customDetail.length(); i++) {
                // optJSONObject returns null for a non-object entry. The optString call in the
                // try then throws, and the catch skips that entry.
                JSONObject section = customDetail.optJSONObject(i);
                try {
                    String sectionName = section.optString("name");
                    if (sectionName.equals("Heading")) {
                        parseHeading(tpl);
                    } else if (sectionName.equals("Download")) {
                        parseDownload(tpl);
                    } else if (sectionName.equals("Custom")) {
                        parseCustomSection(tpl, section);
                    }
                    
                    // Clears the per-section variables after each entry, so a class, tab name or
                    // button class set by one section, such as a Custom section's sectionClass, is
                    // not carried into the next.
                    tpl.assign("SECTIONCLASS","");
                    tpl.assign("SECTIONHEADERCLASS","");
                    tpl.assign("TABNAME","");
                    tpl.assign("SECTIONID","");
                    tpl.assign("BTNCLASS","");
                    tpl.assign("LISTCLASS","");
                    tpl.assign("ITEMCLASS","");
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } 
        }

        //Uses the old layout:
        private void parseDefaultDetail(Template tpl) {
            // Heading comes before download, matching the order a custom layout would need to list
            // them in to look the same.
            parseHeading(tpl);
            parseDownload(tpl);
        }
        
        private void parseHeading(Template tpl) {
            // The date is formatted with the app's date format rather than the system default.
            DateFormat dateFormat = Temporal.getDateFormat(activity);
            String dateStr = dateFormat.format(premiumDocument.date);
            
            //Check for thumbnail
            if (premiumDocument.thumbnailUrl != null && premiumDocument.thumbnailUrl.length() > 0) {
                Uri cachedImage = ImageCaching.localURLForURL(activity, premiumDocument.thumbnailUrl, false);
                if (cachedImage == null) {
                    if (premiumDocument.thumbnailUrl.startsWith("http://"))
                        tpl.assign("IMGSRC",premiumDocument.thumbnailUrl.replace("http", "https"));
                    else
                        tpl.assign("IMGSRC",premiumDocument.thumbnailUrl);
                    
                    ImageCaching.cacheURL(activity, premiumDocument.thumbnailUrl, null);
                } else {
                    tpl.assign("IMAGEURL", cachedImage.toString());
                }
                // The image item is closed on its own before the table item begins, so the picture
                // sits above the detail rows.
                tpl.parse("main.content.section.item.image");
                tpl.parse("main.content.section.item");
            }
            
            // Each row is NAME and VALUE followed by a table_row parse, which adds one row; four
            // rows are built: Title, Price, Pages and Date.
            tpl.assign("NAME",SyncEngine.localizeString(activity,"Title"));
            tpl.assign("VALUE",premiumDocument.name);
            tpl.parse("main.content.section.item.table.table_row");

            tpl.assign("NAME",SyncEngine.localizeString(activity,"Price"));
            // The currency format uses the device's default locale; an unpriced document shows the
            // fixed text "$0.00" instead.
            NumberFormat price = NumberFormat.getCurrencyInstance();
            if (premiumDocument.price == null) {
                tpl.assign("VALUE","$0.00");
            } else {
                tpl.assign("VALUE",price.format(premiumDocument.price));
            }
            tpl.parse("main.content.section.item.table.table_row");
            
            tpl.assign("NAME",SyncEngine.localizeString(activity,"Pages"));
            tpl.assign("VALUE",premiumDocument.pageCount.toString());
            tpl.parse("main.content.section.item.table.table_row");

            tpl.assign("NAME",SyncEngine.localizeString(activity,"Date"));
            tpl.assign("VALUE",dateStr);
            tpl.parse("main.content.section.item.table.table_row");
            
            //finish up the nesting
            tpl.parse("main.content.section.item.table");            
            tpl.parse("main.content.section.item");
            tpl.parse("main.content.section");

        }
        
        private void parseDownload(Template tpl) {
            tpl.assign("BTNURL","purchase://"+premiumDocument.serverId);
            tpl.assign("BTNCLASS","download");
            tpl.assign("BTNTEXT",SyncEngine.localizeString(activity,"Download Product"));
            tpl.parse("main.content.section.item.link");
            tpl.parse("main.content.section.item");
            
            //Add description to this section:
            if (premiumDocument.description != null && premiumDocument.description.length() > 0) {
                tpl.assign("BTNCLASS","");
                tpl.assign("SECTIONCLASS","section-about");
                String html = Html.convertPlainTextToHtml(activity, premiumDocument.description, 2);
                tpl.assign("TEXT",html);
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
                tpl.parse("main.content.section");
            }
        }
        
        /**
         * The section's contents are localized, then resource and variable references are
         * replaced, and the result is inserted as raw HTML. Keys missing from the JSON become
         * empty strings through optString.
         */
        private void parseCustomSection(Template tpl, JSONObject section) {
            if (section == null) return;
            String sectionContents = SyncEngine.localizeTemplate(activity, section.optString("contents"), null);
            
            tpl.assign("HTML",FMTemplateTheme.replaceResourceAndVariables(activity, sectionContents,null));
            tpl.assign("SECTIONCLASS", section.optString("sectionClass"));
            tpl.assign("SECTIONHEADERCLASS",section.optString("sectionHeaderClass"));
            tpl.assign("TABNAME",section.optString("tabName"));
            tpl.assign("SECTIONID",section.optString("sectionId"));
            
            tpl.parse("main.content.section.item.raw");
            tpl.parse("main.content.section.item");
            tpl.parse("main.content.section");
        }
        
        
    }
    
    /**
     * Returns true when at least one order row exists for the given product id.
     */
    private boolean determineIfPurchased(String appleId) {   
        if (UserDatabase.queryHasResults(activity, "SELECT orderId FROM userPremiumDocuments WHERE productId = ?", new String[] { appleId}))
            return true;
        else 
            return false;

    }

    
    @Override
    public boolean overrideUrl(WebView webView, String url) {
        final Context ctx = activity;
        if (url.startsWith("purchase://")) {
            // Copied into a final local so the click listeners below can use it.
            final String webUrl = premiumDocument.webUrl;
            if (purchased) { // Show view/email/cancel
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(SyncEngine.localizeString(activity,"You have already purchased this item. Would you like to view the document, e-mail it, or cancel?"));
                builder.setPositiveButton(SyncEngine.localizeString(activity,"View"), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Viewing opens the downloads list rather than the file itself.
                        UserDatabase.logAction(ctx, "Viewed Document", premiumDocument.serverId);
                        addFragment(new PremiumDownloadsFragment());
                    }

                });
                builder.setNeutralButton(SyncEngine.localizeString(activity,"E-mail"), new OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing happens when no Google account is on the device.
                        if (doesUserHaveEmail()) {
                            UserDatabase.logAction(ctx, "Shared Document", premiumDocument.serverId);
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this document from " + SyncEngine.getShowName(ctx));
                            // The shared link is the file's downloadUrl, not the document's web
                            // page.
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, "I purchased this document at " + SyncEngine.getShowName(ctx) + " and thought you might enjoy it. Here is a link: " + downloadUrl);
                            startActivity(intent);
                        }
                    }

                });
                builder.setNegativeButton(SyncEngine.localizeString(activity,"Cancel"), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
                builder.show();
            } else if (!purchased && correctPrice > 200) { // Can't purchase through google. Offer to visit website.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                
                // The dialog offers no cancel button; it is dismissed with back.
                builder.setMessage(SyncEngine.localizeString(activity,"Due to the value of this item, it cannot be purchased through\n Google Play. Press back to cancel."));
                builder.setPositiveButton(SyncEngine.localizeString(activity,"Purchase on web"), new OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(ctx, "Viewed external document page", premiumDocument.serverId);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // Opens the document's web page in a browser.
                        browserIntent.setData(Uri.parse(webUrl));
                        startActivity(browserIntent);
                    }
                });
                builder.setNeutralButton(SyncEngine.localizeString(activity,"E-mail info"), new OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (doesUserHaveEmail()) {
                            UserDatabase.logAction(ctx, "Shared document", premiumDocument.serverId);
                            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                            // Uri.encode keeps the spaces and the newline in subject and body from
                            // breaking the mailto query.
                            emailIntent.setData(Uri.parse("mailto:?subject="+Uri.encode("Check out this document from " + SyncEngine.getShowName(ctx)) +"&body="+Uri.encode("I found this document at " + SyncEngine.getShowName(ctx) + " and I think you'd like it too.  Here is a link: \n"+webUrl)));
                            startActivity(emailIntent);
                        } else {
                            Toast.makeText(ctx, "You must have an e-mail account configured!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(activity,"Contact me"), new OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (doesUserHaveEmail()) {
                            UserDatabase.logAction(ctx, "Requested info about document", premiumDocument.serverId);
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("plain/text");
                            //Add contact email
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.premium_contact)});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Please contact me about a document from " + SyncEngine.getShowName(ctx) );
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "I saw " + premiumDocument.name + " at " + SyncEngine.getShowName(ctx) + " and am requesting to be contacted about this document.");
                            startActivity(emailIntent);
                        }

                    }
                });
                builder.show();
            
            } else if (!purchased && correctPrice == 0) { // FREE
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(SyncEngine.localizeString(ctx, SyncEngine.localizeString(ctx, "What would you like to do with "))+premiumDocument.name+"?");
                final String path;
                SQLiteDatabase db = UserDatabase.getDatabase(ctx);
                Cursor c = db.rawQuery("SELECT completed, rowid, localPath FROM userPremiumDownloads WHERE url = ?", new String [] {url});
                if (c.moveToFirst()){
                    
                    // A non-null completed value gets an Open button; a row whose completed is
                    // null gets no positive button, leaving only Email and Cancel.
                    if (!c.isNull(0)){
                        final String fileName = c.getString(1);
                        path = c.getString(2);
                        
                        builder.setPositiveButton(SyncEngine.localizeString(ctx,"Open"), new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserDatabase.logAction(activity, "Opening Premium Document", premiumDocument.serverId);
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(path);
                                    
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                                    } else {
                                        Uri uri = Links.createFileUri(ctx, file);
                                        intent.setDataAndType(uri, "application/pdf");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    ctx.startActivity(Intent.createChooser(intent, "Open PDF:"));
                                } catch (Exception e) {
                                    new AlertDialog.Builder(ctx)
                                    .setTitle(SyncEngine.localizeString(ctx,"pdfApplicationNotFound", "Required Application Not Found"))
                                    .setMessage(SyncEngine.localizeString(ctx,"installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                    .setNegativeButton(SyncEngine.localizeString(ctx,"OK", "OK"), null)
                                    .create()
                                    .show();
                                }          
                            }
                        });
                    }
                } else { // No download entry yet. Allow download.
                    builder.setPositiveButton(SyncEngine.localizeString(ctx,"Download"), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserDatabase.logAction(activity, "Downloading Premium Document", premiumDocument.serverId);
                            // Queues the download with type "document"; the entry it creates is
                            // what turns this button into Open the next time.
                            PremiumDownloadManager.addDownload(ctx, "document", premiumDocument.serverId, downloadUrl, premiumDocument.name);
                            
                        }
                    });
                    
                }
                // The cursor can be closed here because the listeners only use the path already
                // copied out.
                c.close();
                builder.setNeutralButton(SyncEngine.localizeString(ctx,"Email"), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(activity, "Emailing Premium Document", premiumDocument.serverId);
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                        // The e-mail carries the document name as subject and its web page as
                        // body.
                        emailIntent.setData(Uri.parse("mailto:?subject="+Uri.encode(premiumDocument.name)+"&body="+Uri.encode(webUrl)));
                        ctx.startActivity(emailIntent);
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(ctx,"Cancel"), null);
                builder.create().show();
                
            }
            
            
            else if (!purchased && correctPrice < 200) { // GooglePlay Purchase
                
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(ctx);
                builderSingle.setTitle(SyncEngine.localizeString(activity,"Purchase"));
                // The price is shown raw after a "$" sign, not through the currency format used on
                // the page.
                builderSingle.setMessage("Would you like to purchase " + premiumDocument.name + " for $"+premiumDocument.price+"?");
                builderSingle.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The check starts the purchase itself when billing is supported; the
                        // toast appears only when it is not.
                        boolean canPurchase = checkIfPurchasingSupported();
                        if (!canPurchase) {
                            Toast.makeText(ctx, SyncEngine.localizeString(ctx, "In-app purchases not supported!"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                
                builderSingle.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
                builderSingle.show();
                
            }
            
        }    
        return true;
    }
    
    // This part handles the premium document in-app purchase
    public boolean checkIfPurchasingSupported() {
        // When billing is not supported it returns false without requesting anything; otherwise
        // the purchase is requested and its outcome arrives later through mTransactionHandler.
        if (!BillingHelper.isBillingSupported())
            return false;
        
        beginBillingProcess();
        return true;
    }
    
    public boolean doesUserHaveEmail() {        
        // Counts only Google accounts; one or more gives true.
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if(accounts.length > 0){
             return true;
          }else{
             return false;
          }
    }
    
    public void beginBillingProcess() {    
        // The purchase is requested under the document's appleId.
        BillingHelper.requestPurchase(this.activity, premiumDocument.appleId);
    }

    /**
     * Created with the fragment and handed to BillingHelper by the initialize task, so it exists
     * before it is registered.
     */
    public Handler mTransactionHandler = new Handler() {
        public void handleMessage(Message message) {
            
            // The message itself is ignored; the handler reads BillingHelper's latest purchase and
            // acts only when it is marked purchased.
            if (BillingHelper.latestPurchase != null && BillingHelper.latestPurchase.isPurchased()) {
                UserDatabase.logAction(activity, "Purchased Document", premiumDocument.serverId);
                // Stores the order id, product id, purchase-state ordinal and purchase time in the
                // user database.
                UserDatabase.addPremiumDocument(activity, BillingHelper.latestPurchase.orderId, BillingHelper.latestPurchase.productId, BillingHelper.latestPurchase.purchaseState.ordinal(), BillingHelper.latestPurchase.purchaseTime);
                // Queues the file under the purchased product id with type "pdf", using the same
                // downloadUrl built by the initialize task.
                PremiumDownloadManager.addDownload(activity, "pdf", BillingHelper.latestPurchase.productId, downloadUrl, premiumDocument.name);
                Toast.makeText(activity, "Your download is in progress. Press back, and press Downloads to view.", Toast.LENGTH_SHORT).show();
            }
        }
    };
    
}
