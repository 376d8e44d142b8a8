/*
 * Reads product catalog data for the product screens from FMDatabase and CoreAppsDatabase, and
 * per-user bookmarks and downloads from UserDatabase. getProducts builds one grouped SQL query
 * from category, bookmark and search filters, then swaps in translated names through
 * getProductTranslations and adds exhibitor names through getProductExhibitorNames. The catalog
 * and download readers catch any exception, report it through FMApplication.handleSilentException,
 * and return an empty list or null instead of throwing. Template rendering and sidebar building go
 * to a ProductTemplateProvider built from the same Context.
 */
package com.talnora.android.followme.product;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.BooleanSearch;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.DataClasses.ProductPicture;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.DataTypes.Download;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductRepository {

    /**
     * Every database lookup uses this context; release() sets it to null, so any call made after
     * release passes null onward.
     */
    Context context;
    ProductTemplateProvider templateProvider;

    public ProductRepository(Context context) {
        this.context = context;
        templateProvider = new ProductTemplateProvider(context);
    }

    public void release() {
        context = null;
    }

    /**
     * LIMIT 0,1 asks for at most one row, so the check needs only the first product rather than
     * the whole table.
     */
    public boolean hasProducts() {
        FMDatabase db = FMDatabase.getDatabase(context);
        return db.queryHasResults("SELECT serverId FROM products LIMIT 0,1", null);
    }

    /**
     * Uses the static queryHasResults form and, unlike hasProducts, sets no row limit.
     */
    public boolean hasCategories() {
        return FMDatabase.queryHasResults(context, "SELECT serverId FROM productCategories", null);
    }

    /**
     * Returns ProductCategory rows for the category level just below the selections made so far.
     * currCat is one more than the number of selections, and each selection becomes an equality
     * filter on its level. Example: no selections gives "category1 IS NOT NULL" with null args;
     * ["Tools"] gives "category1 = ? AND category2 IS NOT NULL" with args ["Tools"], and
     * "category2" is passed as both trailing query arguments.
     */
    public List<ProductCategory> getCategories(List<String> categorySelections) {
        List<ProductCategory> categories = new ArrayList<>();

        try {
            int currCat = categorySelections.size() + 1;
            List<String> args = new ArrayList<>();
            // This prefix is kept only when nothing is selected; otherwise the next line replaces
            // it so the filter starts at category1.
            StringBuilder selection = new StringBuilder("category" + currCat + " ");
            if(categorySelections.size()>0) {
                selection = new StringBuilder("category1 = ? AND category2 ");
                args.add(categorySelections.get(0));
            }
            if(categorySelections.size()>1) {
                selection.append("= ? AND category3 ");
                args.add(categorySelections.get(1));
            }
            selection.append("IS NOT NULL");

            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            // Passes null rather than an empty array when there is nothing to bind.
            String[] selectionArgs = args.isEmpty() ? null : args.toArray(new String[args.size()]);
            categories = db.query(ProductCategory.class, selection.toString(), selectionArgs, "category" + currCat, "category" + currCat);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return categories;
    }

    /**
     * Selects from products, left-joined to handouts and videos so their counts show whether a
     * product has any. The query is then narrowed by up to three category levels, by bookmarks and
     * by the search string. Category entries past the third are ignored. If anything fails, the
     * products read so far are returned, which may be an empty list.
     */
    public List<ProductData> getProducts(String filterString, List<String> categories, boolean filterBookmarks) {
        QueryBuilder qb = new QueryBuilder("SELECT p.name, p.imageUrl, p.exhibitorId, p.serverId, p.sortText, count(handouts.serverId) AS handoutCount, count(videos.serverId) AS videoCount");
        qb.addFrom("products p");
        qb.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = p.serverId ");
        qb.addJoin("LEFT OUTER JOIN videos ON videos.assignedId = p.serverId ");

        List<String> args = new ArrayList<>();
        if(categories != null && !categories.isEmpty()) {
            qb.addFrom("productCategories pc ");
            qb.appendAnd("p.serverId = pc.productId ");
            if(categories.size()>=1) {
                qb.appendAnd("pc.category1 = ?");
                args.add(categories.get(0));
            }
            if(categories.size()>=2) {
                qb.appendAnd("pc.category2 = ? ");
                args.add(categories.get(1));
            }
            if(categories.size()>=3) {
                qb.appendAnd("pc.category3 = ?");
                args.add(categories.get(2));
            }
        }

        // Bookmarked ids come from a separate query and are bound as one placeholder each. The
        // placeholders are counted with getCount before the rows are read, so the number of ?
        // marks matches the added args. Rows whose isDeleted is NULL are left out, along with rows
        // whose isDeleted is 1.
        if(filterBookmarks) {
            Cursor cursor = null;
            try {
                cursor = UserDatabase.getDatabase(context).rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
                qb.appendAnd("p.serverId IN (" + QueryBuilder.createQueryPlaceholders(cursor.getCount()) + ")");
                while (cursor.moveToNext()) {
                    args.add(cursor.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        // Applies only when BooleanSearch finds at least one term in filterString. The clause
        // template compares lowercased name and description, plus handout titles when the
        // productsSearchHandouts feature check passes. Handout titles can be searched only because
        // handouts is joined above. getQuery receives the template with its [[@]] markers.
        BooleanSearch search = new BooleanSearch(context);
        search.setSearchString(filterString);
        if(search.getSearchTerms().size()>0) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("(");
            whereClause.append("IfNull(lower(p.name), '') LIKE '%[[@]]%' OR IfNull(lower(p.description), '') LIKE '%[[@]]%'");
            if(SyncEngine.isFeatureEnabled(context, "productsSearchHandouts", true)) {
                whereClause.append("OR IfNull(lower(handouts.title), '') LIKE '%[[@]]%'");
            }
            whereClause.append(")");

            qb.appendAnd(search.getQuery(whereClause.toString()));
        }

        // Grouping by p.serverId collapses the rows from the handout and video joins to one row
        // per product, so each count() is a per-product total.
        qb.addOrder("p.sortText, upper(p.name)");
        qb.addGroup("p.serverId");

        QueryResults cursor;
        List<ProductData> products = new ArrayList<>();
        try {
            FMDatabase db = FMDatabase.getDatabase(context);
            cursor = db.rawQuery(qb.toString(), args.toArray(new String[args.size()]));

            // Translations are loaded once before the loop. A translated name replaces the stored
            // name for any product whose serverId has one, but the SQL ordering was done on the
            // untranslated p.name.
            Map<String, String> translations = getProductTranslations();
            while (cursor.moveToNext()) {
                ProductData product = new ProductData();
                product.name = cursor.getString(0);
                product.imageUrl = cursor.getString(1);
                product.exhibitorId = cursor.getString(2);
                product.serverId = cursor.getString(3);
                product.sortText = cursor.getString(4);
                // A count above zero means the product has at least one handout or video.
                product.hasHandout = cursor.getInt(5) > 0;
                product.hasVideo = cursor.getInt(6) > 0;

                if(translations.containsKey(product.serverId)) {
                    product.name = translations.get(product.serverId);
                }
                products.add(product);
            }

            // Exhibitor names are fetched in one batch after all rows are read. Products with no
            // exhibitorId, or whose id has no match, keep exhibitorName unset.
            Map<String, String> exhibitorNames = getProductExhibitorNames(products);
            for(ProductData product : products) {
                if(product.exhibitorId != null && exhibitorNames.containsKey(product.exhibitorId)) {
                    product.exhibitorName = exhibitorNames.get(product.exhibitorId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return products;
    }

    /**
     * Returns null if the load throws.
     */
    public Product getProduct(String productId) {
        Product product = null;
        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            product = db.load(Product.class, "serverId = ?", new String[]{productId});
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return product;
    }

    /**
     * The inner joins return a booth only if it is assigned to productId and its placeId matches a
     * place. Results are ordered by place name, then booth number ignoring case.
     */
    public List<Booth> getBooths(String productId) {
        List<Booth> booths = new ArrayList<>();

        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            booths = db.rawQuery(Booth.class,
                    "SELECT booths.* FROM booths INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId INNER JOIN places ON places.serverId = booths.placeId WHERE boothAssignments.assignedId = ? ORDER BY places.name, booths.number COLLATE NOCASE",
                    new String[]{productId});
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return booths;
    }

    /**
     * Only mp4 formats are joined, so a video with no mp4 entry is left out and one with several
     * mp4 entries appears once for each. The format url is exposed as sourceUrl.
     */
    public List<Video> getVideos(String id) {
        List<Video> videos = new ArrayList<>();
        try {
            videos = CoreAppsDatabase.getInstance(context).rawQuery(Video.class, "SELECT videos.serverId, videos.title, videos.thumbnail, vf.url as sourceUrl FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE vf.type = 'mp4' AND assignedId = ? AND assignedType = 'product' ORDER BY sortText", new String[]{ id });
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return videos;
    }

    /**
     * assignedType limits the rows to product assignments. Rows are ordered by sortText, then by
     * title ignoring case.
     */
    public List<Handout> getHandouts(String id) {
        List<Handout> handouts = new ArrayList<>();

        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            handouts = db.query(Handout.class, "assignedId = ? AND assignedType = 'product'", new String[]{id}, null, "sortText, title COLLATE NOCASE");
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return handouts;
    }

    /**
     * Pictures sort by sortText; among equal sortText values, the row with the larger main value
     * comes first.
     */
    public List<ProductPicture> getProductPictures(String id) {
        List<ProductPicture> productPictures = new ArrayList<>();

        try {
            CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);
            productPictures = db.query(ProductPicture.class, "productId = ?", new String[]{id}, null, "sortText, main DESC");
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return productPictures;
    }

    /**
     * Matches a download of this product by either url or name and uses only the first row.
     * Returns null when nothing matches or the query fails. A NULL completed column stays null in
     * the Download instead of becoming a number.
     */
    public Download getDownload(String productId, String url, String downloadName){
        Cursor cursor = null;
        Download download = null;
        try{
 
            cursor = UserDatabase.getDatabase(context).rawQuery
                    ("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)",
                    new String[]{productId, url, downloadName});
 
            if(cursor.moveToFirst()) {
                Integer isCompleted = null;
                if (!cursor.isNull(0)) {
                    isCompleted = cursor.getInt(0);
                }
                download = new Download(productId, downloadName, url, isCompleted);
            }
 
        } catch (Exception e){
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally{
            if(cursor != null)
                cursor.close();
        }
 
        return download;
    }
    /**
     * Returns one Download per userDownloads row owned by productId. The list is empty when there
     * are no rows or the query fails.
     */
    public List<Download> getDownloads(String productId){
        List<Download> downloads = new ArrayList<>();
        Cursor cursor = null;
        try{

            cursor = UserDatabase.getDatabase(context).rawQuery
                    ("SELECT name, url, completed FROM userDownloads WHERE owningServerId = ?",
                            new String[]{productId});

            while(cursor.moveToNext()) {
                String name = cursor.getString(0);
                String url = cursor.getString(1);
                Integer isCompleted = cursor.getInt(2);
                downloads.add(new Download(productId, name, url, isCompleted));
            }

        } catch (Exception e){
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally{
            if(cursor != null)
                cursor.close();
        }

        return downloads;
    }

    public TemplateSidebar getSidebar(Product product, List<Booth> booths) {
        return templateProvider.getSidebar(product, booths);
    }

    public List<String> getBookmarks() {
        return UserDatabase.getBookmarkedProducts(context);
    }

    /**
     * Performs a database write; ProductViewModel.updateBookmark calls it from a background task.
     */
    public void toggleBookmark(String productId) {
        UserDatabase.toggleProductBookmark(context, productId);
    }

    public boolean isBookmarked(String productId) {
        return UserDatabase.isProductBookmarked(context, productId);
    }

    /**
     * The map is keyed by product serverId, as getProducts looks names up that way, and uses the
     * current SyncEngine language.
     */
    public Map<String, String> getProductTranslations() {
        return Translation.getAllTranslationsForField(context, "name", "product", SyncEngine.getLanguage(context));
    }

    /**
     * Adds one ? per non-empty exhibitorId; with none, both lookups are skipped and an empty map
     * is returned. Translated exhibitor names are loaded first, and a table name is added only for
     * ids with no translation, so translations win. Example: ids [E1, E2] with only E1 translated
     * yield E1's translation and E2's name from exhibitors. Failures are only printed, so whatever
     * was gathered is still returned.
     */
    public Map<String, String> getProductExhibitorNames(List<ProductData> products) {
        Map<String, String> exhibitors = new HashMap<>();

        StringBuilder exhibitorIds = new StringBuilder();
        List<String> exhibitorIdArgs = new ArrayList<>();
        for (ProductData p : products) {
            if(p.exhibitorId != null && p.exhibitorId.length() > 0) {
                if(exhibitorIds.length() > 0) {
                    exhibitorIds.append(",");
                }
                exhibitorIds.append("?");
                exhibitorIdArgs.add(p.exhibitorId);
            }
        }

        if(exhibitorIds.length() > 0) {
            exhibitors = Translation.getAllTranslationsForField(context, "name", "exhibitor", SyncEngine.getLanguage(context));

            try {
                FMDatabase db = FMDatabase.getDatabase(context);
                String query = "SELECT serverId, name FROM exhibitors WHERE serverId IN (" + exhibitorIds.toString() + ")";
                QueryResults cursor = db.rawQuery(query, exhibitorIdArgs.toArray(new String[exhibitorIdArgs.size()]));
                while (cursor.moveToNext()) {
                    String serverId = cursor.getString(0);
                    if(!exhibitors.containsKey(serverId)) {
                        exhibitors.put(serverId, cursor.getString(1));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return exhibitors;
    }

    /**
     * Renders with the lists the caller has already loaded; nothing is queried here.
     */
    public String getTemplateHtml(Product product, List<Booth> booths, List<Handout> handouts, List<Video> videos, List<ProductPicture> productPictures) {
        return templateProvider.renderTemplate(product, booths, handouts, videos, productPictures);
    }
}
