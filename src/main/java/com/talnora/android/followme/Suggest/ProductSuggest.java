package com.talnora.android.followme.Suggest;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Language;
import com.talnora.android.followme.Utils.Units;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Suggests products by grouping bookmarked products into collections keyed by their first
 * category, then sampling similar unbookmarked products from the largest collections.
 */
public class ProductSuggest extends EntitySuggest {
    protected List<String> bookmarked;

    public ProductSuggest(Context ctx) {
        super(ctx);
		TYPE = "product";
        populate();
	}

    /**
     * Resets all counters and maps before reloading, so calling it again rebuilds state rather
     * than adding to it. Bookmarks must load before collections are counted.
     */
    public void populate() {
        collections = new HashMap<String, CollectionData>();
        frequencies = new HashMap<>();
        entityWords = new HashMap<>();
        entityCount = 0;
        rejected = new HashSet<String>();
        populateBookmarkedItems();
        populateRejectedItems();
    }

    /**
     * Keeps the local bookmark list in step with the base class, so a later populate() without a
     * reload still sees this id.
     */
    public void add(String id) {
        super.add(id);
        bookmarked.add(id);
    }

	/**
	 * Returns one entry per category row; a product with several categories yields several
	 * entries, and one with none yields a single "NULL_COLLECTION" entry.
	 */
	protected List<SelectedEntity> collections(String id) {

        String q = "SELECT p.name, pc.category1 FROM products p LEFT JOIN productCategories pc ON p.serverId = pc.productId WHERE p.serverId = ?";
		QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery(q, new String[] {id});
		List<SelectedEntity> entities = new ArrayList<SelectedEntity>();
		while (qr.moveToNext()) {
			SelectedEntity e = new SelectedEntity();
			e.type = TYPE;
			e.id = id;
			e.title = qr.getString(0);
            // Uncategorized products share the "NULL_COLLECTION" key, which sample() queries with
            // IS NULL instead of an equality match.
            e.collectionId = !qr.isNull(1) ? qr.getString(1) : NULL_COLLECTION;
			entities.add(e);
		}

        return entities;
	}

	protected List<SelectedEntity> sample(int k) {
		List<CollectionData> colValues = new ArrayList<CollectionData>();
		colValues.addAll(collections.values());
        // Largest collections first, so the cap of five below keeps the collections with the most
        // bookmarked products.
        Collections.sort(colValues, new Comparator<CollectionData>() {
			public int compare(CollectionData c1, CollectionData c2) {
				if (c1.entities.size() > c2.entities.size()) return -1;
				if (c2.entities.size() > c1.entities.size()) return 1;
				return 0;
			}
		});

        int max_collections = Math.min(collections.size(), SAMPLE_SPACE);
		Set<SelectedEntity> selected = new HashSet<SelectedEntity>();
        Set<String> unique = new HashSet<String>();

		for (int i = 0; i < max_collections; i++) {
			CollectionData cd = colValues.get(i);
			// Share of bookmarked products in this collection, e.g. 3 of 12 gives 0.25. If
			// entityCount is zero, this is a float division and does not throw.
			float probability = ((float)cd.entities.size()) / entityCount;
			int sampleSize = sampleSize(k, probability, max_collections);
			
			// Skip rejected items and items already in this collection
			Set<String> block = new HashSet<String>();
			// Excluding the collection's own products keeps already-bookmarked items out of the
			// suggestions.
			block.addAll(rejected);
			block.addAll(cd.entities);
			String blockList = Units.joinWithQuotes(block, ", ");

            QueryResults qr;

            // SQL equality never matches NULL, so the uncategorized collection needs its own IS
            // NULL query.
            if (!NULL_COLLECTION.equals(cd.id)) {
                String q = String.format("SELECT DISTINCT p.serverId, p.name, pc.category1, e.name, p.imageUrl " +
                        "FROM products p " +
                        "LEFT JOIN productCategories pc ON p.serverId = pc.productId " +
                        "LEFT JOIN exhibitors e ON p.exhibitorId = e.serverId " +
                        "WHERE pc.category1 = ? AND p.serverId NOT IN (%s) ORDER BY RANDOM() LIMIT ?", blockList);

                qr = FMDatabase.getDatabase(ctx).rawQuery(q, new String[] {cd.id, String.valueOf(sampleSize)});
            } else {
                String q = String.format("SELECT DISTINCT p.serverId, p.name, pc.category1, e.name, p.imageUrl " +
                        "FROM products p " +
                        "LEFT JOIN productCategories pc ON p.serverId = pc.productId " +
                        "LEFT JOIN exhibitors e ON p.exhibitorId = e.serverId " +
                        "WHERE pc.category1 IS NULL AND p.serverId NOT IN (%s) ORDER BY RANDOM() LIMIT ?", blockList);

                qr = FMDatabase.getDatabase(ctx).rawQuery(q, new String[] {String.valueOf(sampleSize)});
            }

			while (qr.moveToNext()) {
				String id = qr.getString(0);
                // A product with several categories can come back from more than one collection;
                // only its first occurrence is kept.
                if (unique.contains(id)) {
                    continue;
                }

                unique.add(id);

				SelectedEvent suggestion = new SelectedEvent();
				suggestion.type = TYPE;
				suggestion.id = id;
				suggestion.title = qr.getString(1);
                suggestion.collectionId = !qr.isNull(2) ? qr.getString(2) : NULL_COLLECTION;
                suggestion.location = !qr.isNull(3) ? qr.getString(3) : null;

                if (!qr.isNull(4)) {
                    String image = qr.getString(4);
                    Uri localImage = ImageCaching.localURLForURL(ctx, image, false);
                    suggestion.image = localImage == null ? image : localImage.toString();
                } else {
                    suggestion.image = null;
                }

				selected.add(suggestion);
			}
		}
		
		return new ArrayList<SelectedEntity>(selected);
	}

