/*
 * Builds the HTML page for one product's detail view from a themed Template. The Template and its
 * TemplateSidebar are built once per instance and cached in fields. renderTemplate first makes the
 * sidebar, then sets the language. Next it fills the content blocks, using either the layout from
 * a product's custom_detail JSON or the fixed default order. Each section method assigns variables
 * and parses template blocks from the innermost path outward (for example item.title, then item,
 * then section). Finally renderTemplate parses "main" and returns the output. getTranslation reads
 * the language field, so section code must run after renderTemplate has set it.
 */
package com.talnora.android.followme.product;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.DataClasses.ProductPicture;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Translation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTemplateProvider {
    Context context;
    Template tpl;
    TemplateSidebar sidebar;
    /**
     * Null until renderTemplate stores the current language; getTranslation and the exhibitor
     * translation in parseHeader pass it through as-is.
     */
    String language;
    /**
     * Caption context handed to every localizeString call and to the sidebar parse, so all
     * captions on this page come from the same "Products" localization set.
     */
    public static final String CAPTION_CONTEXT = "Products";
    /**
     * Buttons the sidebar may show; getSidebar refers to these same names when it overrides
     * titles, classes or URLs, or hides buttons.
     */
    public static final String[] SIDEBAR_BUTTONS = {
            "add_favorite",
            "product_rate",
            "see_booth",
            "get_directions",
            "share",
            "toggle_help"
    };
    /**
     * Only stores the context; the template and sidebar are created lazily on first use.
     */
    public ProductTemplateProvider(Context c) {
        context = c;
    }

    /**
     * Cached after the first call, so the product (and its serverId for theming) only matters on
     * that first call; later calls return the same template whatever product is passed, which ties
     * one instance to one product. The three no_bg classes and DETAILTYPE are assigned once, at
     * creation.
     */
    public Template getTemplate(Product product) {
        if (tpl == null) {
            tpl = FMTemplateTheme.getTemplate(context, "Products", null, product.serverId);
            tpl.assign("TMPLBODYCLASS","no_bg");
            tpl.assign("TMPLHTMLCLASS","no_bg");
            tpl.assign("TMPLHTMLBODYCLASS","no_bg");
            tpl.assign("DETAILTYPE","product");
        }
        return tpl;
    }

    /**
     * Also cached: the sidebar's URLs, overrides and visibility are fixed from the product and
     * booths of the first call. It attaches to the template from getTemplate, so calling it also
     * creates the template if needed.
     */
    public TemplateSidebar getSidebar(Product product, List<Booth> booths) {
        if (sidebar == null) {
            sidebar = new TemplateSidebar(context,getTemplate(product),"product",null);
            sidebar.setSupportedButtons(SIDEBAR_BUTTONS);
            sidebar.setUrlVariable("SERVERID",product.serverId);
            sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(context));
            // A bookmarked product shows the add_favorite button in its toggled state, with the
            // alternate title returned by getButtonTitle(..., true, ...).
            if (UserDatabase.isProductBookmarked(context, product.serverId)) {
                sidebar.addTitleOverride("add_favorite",sidebar.getButtonTitle("add_favorite",true,"Products"));
                sidebar.addClassOverride("add_favorite","toggled");
            }
            // The survey id comes from the product's own non-deleted "survey_id" attribute first.
            // If that is missing or empty, it falls back to the show record's product_survey_id,
            // defaulting to "". For example, with no attribute row and a show record holding "17",
            // the rate button links to survey 17 with otherId set to this product.
            String surveyId = "";
            QueryResults qr = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'product' AND name = ? AND value IS NOT NULL AND deleted <> 1", new String[] { product.serverId, "survey_id" });
            if (qr.moveToFirst()) {
                surveyId = qr.getString(0);
            }
            if (surveyId == null || surveyId.isEmpty()) {
                surveyId = SyncEngine.getShowRecord(context).optString("product_survey_id","");
            }
            // With no survey id from either source, the rate button is hidden rather than pointing
            // at an empty survey.
            if (surveyId != null && !surveyId.isEmpty()) {
                sidebar.setUrlVariable("SURVEYID", surveyId);
                sidebar.setUrlVariable("OTHERID",product.serverId);
                sidebar.setUrlOverride("product_rate","{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
            } else {
                sidebar.setVisible("product_rate",false);
            }
            // Picks the booth with the largest area (boundsHeight × boundsWidth). Only a strictly
            // larger area replaces the current choice, so on a tie the earlier booth wins. Booths
            // of 2×3 and 4×1 give areas 6 and 4, and the first is chosen. If every area is 0 or
            // less, nothing is chosen and boothId stays null.
            String boothId = null;
            //get largest booth
            if (booths.size() > 0) {
                Booth largest = null;
                double largest_size = 0;
                for (Booth booth : booths) {
                    double size = booth.boundsHeight * booth.boundsWidth;
                    if (size > largest_size) { largest = booth; largest_size = size; }
                }
                if (largest != null) { boothId = largest.serverId; }
            }
            // Directions need both a chosen booth and the mapRouting feature flag, which is off by
            // default; otherwise the button is hidden.
            if (boothId != null && SyncEngine.isFeatureEnabled(context,"mapRouting",false)) {
                sidebar.setUrlVariable("BOOTHID",boothId);
                sidebar.setUrlOverride("get_directions","{URLSCHEME}://locate?destinationBooth={BOOTHID}");
            } else {
                sidebar.setVisible("get_directions",false);
            }
            if (booths.size() == 1) {
                Booth singleBooth = booths.get(0);
                sidebar.setUrlOverride("see_booth",SyncEngine.urlscheme(context) + "://map?map=" + singleBooth.placeId + "&booth=" + singleBooth.serverId + "&product=" + product.serverId);
            } else if (booths.size() > 1) {
                sidebar.setUrlOverride("see_booth","selectbooth://");
            } else {
                sidebar.setVisible("see_booth",false);
            }
            // Parsed last, after every URL variable, override and visibility change is in place,
            // because those only take effect when the sidebar is parsed.
            sidebar.parse(CAPTION_CONTEXT);
        }
        return sidebar;
    }

    /**
     * The getSidebar call is made for its side effect of building the sidebar into the shared
     * template before any content blocks. The language must be set before the section methods run,
     * because getTranslation reads it.
     */
    public String renderTemplate(Product product, List<Booth> booths, List<Handout> handouts, List<Video> videos, List<ProductPicture> productPictures) {
        Template tpl = this.getTemplate(product);
        this.getSidebar(product, booths);
        language = SyncEngine.getLanguage(context);
        // Looks for a custom_detail layout in the current language or with no locale. With LIMIT 1
        // and no ORDER BY, the query does not decide which row is returned when both a
        // language-specific row and a locale-free row exist.
        QueryResults qr = FMDatabase.getDatabase(context).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' LIMIT 1", new String[] { product.serverId, language });
        if (qr.moveToFirst()) {
            JSONArray customDetail = null;
            // A null value or text that is not a JSON array leaves customDetail null, so the
            // product falls back to the default layout instead of rendering nothing.
            try {
                String str = qr.getString(0);
                if (str != null) { customDetail = new JSONArray(str); }
            } catch (Exception e) { e.printStackTrace(); }
            if (customDetail != null) {
                parseCustomDetail(tpl, product, handouts, videos, productPictures, customDetail);
            } else {
                parseDefaultDetail(tpl, product, handouts, videos, productPictures);
            }
        } else {
            parseDefaultDetail(tpl, product, handouts, videos, productPictures);
        }

        // A failure while parsing the content block is reported silently, and "main" is still
        // parsed so the page renders without its content.
        try { tpl.parse("main.content"); } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        tpl.parse("main");
        return tpl.out();
    }
    /**
     * Sections render in the array order of the custom_detail JSON; names other than Heading,
     * Description, Categories, Resources and Custom add nothing. An element that is not an object
     * (null from optJSONObject) is skipped.
     */
    private void parseCustomDetail(Template tpl, Product product, List<Handout> handouts, List<Video> videos, List<ProductPicture> productPictures, JSONArray customDetail) {
        for (int i = 0; i < customDetail.length(); i++) {
            JSONObject section = customDetail.optJSONObject(i);
            if (section == null) {
                continue;
            }
            // optString returns "" for a missing name, so equals never sees null and an unnamed
            // section simply adds nothing.
            String sectionName = section.optString("name");
            try {
                if (sectionName.equals("Heading")) {
                    parseHeader(tpl, product);
                } else if (sectionName.equals("Description")){
                    parseDescription(tpl, product);
                } else if (sectionName.equals("Categories")){
                    parseCategories(tpl, product);
                } else if (sectionName.equals("Resources")){
                    parseResources(tpl, product, handouts, videos, productPictures);
                } else if (sectionName.equals("Custom")) {
                    parseCustomSection(tpl, section);
                }

                // Clears the per-section variables after every section. Without this, values such
                // as BTNCLASS "disclosed" from the header, or the classes and tab name of a Custom
                // section, would carry over into the next section. An exception in one section
                // skips this reset, but the loop still goes on to the following sections.
                tpl.assign("SECTIONCLASS","");
                tpl.assign("SECTIONHEADERCLASS","");
                tpl.assign("TABNAME","");
                tpl.assign("SECTIONID", "");
                tpl.assign("BTNCLASS","");
                tpl.assign("LISTCLASS","");
                tpl.assign("ITEMCLASS","");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Layout used when no valid custom_detail exists: Heading, Description, Categories, then
     * Resources, with no Custom sections.
     */
    private void parseDefaultDetail(Template tpl, Product product, List<Handout> handouts, List<Video> videos, List<ProductPicture> productPictures) {
        parseHeader(tpl, product);
        parseDescription(tpl, product);
        parseCategories(tpl, product);
        parseResources(tpl, product, handouts, videos, productPictures);
    }
    /**
     * Renders the header section as a series of items: image, name, exhibitor link, website row
     * and locations. Each item parses its own inner block and then the item block, so each appears
     * as a separate item. An exception anywhere in the outer try skips the rest of the header,
     * including the final section parse.
     */
    private void parseHeader(Template tpl, Product product) {
        try{
            // A locally cached image is preferred. Otherwise caching is started and the remote URL
            // is used for this render.
            if (product.imageUrl != null && product.imageUrl.trim().length() > 0) {
                Uri local = ImageCaching.localURLForURL(context, product.imageUrl, false);
                if (local == null) {
                    ImageCaching.cacheURL(context, product.imageUrl, null);
                    tpl.assign("IMAGEURL", product.imageUrl);
                } else {
                    tpl.assign("IMAGEURL", local.toString());
                }
                tpl.parse("main.content.section.item.image");
                tpl.parse("main.content.section.item");
            }

            // The name goes through getTranslation, so it depends on the language set in
            // renderTemplate; product.name is the fallback base value.
            tpl.assign("TEXT", getTranslation(product.serverId, "name", product.name));
            tpl.parse("main.content.section.item.title");
            tpl.parse("main.content.section.item");

            String exhibitorName = null;
            // The exhibitor link appears only when an exhibitors row with that serverId exists and
            // has a non-null name. Its text is translated with the exhibitor's own id.
            if (product.exhibitorId != null && product.exhibitorId.trim().length() > 0) {
                QueryResults qr = FMDatabase.getDatabase(context).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{product.exhibitorId});
                if (qr.moveToFirst()) {
                    exhibitorName = qr.getString(0);
                }
                if (exhibitorName != null) {
                    tpl.assign("BTNCLASS", "disclosed");
                    tpl.assign("BTNURL", "exhibitor://" + product.exhibitorId);
                    tpl.assign("BTNTEXT", Translation.getTranslation(context, "name", exhibitorName, language, product.exhibitorId));
                    tpl.parse("main.content.section.item.link");
                    tpl.parse("main.content.section.item");
                }
            }
            //website
            if (product.website != null && product.website.trim().length() > 0) {
                if (!product.website.contains("://")) { product.website = "http://" + product.website; }
                tpl.assign("NAME", SyncEngine.localizeString(context, "Website", "Website", CAPTION_CONTEXT));
                tpl.assign("BTNURL", product.website);
                tpl.assign("VALUE", product.website);
                tpl.parse("main.content.section.item.table.link_table_row");
                tpl.parse("main.content.section.item.table");
                tpl.parse("main.content.section.item");
            }
            try {
                CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
                // Booths are queried here again from boothAssignments, sorted by booth number
                // without regard to case. This list does not depend on the booths list passed to
                // getSidebar. Its own try means a failure here drops only the locations item.
                List<Booth> booths = db.rawQuery(Booth.class, "SELECT booths.* FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId WHERE boothAssignments.assignedId = ? ORDER BY booths.number COLLATE NOCASE", new String[] {product.serverId});
                if (booths.size() > 0) {
                    String locLabel = SyncEngine.localizeString(context, "Locations", "Locations", CAPTION_CONTEXT);
                    for (Booth booth : booths){
                        tpl.assign("TEXT", booth.number);
                        tpl.assign("URL", SyncEngine.urlscheme(context) + "://map?map=" + booth.placeId + "&booth=" + booth.serverId + "&product=" + product.serverId);
                        tpl.parse("main.content.section.item.locations.locationlink");
                    }

                    // TEXT is set to the label only after the loop, because the loop reused TEXT
                    // for each booth number.
                    tpl.assign("TEXT", locLabel);

                    tpl.parse("main.content.section.item.locations");
                    tpl.parse("main.content.section.item");
                }
            } catch (Exception e) { e.printStackTrace(); FMApplication.handleSilentException(e); }

            // Header classes are assigned just before the section parse so that only this section
            // block uses them.
            tpl.assign("SECTIONCLASS","section-header");
            tpl.assign("SECTIONHEADERCLASS","header");
            tpl.parse("main.content.section");

        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }
    /**
     * The translated description replaces product.description on the passed object. The whole
     * section, heading included, is skipped when the result is null or only whitespace.
     */
    private void parseDescription(Template tpl, Product product) {
        try{
            product.description = getTranslation(product.serverId,"description",product.description);
            if (product.description != null && product.description.trim().length() > 0) {
                tpl.assign("TEXT",SyncEngine.localizeString(context, "Description", "Description", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                tpl.parse("main.content.section.item");
                tpl.assign("TEXT", Html.convertPlainTextToHtml(context,product.description,2));
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
                tpl.assign("SECTIONCLASS","section-about");
                tpl.assign("SECTIONHEADERCLASS","");
                tpl.parse("main.content.section");
            }

        } catch (Exception e) {
            e.printStackTrace(); FMApplication.handleSilentException(e);
        }
    }
    /**
     * If the category query throws, cats stays null and the section is skipped, with no output for
     * categories.
     */
    private void parseCategories(Template tpl, Product product) {
        List<ProductCategory> cats = null;
        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            cats = db.query(ProductCategory.class,"productId = ? AND deleted <> 1",new String[] {product.serverId},null,null);
        } catch (Exception e) { e.printStackTrace(); FMApplication.handleSilentException(e); }

        try {
            if (cats != null && cats.size() > 0) {
                tpl.assign("TEXT",SyncEngine.localizeString(context, "Categories", "Categories", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                tpl.parse("main.content.section.item");
                for (ProductCategory pc : cats) {
                    // Builds a link URL and a display path from up to three levels. category3 is
                    // only considered when category2 is not blank. For example, category1 "A",
                    // category2 "B" and an empty category3 give "&category2=B" appended to the URL
                    // and the path "A > B". category3 is checked by length only, so a value of
                    // spaces is still appended.
                    StringBuilder url = new StringBuilder(SyncEngine.urlscheme(context) + "://products?category1=" + pc.category1);
                    StringBuilder path = new StringBuilder(pc.category1);
                    if (pc.category2 != null && pc.category2.trim().length() > 0) {
                        url.append("&category2=" + pc.category2);
                        path.append(" > " + pc.category2);
                        if (pc.category3 != null && pc.category3.length() > 0) {
                            url.append("&category3=" + pc.category3);
                            path.append(" > " + pc.category3);
                        }
                    }
                    tpl.assign("ITEMURL", url.toString());
                    tpl.assign("LINEONE", path.toString());

                    tpl.parse("main.content.section.item.list.list_item.lineone");
                    tpl.parse("main.content.section.item.list.list_item");
                }
                tpl.parse("main.content.section.item.list");
                tpl.parse("main.content.section.item");
                tpl.assign("SECTIONCLASS","section-categories");
                tpl.assign("SECTIONHEADERCLASS","");
                tpl.parse("main.content.section");
            }

        } catch (Exception e) {
            e.printStackTrace(); FMApplication.handleSilentException(e);
        }
    }
    /**
     * The section appears only when at least one of videos, handouts or pictures is non-empty.
     * Each non-empty list adds an accordion button item followed by a list item. LISTCLASS is
     * assigned after the button and before the list is parsed so that it styles the list.
     */
    private void parseResources(Template tpl, Product product, List<Handout> handouts, List<Video> videos, List<ProductPicture> productPictures) {
        try {
            if (videos.size() > 0 || handouts.size() > 0 || productPictures.size() > 0) {
                tpl.assign("TEXT",SyncEngine.localizeString(context, "Resources", "Resources", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
                tpl.parse("main.content.section.item");

                /*------------ VIDEOS --------------*/
                if (videos.size() > 0) {
                    tpl.assign("ACCRDBTNTITLE",SyncEngine.localizeString(context, "Videos", "Videos", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.list_accordion_button");
                    tpl.parse("main.content.section.item");
                    tpl.assign("LISTCLASS","btn_list-accordion");

                    for (Video video : videos) {
                        boolean downloaded = false;
                        Cursor c = null;
                        try {
                            SQLiteDatabase db = UserDatabase.getDatabase(context);
                            // A video counts as downloaded when the userDownloads row for this
                            // product matches either the full URL or the file name after the last
                            // '/', and its completed value is 1. If the URL has no '/',
                            // lastIndexOf gives -1 and the whole string is used as the name. The
                            // cursor is closed in finally even when the query throws.
                            c = db.rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, video.sourceUrl, video.sourceUrl.substring(video.sourceUrl.lastIndexOf("/") + 1)});
                            if (c.moveToFirst()) {
                                downloaded = c.getInt(0) == 1;
                            }
                        } catch (Exception e) { e.printStackTrace(); FMApplication.handleSilentException(e); }
                        finally { if (c != null) { c.close(); } }

                        // Downloaded items are shown as "disclosed"; all others get the "download"
                        // button class.
                        if (downloaded) {
                            tpl.assign("BTNCLASS", "disclosed");
                        } else {
                            tpl.assign("BTNCLASS", "download");
                        }

                        // sourceUrl is encoded because it is carried as a query parameter inside
                        // another URL.
                        String videourl = SyncEngine.urlscheme(context) + "://video?type=product&url=" + Uri.encode(video.sourceUrl) +
                                "&video_id=" + video.serverId + "&productId=" + product.serverId;
                        tpl.assign("ITEMURL", videourl);
                        // The thumbnail uses the cached copy if there is one, otherwise the remote
                        // URL while caching starts. If the lookup throws, the remote URL is
                        // assigned as a fallback.
                        try {
                            Uri localThumb = ImageCaching.localURLForURL(context, video.thumbnail, false);
                            if (localThumb != null) {
                                tpl.assign("THUMBURL", localThumb.toString());
                            } else {
                                ImageCaching.cacheURL(context, video.thumbnail, null);
                                tpl.assign("THUMBURL", video.thumbnail);
                            }
                            tpl.parse("main.content.section.item.list.list_item.thumbnail");
                        } catch (Exception e) { FMApplication.handleSilentException(e);e.printStackTrace(); ImageCaching.cacheURL(context, video.thumbnail, null); tpl.assign("THUMBURL", video.thumbnail); }
                        tpl.assign("ITEMID", "video_" + video.serverId);
                        tpl.assign("LINEONE", video.title);

                        tpl.parse("main.content.section.item.list.list_item.lineone");

                        // The second line is added only for a non-null caption; an empty caption
                        // is still converted and parsed.
                        if (video.caption != null) {
                            tpl.assign("LINETWO", Html.convertPlainTextToHtml(context, video.caption, 2));
                            tpl.parse("main.content.section.item.list.list_item.linetwo");
                        }

                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }

                /*------------ HANDOUTS --------------*/
                if (handouts.size() > 0) {
                    tpl.assign("ACCRDBTNTITLE",SyncEngine.localizeString(context, "Handouts", "Handouts", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.list_accordion_button");
                    tpl.parse("main.content.section.item");
                    tpl.assign("LISTCLASS","btn_list-accordion");
                    for (Handout handout : handouts) {
                        // Built the same way as the video link, with the handout URL encoded as a
                        // parameter.
                        String url = SyncEngine.urlscheme(context) + "://handout?type=product&url=" + Uri.encode(handout.url) +
                                "&handoutId=" + handout.serverId + "&productId=" + product.serverId;
                        tpl.assign("ITEMURL", url);
                        boolean downloaded = false;
                        Cursor c = null;
                        try {
                            SQLiteDatabase db = UserDatabase.getDatabase(context);
                            // Uses the same downloaded test as videos: the full URL or the
                            // trailing file name, for rows owned by this product.
                            c = db.rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, handout.url, handout.url.substring(handout.url.lastIndexOf("/") + 1)});
                            if (c.moveToFirst()) {
                                downloaded = c.getInt(0) == 1;
                            }
                        } catch (Exception e) { e.printStackTrace(); FMApplication.handleSilentException(e); } finally { if (c != null) { c.close(); } }

                        if (downloaded) {
                            tpl.assign("BTNCLASS","disclosed");
                        } else {
                            tpl.assign("BTNCLASS","download");
                        }
                        tpl.assign("ITEMID","handout_" + handout.serverId);
                        tpl.assign("LINEONE", handout.title);
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        if (handout.description != null) {
                            tpl.assign("LINETWO", Html.convertPlainTextToHtml(context,handout.description,2));
                            tpl.parse("main.content.section.item.list.list_item.linetwo");
                        }

                        // Shows a notes adornment when the set of product handout ids with notes
                        // contains this handout. The set is fetched again for each handout.
                        if (UserDatabase.getHandoutIdsWithNotes(context,"product").contains(handout.serverId)) {
                            tpl.parse("main.content.section.item.list.list_item.adornments.notes");
                            tpl.parse("main.content.section.item.list.list_item.adornments");
                        }
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }

                /*---------- PRODUCT_PICTURES ----------*/
                if (productPictures.size() > 0) {
                    tpl.assign("ACCRDBTNTITLE",SyncEngine.localizeString(context, "Pictures", "Pictures", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.list_accordion_button");
                    tpl.parse("main.content.section.item");
                    tpl.assign("LISTCLASS","btn_list-accordion");
                    // The link uses the cached local URI when there is one; otherwise the remote
                    // URL is used and caching is started. A lookup exception is reported and
                    // treated as not cached.
                    for (ProductPicture image : productPictures) {
                        String url = null;
                        Uri localUri = null;
                        try { localUri = ImageCaching.localURLForURL(context, image.url, false); } catch (Exception e) { e.printStackTrace(); FMApplication.handleSilentException(e); }
                        if (localUri != null) {
                            url = localUri.toString();
                        } else {
                            url = image.url;
                            ImageCaching.cacheURL(context, image.url, null);
                        }

                        // Pictures always get the "disclosed" class, since there is no download
                        // state to check for them.
                        tpl.assign("BTNCLASS", "disclosed");
                        String imgurl = SyncEngine.urlscheme(context) + "://picture?url=" + url + "&picture_id=" + image.serverId;

                        tpl.assign("ITEMURL", imgurl);

                        if (image.thumbnailUrl != null && image.thumbnailUrl.length() > 0) {
                            Uri local_thumb = null;
                            try { local_thumb = ImageCaching.localURLForURL(context, image.url, false); } catch (Exception e) { e.printStackTrace(); FMApplication.handleSilentException(e); }
                            if (local_thumb != null) {
                                tpl.assign("THUMBURL", local_thumb.toString());
                            } else {
                                tpl.assign("THUMBURL", image.url);
                                ImageCaching.cacheURL(context, image.url, null);
                            }
                        } else if (url != null && url.length() > 0) {
                            tpl.assign("THUMBURL", url);
                        }

                        // Title and optional caption follow the same lineone/linetwo pattern as
                        // videos and handouts.
                        tpl.assign("LINEONE", image.title);
                        tpl.parse("main.content.section.item.list.list_item.lineone");

                        if (image.caption != null) {
                            tpl.assign("LINETWO", Html.convertPlainTextToHtml(context,image.caption,2));
                            tpl.parse("main.content.section.item.list.list_item.linetwo");
                        }

                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }
                // Section classes are assigned once, after all three lists, so the whole resources
                // block is one section.
                tpl.assign("SECTIONCLASS","section-resources");
                tpl.assign("SECTIONHEADERCLASS","");
                tpl.parse("main.content.section");
            }
        } catch (Exception e) {
            e.printStackTrace(); FMApplication.handleSilentException(e);
        }
    }
    /**
     * Emits a single raw-HTML section from a custom_detail entry. Its contents are first localized
     * and then passed through theme resource and variable replacement. Section class, header
     * class, tab name and section id are read with optString, so any missing key becomes "".
     * parseCustomDetail clears these values again after this section is parsed.
     */
    private void parseCustomSection(Template tpl, JSONObject section) {
        //add single section
        if (section == null) { return; }
        String html = SyncEngine.localizeTemplate(context, section.optString("contents"), ProductTemplateProvider.CAPTION_CONTEXT);
        html = FMTemplateTheme.replaceResourceAndVariables(context,html,null);

        tpl.assign("HTML",html);
        tpl.assign("SECTIONCLASS",section.optString("sectionClass"));
        tpl.assign("SECTIONHEADERCLASS",section.optString("sectionHeaderClass"));
        tpl.assign("TABNAME",section.optString("tabName"));
        tpl.assign("SECTIONID",section.optString("sectionId"));

        tpl.parse("main.content.section.item.raw");
        tpl.parse("main.content.section.item");

        tpl.parse("main.content.section");
    }

    /**
     * Delegates using the language field, which is null until renderTemplate has run. base is the
     * value used as the untranslated starting text.
     */
    public String getTranslation(String serverId, String colName, String base) {
        return Translation.getTranslation(context,colName,base,language,serverId);
    }
}