    protected void populateBookmarkedItems() {
        // Bookmarks are read from the user database once, on first use; later calls reuse the
        // list, including ids added through add().
        if (bookmarked == null) {
            bookmarked = new ArrayList<String>();
            Cursor userCursor = null;
            try {
                userCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM userProductBookmarks " +
                        "WHERE isDeleted <> 1 AND serverId IS NOT NULL", null);
                while (userCursor.moveToNext()) {
                    bookmarked.add(userCursor.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (userCursor != null) {
                    IoUtils.closeSilently(userCursor);
                }
            }
        }

        // With no bookmarks, collections stay empty and entityCount stays zero.
        if (bookmarked.size() < 1) {
            return;
        }

        String bookmarkQ = Units.joinWithQuotes(bookmarked, ", ");
        String query = "SELECT p.serverId, p.name, pc.category1 FROM products p " +
                "LEFT JOIN productCategories pc ON p.serverId = pc.productId " +
                "WHERE p.serverId IN (" + bookmarkQ + ")";
        QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery(query, null);

        while (qr.moveToNext()) {
            String id = qr.getString(0);
            String title = qr.getString(1);
            String cid = !qr.isNull(2) ? qr.getString(2) : NULL_COLLECTION;

            // Counts result rows, not distinct products, so a product in two categories is counted
            // twice.
            entityCount++;

            CollectionData data = collections.get(cid);
            if (data == null) {
                data = new CollectionData(cid);
            }

            data.add(id);
            collections.put(cid, data);

            // Words are added once per product, even when the product appears under several
            // categories.
            if (!entityWords.containsKey(id)) {
                addWords(id, Language.words(title));
            }
        }
    }

    protected void populateRejectedItems() {
        // Rebuilt on every call, so rejections made since the last load are picked up.
        rejected = new HashSet<String>();

        Cursor rejectCursor = null;
        try {
            rejectCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM rejectedEntities " +
                "WHERE type = '" + TYPE + "'", null);
            while (rejectCursor.moveToNext()) {
                rejected.add(rejectCursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rejectCursor != null) {
                IoUtils.closeSilently(rejectCursor);
            }
        }
    }

}
