/*
 * Reads exhibitor data for list and detail screens from the show database and per-user state
 * (bookmarks, visits, tags, notes, downloads) from the user database. Template-derived details
 * come from an ExhibitorTemplateProvider built in the constructor. The list path runs
 * getExhibitors, then fetchExhibitors, which assembles one parameterised SQL query with
 * QueryBuilder, then compileList, which turns rows into SortableExhibitor objects, sets their
 * flags from prefetched id lists and sorts them; booth-sorted rows are bucketed by
 * calculateExhibitorGroup. Every query goes through the context held by the instance, so release
 * should follow the last call.
 */
package com.talnora.android.followme.exhibitor;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.BooleanSearch;
import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Exhibitor;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExhibitorRepository
{
	/**
	 * Caption context passed to SyncEngine.localizeString for every caption this class localizes.
	 */
	private static final String CAPTION_CONTEXT = "Exhibitors";

	/**
	 * Created once per repository with the same context; booth, handout, video, survey, sidebar,
	 * HTML and phone lookups all delegate to it.
	 */
	ExhibitorTemplateProvider templateProvider;

	/**
	 * Shared by every query method and cleared by release.
	 */
	Context context;

	public ExhibitorRepository(Context context)
	{
		super();

		this.context = context;
		templateProvider = new ExhibitorTemplateProvider(context);
	}

	public void release()
	{
		// After this, methods pass a null context on to the database helpers, so no further calls
		// should follow; the template provider is left untouched.
		context = null;
	}

	public boolean hasCategories()
	{
		// Checks top-level exhibitor categories only (parentId NULL); LIMIT 1 because only
		// existence matters.
		String sql = "SELECT categories.serverId FROM categories " +
				"WHERE categories.hidden = 0 AND categories.parentId is NULL " +
				"AND itemCount > 0 AND categoryType = 'exhibitor' " +
				"LIMIT 1";
		return (FMDatabase.queryHasResults(context, sql, null));
	}

	public boolean hasCategories(String parentId)
	{
		// Same test for the direct children of parentId, with the visibility and non-empty rules
		// that getCategories also applies.
		String sql = "SELECT serverId FROM categories " +
                "WHERE parentId = ? AND itemCount > 0 AND categoryType = 'exhibitor' " +
				"AND " +
				"hidden = 0 ";

		return FMDatabase.queryHasResults(context, sql, new String[]{parentId});
	}

	public boolean hasMultipleLocations()
	{
		// LIMIT 2 caps the distinct places at two, which is enough to decide "more than one"
		// without counting them all.
		String sql = "SELECT DISTINCT placeId FROM booths " +
				"INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId " +
				"WHERE boothAssignments.assignedId IS NOT NULL " +
				"AND boothAssignments.assignedType = 'exhibitor' " +
				"LIMIT 2";

		ShowDatabase db = FMDatabase.getDatabase(context);
		return (db.rawQuery(sql, null).getCount() > 1);
	}

	public List<ExhibitorCategory> getCategories(String parentId)
	{
		// On any failure the exception is reported and the categories built so far are returned,
		// so callers may get a partial or empty list, never null.
		List<ExhibitorCategory> categories = new ArrayList<ExhibitorCategory>();

		try
		{
			QueryResults cursor;

			String nameColumn = "name";

			ShowDatabase database = FMDatabase.getDatabase(context);

			// Localized names are stored as attributes named name_ plus the language; they are
			// loaded once into a map keyed by category id instead of being queried per row.
			QueryResults caps = database.rawQuery("SELECT value, objectId FROM objectAttributes WHERE name = ? AND objectType = 'category'",
					new String[]{ nameColumn + "_" + SyncEngine.getLanguage(context) });

			Map<String, String> nameTranslations = new HashMap<>();

			while (caps.moveToNext())
			{
				nameTranslations.put(caps.getString(1), caps.getString(0));
			}

			// A null parentId lists top-level categories, otherwise the direct children; both hide
			// hidden or empty categories and sort by sortText, then case-insensitive name.
			if (parentId != null)
			{
				String sql = "SELECT serverId as _id, " + nameColumn + ", itemCount FROM categories " +
						"WHERE parentId = ? AND itemCount > 0 and hidden = 0 AND categoryType = 'exhibitor' " +
						"ORDER BY sortText, upper(" + nameColumn + ")";
				cursor = database.rawQuery(sql, new String[] { parentId });
			}
			else
			{
				String sql = "SELECT serverId as _id, " + nameColumn + ", itemCount FROM categories " +
						"WHERE parentId IS NULL AND itemCount > 0 and hidden = 0 AND categoryType = 'exhibitor' " +
						"ORDER BY sortText, upper(" + nameColumn + ")";
				cursor = database.rawQuery(sql, null);
			}

			while (cursor.moveToNext())
			{
				ExhibitorCategory category = new ExhibitorCategory();

				category.serverId = cursor.getString(0);
				category.name = cursor.getString(1);

				String categoryName = category.name;
				if (nameTranslations.containsKey(category.serverId))
				{
					categoryName = nameTranslations.get(category.serverId);
				}

				// The display text adds the item count, e.g. a category translated as Hardware
				// with itemCount 12 shows as Hardware (12); categories without a translation use
				// the stored name.
				category.nameTranslated = categoryName + " (" + cursor.getString(2) + ")";

				categories.add(category);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
            FMApplication.handleSilentException(ex);
		}

		return categories;
	}

	public List<Place> getLocations()
	{
		List<Place> locations = new ArrayList<Place>();

		// Only places holding a booth assigned to an existing exhibitor are listed; DISTINCT folds
		// the repeated rows that several booths or assignments at one place would produce.
		String sql = "SELECT DISTINCT places.serverId as _id, places.name as name FROM places " +
				"INNER JOIN booths ON booths.placeId = places.serverId " +
				"INNER JOIN boothAssignments ON boothAssignments.boothId = booths.serverId " +
				"INNER JOIN exhibitors ON boothAssignments.assignedId = exhibitors.serverId " +
				"ORDER BY places.sortText, places.name";

		QueryResults cursor = FMDatabase.getDatabase(context).rawQuery(sql, null);

		while (cursor.moveToNext())
		{
			Place place = new Place();
			place.name = cursor.getString(1);
			place.serverId = cursor.getString(0);
			locations.add(place);
		}

		return locations;
	}

	/**
	 * This is our external gateway to fetch a list of exhibitors to use in the UI
	 */
	public List<SortableExhibitor> getExhibitors(String search, String categoryId, String placeId, boolean boothSort, boolean showTagged, boolean showVisited, boolean showNonVisited)
	{
		// This normalisation matters downstream: compileList loads featured exhibitors only when
		// search is null or empty, and fetchExhibitors picks its place ordering on search == null.
		if (search != null && search.length() == 0)
		{
			// an empty search is treated as no search
			search = null;
		}
		// Fetch the exhibitors
		QueryResults results = fetchExhibitors(search, categoryId, placeId, boothSort, showTagged, showVisited, showNonVisited);

		// Compile and return them
		return compileList(results, search, categoryId, boothSort);
	}

	public Exhibitor getExhibitor(String serverId)
	{
		// Any exception while loading is reported and turned into a null return.
		try
		{
			CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);

			return db.load(Exhibitor.class, "serverId=?", new String[] { serverId });
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
            FMApplication.handleSilentException(ex);
			return null;
		}
	}

	public boolean hasBoothNumbers()
	{
		// True when at least one booth assignment links an existing exhibitor to an existing
		// booth; the inner joins drop assignments whose exhibitor or booth row is absent.
		String sql = "SELECT ba.serverId FROM boothAssignments ba " +
				"INNER JOIN exhibitors e ON e.serverId = ba.assignedId " +
				"INNER JOIN booths b ON b.serverId = ba.boothId " +
				"LIMIT 1";
		return FMDatabase.queryHasResults(context, sql, null);
	}

	/**
	 * Booths, largest booth id, survey id, handouts, videos, sidebar, template HTML and phone are
	 * returned as the template provider gives them.
	 */
	public List<Booth> getBooths(Exhibitor exhibitor)
	{
		return templateProvider.getBooths(exhibitor);
	}

	public String getLargestBoothId(Exhibitor exhibitor)
	{
		return templateProvider.getLargestBoothId(exhibitor);
	}

	public String getSurveyId(Exhibitor exhibitor)
	{
		return templateProvider.getSurveyId(exhibitor);
	}

	public List<Handout> getHandouts(Exhibitor exhibitor)
	{
		return templateProvider.getHandouts(exhibitor);
	}

	public List<Video> getVideos(Exhibitor exhibitor)
	{
		return templateProvider.getVideos(exhibitor);
	}

	public Map<String, Download> getDownloads(Exhibitor exhibitor)
	{
		// Keyed by download id; each Download carries this exhibitor's id with the completed and
		// status columns. The cursor is closed in finally, but query errors are not caught and
		// reach the caller, and exhibitor must be non-null.
		Map<String, Download> downloads = new HashMap<String, Download>();

		Cursor cursor = null;

		try
		{
			String sql = "SELECT id, completed, status FROM userDownloads " +
					"WHERE owningServerId = ?";
			cursor = UserDatabase.getDatabase(context).rawQuery(sql, new String[] { exhibitor.serverId });

			while (cursor.moveToNext())
			{
				String id = cursor.getString(0);
				Download download = new Download(exhibitor.serverId, id, cursor.getInt(1), cursor.getInt(2));
				downloads.put(id, download);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return downloads;
	}

    // GET FEATURED
    public ArrayList<String> getFeaturedExhibitorsByCategory(String categoryId){
        ArrayList<String> ids = new ArrayList<String>();
        // Returns the ids of exhibitors featured in categoryId, in query order; compileList marks
        // matching rows as featured.
        String sql = "SELECT assignedId FROM categoryFeaturedAssignments WHERE categoryId = ? AND assignedType = 'exhibitor'";
        ShowDatabase database = FMDatabase.getDatabase(context);
        QueryResults result = database.rawQuery(sql, new String[]{categoryId});
        while(result.moveToNext()) ids.add(result.getString(0));
        return ids;
    }

    public Map<String, String> getExhibitorAttriBooths()
    {
        // Maps exhibitor id to its Booth attribute values, joining several values with a comma and
        // space, e.g. rows 101 then 102 give "101, 102". compileList uses this only when an
        // exhibitor has no booth number of its own.
        Map<String, String> exhibitorsBooths = new HashMap<String, String>();

        String sql = "SELECT objectId, value FROM objectAttributes WHERE name = ? AND objectType = 'exhibitor'";

        ShowDatabase database = FMDatabase.getDatabase(context);

        QueryResults result = database.rawQuery(sql, new String[] { "Booth" });
        if (result != null)
        {
            while (result.moveToNext())
            {
                String exhibitorId = result.getString(0);
                String booth = result.getString(1);
                if (exhibitorsBooths.containsKey(exhibitorId))
                {
                    String newBooth = exhibitorsBooths.get(exhibitorId) + ", " + booth;
                    exhibitorsBooths.put(exhibitorId, newBooth);
                }
                else
                {
                    exhibitorsBooths.put(exhibitorId, booth);
                }
            }
        }
        return exhibitorsBooths;
    }

    public Map<String, Boolean> getExhibitorAttriHideLogos()
    {
        // Only an exact "true" value hides the logo; any other value maps to false, and rows with
        // a null or empty exhibitor id are skipped.
        Map<String, Boolean> exhibitorAttriHideLogos = new HashMap<String, Boolean>();

        String sql = "SELECT objectId, value FROM objectAttributes " +
                "WHERE name = 'hideLogoInList' and objectType = 'exhibitor'";

        ShowDatabase database = FMDatabase.getDatabase(context);

        QueryResults result = database.rawQuery(sql, null);
        while (result.moveToNext())
        {
            String exhibitorId = result.getString(0);
            Boolean hideLogo = result.getString(1).equals("true");

            if ((exhibitorId != null) && (exhibitorId.length() > 0))
            {
                exhibitorAttriHideLogos.put(exhibitorId, hideLogo);
            }
        }
        return exhibitorAttriHideLogos;
    }

	public String getCategoryName(String categoryId)
	{
		String categoryName = null;

		ShowDatabase database = FMDatabase.getDatabase(context);

		// Returns null when the category is missing or its name is NULL; otherwise asks
		// Translation for the current language, with the stored name as fallback.
		String sql = "SELECT name FROM categories WHERE serverId = ?";

		QueryResults cursor = database.rawQuery(sql, new String[] { categoryId });

		if (cursor.moveToFirst() && !cursor.isNull(0))
		{
			String fallback = cursor.getString(0);
			categoryName = Translation.getTranslation(context, "name", fallback, SyncEngine.getLanguage(context), categoryId);
		}

		return categoryName;
	}

	public String getTitle(String categoryId, String placeId)
	{
		String title = null;
		String categoryName = null;

		// Title precedence is category name, then place name, then the localized Exhibitors
		// caption. An unknown categoryId falls through to the place check, and the category view
		// is logged only when a name was found.
		if (categoryId != null)
		{
			categoryName = getCategoryName(categoryId);
		}

		if (categoryName != null)
		{
			UserDatabase.logAction(context, "Exhibitor Category", categoryId);
			title = categoryName;
		}
		else if (placeId != null)
		{
			// A failed place lookup is reported and leaves title null, so the default caption is
			// used.
			try
			{
				ShowDatabase database = FMDatabase.getDatabase(context);
				QueryResults cursor = database.rawQuery("SELECT places.name FROM places WHERE serverId = ?", new String[] { placeId });

				if (cursor.moveToFirst())
				{
					title = cursor.getString(0);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
                FMApplication.handleSilentException(ex);
			}
		}

		if (title == null)
		{
			title = SyncEngine.localizeString(context, "Exhibitors", "Exhibitors", CAPTION_CONTEXT);
		}

		return title;
	}

	/**
	 * Builds captions from the filter flags, e.g. title Exhibitors with only showVisited gives
	 * "Visited Exhibitors", and showBookmarked without a category gives "Exhibitor Bookmarks".
	 */
	public String getQualifiedTitle(String title, String categoryId, boolean showBookmarked, boolean showVisited, boolean showNonVisited)
	{
		String qualifiedTitle;
		String qualifier;

		if (showBookmarked)
		{
			String categoryName = null;
			if (categoryId != null)
			{
				categoryName = getCategoryName(categoryId);
			}

			if (categoryName == null)
			{
				qualifiedTitle = SyncEngine.localizeString(context, "Exhibitor", "Exhibitor", CAPTION_CONTEXT);
			}
			else
			{
				qualifiedTitle = title;
			}

			qualifiedTitle += " " + SyncEngine.localizeString(context, "Bookmarks", "Bookmarks", CAPTION_CONTEXT);

			qualifier = SyncEngine.localizeString(context, "Bookmarked", "Bookmarked", CAPTION_CONTEXT);
		}
		else
		{
			qualifier = "";
			qualifiedTitle = title;
		}
		// Each later flag prepends its word to the qualifier and rebuilds from the plain title, so
		// the Bookmarks suffix is dropped: bookmarked plus visited gives "Visited and Bookmarked
		// Exhibitors", and all three give "Unvisited and Visited and Bookmarked Exhibitors".
		if (showVisited)
		{
			if (qualifier.isEmpty())
			{
				qualifier = SyncEngine.localizeString(context, "Visited", "Visited", CAPTION_CONTEXT);
			}
			else
			{
				qualifier = SyncEngine.localizeString(context, "Visited", "Visited", CAPTION_CONTEXT) + " and " + qualifier;
			}

			qualifiedTitle = qualifier + " " + title;
		}
		if (showNonVisited)
		{
			if (qualifier.isEmpty())
			{
				qualifier = SyncEngine.localizeString(context, "Unvisited", "Unvisited", CAPTION_CONTEXT);
			}
			else
			{
				qualifier = SyncEngine.localizeString(context, "Unvisited", "Unvisited", CAPTION_CONTEXT) + " and " + qualifier;
			}

			qualifiedTitle = qualifier + " " + title;
		}

		return qualifiedTitle;
	}

	/**
	 * Bookmark and visit state lives in the user database; these methods only forward the id.
	 */
	public boolean isBookmarked(String serverId)
	{
		return UserDatabase.isExhibitorBookmarked(context, serverId);
	}

	public void toggleBookmark(String serverId)
	{
		UserDatabase.toggleExhibitorBookmark(context, serverId);
	}

    public void toggleProductBookmark(String serverId)
    {
        UserDatabase.toggleProductBookmark(context, serverId);
    }

	public boolean isVisited(String serverId)
	{
		return UserDatabase.isExhibitorVisited(context, serverId);
	}

	public void toggleVisited(String serverId)
	{
		UserDatabase.toggleExhibitorVisited(context, serverId);
	}

	public TemplateSidebar getSidebar(Exhibitor exhibitor)
	{
		return templateProvider.getSidebar(exhibitor);
	}

	public String getTemplateHtml(Exhibitor exhibitor)
	{
		return templateProvider.renderTemplate(exhibitor);
	}

	public Map<String, Boolean> getProductBookmarks(Exhibitor exhibitor)
	{
		// Maps each of the exhibitor's product ids to whether it is bookmarked; bookmarked ids are
		// loaded once and each product is checked against that list. Failures are reported and
		// whatever was built is returned.
		Map<String, Boolean> bookmarks = new HashMap<String, Boolean>();

		try
		{
			List<String> bookmarkedProducts = UserDatabase.getBookmarkedProductIds(context);

			CoreAppsDatabase db = CoreAppsDatabase.getInstance(context);

			for (Product product : db.query(Product.class, "exhibitorId = ?",
					new String[] { exhibitor.serverId }, null, "sortText, upper(name)"))
			{
				bookmarks.put(product.serverId, bookmarkedProducts.contains(product.serverId));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
            FMApplication.handleSilentException(ex);
		}

		return bookmarks;
	}
	
	public String getPhone(Exhibitor exhibitor)
	{
		return templateProvider.getPhone(exhibitor);
	}

	/**
	 * Same translation lookup as getCategoryName, keyed by the exhibitor's id and the current
	 * language, with fallback handed through.
	 */
	public String getTranslation(String attribute, String fallback, Exhibitor exhibitor)
	{
		return Translation.getTranslation(context, attribute, fallback, SyncEngine.getLanguage(context), exhibitor.serverId);
	}

	/**
	 * Builds the list query. Joins carry no placeholders, but every "?" appended to the WHERE text
	 * must have its value added to params in the same order, so the tag, visit, category or place,
	 * and search steps must keep their relative order.
	 */
	private QueryResults fetchExhibitors(String search, String categoryId, String placeId, boolean boothSort, boolean showTagged, boolean showVisited, boolean showNonVisited)
	{
		ShowDatabase database = FMDatabase.getDatabase(context);

		// Generate a boolean search object from the filter argument
		BooleanSearch bs = new BooleanSearch(context);
		bs.setSearchString(search);

		// Start building the query
		String selectClause = "SELECT exhibitors.serverId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.logoURL as logoUrl, " +
				"count(handouts.serverId) AS handoutCount, " +
				"count(videos.serverId) AS videoCount, " +
				"count(events.serverId) AS scheduleCount, ";

		// Booth sort reads booths.number and so needs a booths join; otherwise the
		// exhibitors.boothNumbers column is used and sortText is exposed as alphasort, which
		// compileList reads only in that branch.
		if (boothSort)
		{
			selectClause += "booths.number as number";
		}
		else
		{
			selectClause += "exhibitors.boothNumbers as number, exhibitors.sortText as alphasort ";
		}

		QueryBuilder query = new QueryBuilder(selectClause);

		List<String> params = new ArrayList<String>();

		// With booth sort and no category or place filter the query starts from booths, so an
		// exhibitor with several booths yields one row per booth number; otherwise it starts from
		// exhibitors.
		if (categoryId == null && placeId == null && boothSort)
		{
			query.addFrom("booths ");
		}
		else
		{
			query.addFrom("exhibitors ");
		}

		// A category with booth sort, or any place filter, joins booths onto exhibitors; plain
		// booth sort joins the other way round because booths is the FROM table. Without booth
		// sort or a place, no booth tables are joined.
		if ((categoryId != null && boothSort) || placeId != null)
		{
			query.addJoin("INNER JOIN boothAssignments ON exhibitors.serverId = boothAssignments.assignedId ");
			query.addJoin("INNER JOIN booths ON boothAssignments.boothId = booths.serverId ");
		}
		else if (boothSort)
		{
			query.addJoin("INNER JOIN boothAssignments ON booths.serverId = boothAssignments.boothId ");
			query.addJoin("INNER JOIN exhibitors ON boothAssignments.assignedId = exhibitors.serverId ");
		}

		// JOIN -- This applies to the ability to filter by category and by location
		if (categoryId != null)
		{
			// When both categoryId and placeId are given, only the category is joined and
			// filtered; the place is ignored.
			query.addJoin("INNER JOIN categoryAssignments ON categoryAssignments.assignedId = exhibitors.serverId ");
			query.addJoin("INNER JOIN categories ON categories.serverId = categoryAssignments.categoryId ");
		}
		else if (placeId != null)
		{
			query.addJoin("INNER JOIN places ON booths.placeId = places.serverId ");
		}

		// LEFT OUTER JOIN: join handouts, videos and events to get counts
		query.addJoin("LEFT OUTER JOIN handouts ON handouts.assignedId = exhibitors.serverId ");
		// These joins multiply rows, e.g. 2 handouts and 3 videos give handoutCount 6; compileList
		// only tests the counts for > 0, which the fan-out does not change, and GROUP BY folds the
		// rows back per exhibitor.
		query.addJoin("LEFT OUTER JOIN videos ON videos.assignedId = exhibitors.serverId ");
		query.addJoin("LEFT OUTER JOIN events ON events.exhibitorId = exhibitors.serverId ");

		Cursor filterCaps = null;

		try
		{
			String filterString = "exhibitors.serverId IN (";

			if (showTagged)
			{
				// One placeholder per tagged exhibitor id, so the IN list grows with the user's
				// tags. The cursor is closed and nulled afterwards so the finally block does not
				// close it twice when the visit filter also runs.
				filterCaps = UserDatabase.getDatabase(context).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);

				query.appendAnd(filterString + QueryBuilder.createQueryPlaceholders(filterCaps.getCount()) + ")");

				// NOTE: substitutions must happen in the same order as the '?' substitution argument placeholders
				while (filterCaps.moveToNext())
				{
					params.add(filterCaps.getString(0));
				}

				if (filterCaps != null)
				{
					filterCaps.close();
					filterCaps = null;
				}
			}

			if (showVisited || showNonVisited)
			{
				// Visit rows whose isDeleted is NULL are excluded, since NULL <> 1 is not true in
				// SQL. When both visited and unvisited are requested, NOT IN wins because
				// filterString is switched before use.
				filterCaps = UserDatabase.getDatabase(context).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);

				if (showNonVisited)
				{
					filterString = "exhibitors.serverId NOT IN (";
				}

				query.appendAnd(filterString + QueryBuilder.createQueryPlaceholders(filterCaps.getCount()) + ")");

				// NOTE: substitutions must happen in the same order as the '?' substitution argument placeholders
				while (filterCaps.moveToNext())
				{
					params.add(filterCaps.getString(0));
				}
			}
		}
		finally
		{
			if (filterCaps != null)
			{
				filterCaps.close();
			}
		}

		// Finally, fetch the relevant data from the category
		if (categoryId != null)
		{
			// Matches exhibitors assigned to any category whose hierarchy range lies inside the
			// chosen one's, which includes the category itself. If the category row is missing no
			// range test is added, and the inner join still limits results to exhibitors with some
			// category.
			QueryResults categoryCaps = database.query("categories",
					new String[] { "lowerHierarchyTest", "upperHierarchyTest" },
					"serverId = ?",
					new String[] { categoryId },
					null, null, null);

			if (categoryCaps.moveToFirst())
			{
				query.appendAnd("categories.lowerHierarchyTest >= ?");
				query.appendAnd("categories.upperHierarchyTest <= ?");

				params.add(Long.toString(categoryCaps.getLong(0)));
				params.add(Long.toString(categoryCaps.getLong(1)));
			}
		}
		else if (placeId != null)
		{
			query.appendAnd("places.serverId = ?");

			params.add(placeId);
		}

		// Finally, include the filter text
		if ((search != null) && (search.length() > 0) && (bs.getSearchTerms().size() > 0))
		{
			StringBuilder textQuery = new StringBuilder();

			textQuery.append("(");

			// IfNull makes a missing column compare as an empty string instead of NULL.
			String exhibitorTest = "IfNull(lower(exhibitors.name), '') LIKE '%[[@]]%' OR " +
			"IfNull(lower(exhibitors.description), '') LIKE '%[[@]]%' OR " +
			"IfNull(lower(exhibitors.boothNumbers), '') LIKE '%[[@]]%'";

			textQuery.append(exhibitorTest);

			// Handout titles are searched only when the feature flag is on (default true), and
			// only for handouts inside their window: holdUntil before now and removeAfter after
			// now, with NULL meaning no bound.
			if (SyncEngine.isFeatureEnabled(context, "exhibitorsSearchHandouts", true))
			{
				textQuery.append(" OR (");

				String handoutTest = "IfNull(lower(handouts.title), '') LIKE '%[[@]]%'";

				textQuery.append(handoutTest);

				String dateTest = " AND (handouts.holdUntil IS NULL OR handouts.holdUntil < ?)" +
				" AND (handouts.removeAfter IS NULL OR handouts.removeAfter > ?)";

				textQuery.append(dateTest);

				textQuery.append(")");

				// current time in seconds for the handout date window
				long time = (new Date()).getTime();
				// Both date placeholders get the same time in whole seconds, e.g. 1234567 ms
				// becomes 1234.
				String timestamp = Long.toString(time/1000);
				QueryBuilder.addParam(params, timestamp, 2); // insert two copies
			}

			textQuery.append(")");

			// The assembled test goes to bs.getQuery, which builds the final search clause from
			// the terms; it is added only when there is at least one term.
			query.appendAnd(bs.getQuery(textQuery.toString()));
		}

		if (boothSort)
		{
			// Grouping by booths.number keeps one row per booth under booth sort while collapsing
			// the handout, video and event fan-out.
			query.addGroup("exhibitors.serverId, exhibitors.name, exhibitors.rowColor, booths.number ");
			query.addOrder("booths.number");
		}
		else
		{
			query.addGroup("exhibitors.serverId, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers");
			// The default order is alpha, then sortText; for a place without search it uses
			// sortText, adding a coalesce to name only when no tag or visit filter is on.
			// compileList re-sorts afterwards, and since Collections.sort is stable this order
			// survives only where its comparison ties.
			String ordered = "upper(exhibitors.alpha || exhibitors.sortText)";
			if (placeId != null && search == null)
			{
				if (showVisited || showNonVisited || showTagged)
				{
					ordered = "upper(exhibitors.sortText) ";
				}
				else
				{
					ordered = "coalesce(upper(exhibitors.sortText),upper(exhibitors.name)) ";
				}
			}
			query.addOrder(ordered);
		}

		// Fetch the listed data
		String[] paramArray = new String[params.size()];
		params.toArray(paramArray);

		// Values in params are bound positionally to the placeholders.
		return database.rawQuery(query.toString(), paramArray);
	}

	/**
	 * Per-user and attribute data are fetched once before the loop, so each row costs only list
	 * and map lookups rather than queries.
	 */
	private List<SortableExhibitor> compileList(QueryResults results, String search, String categoryId, boolean sortByBooth)
	{
		// Pre-fetch the filtering tags
		List<String> bookmarkedSids = UserDatabase.getBookmarkedExhibitors(context);
		List<String> notedSids = UserDatabase.getExhibitorsWithNotes(context, false);
		List<String> evernoteSids = UserDatabase.getExhibitorsWithNotes(context, true);

        List<String> productSids = FMDatabaseConveniences.getExhibitorsWithProducts(context);
        List<String> featuredSids = null;

        // Featured ids are loaded only for a category view without search text, so featured is
        // false in every other view.
        if(categoryId != null && (search == null || search.length() == 0))
            featuredSids = getFeaturedExhibitorsByCategory(categoryId);

        Map<String, String> exhibitorAttriBoothsMap = getExhibitorAttriBooths();
        Map<String, Boolean> exhibitorAttriLogoFlagMap = getExhibitorAttriHideLogos();
        boolean showLogos = SyncEngine.isFeatureEnabled(context, "exhibitorsLogosInList", true);

		// Repackage the bundle the exhibitors up
		List<SortableExhibitor> exhibitors = new ArrayList<SortableExhibitor>();

		// Column indexes are resolved once by alias; alphasort is looked up inside the loop
		// because it exists only when booth sort is off.
		int column_id = results.getColumnIndex("_id");
		int column_name = results.getColumnIndex("name");
		int column_alpha = results.getColumnIndex("alpha");
		int column_color = results.getColumnIndex("rowColor");
		int column_number = results.getColumnIndex("number");
		int column_video_count = results.getColumnIndex("videoCount");
		int column_handout_count = results.getColumnIndex("handoutCount");
		int column_schedule_count = results.getColumnIndex("scheduleCount");
		int column_logourl = results.getColumnIndex("logoUrl");

		while (results.moveToNext())
		{
			SortableExhibitor exhibitor = new SortableExhibitor();

			exhibitor.serverId = results.getString(column_id);
			exhibitor.name = results.getString(column_name);
			exhibitor.alpha = results.getString(column_alpha);
			exhibitor.rowColor = results.getString(column_color);
			exhibitor.number = results.getString(column_number);

			// Tag the exhibitor with a booth number and an alpha 
			// the exhibitor is currently set to group by alpha, it's also nice 
			// to see it by booth number
			if (sortByBooth)
			{
				exhibitor.boothSort = true;
				// Determine which number group this exhibitor belongs to
				calculateExhibitorGroup(exhibitor);
			} else {
				exhibitor.boothSort = false;
                exhibitor.sortText = results.getString(results.getColumnIndex("alphasort"));
                // Without booth sort, a missing number is filled from boothNumbers with empty
                // pieces dropped, e.g. "12,,14" becomes "12,14", or else from the Booth attribute
                // map. Spaces around pieces are kept.
                if (exhibitor.number == null)
                {
                    if (exhibitor.boothNumbers != null)
                    {
                        String[] targetStrings = exhibitor.boothNumbers.split(",");
                        List<String> boothNumbers = new ArrayList<String>(Arrays.asList(targetStrings));
                        StringBuilder sb = new StringBuilder();
                        for(String num : boothNumbers){
                            if(num == null || num.length() < 1) continue;
                            if (sb.length() > 0) sb.append(",");
                            sb.append(num);
                        }
                        exhibitor.number = sb.toString();
                    } else if (exhibitorAttriBoothsMap.containsKey(exhibitor.serverId))
                    {
                        exhibitor.number = exhibitorAttriBoothsMap.get(exhibitor.serverId);
                    }
                }
			}

			// Setup the various flags
			exhibitor.bookmarked = bookmarkedSids.contains(exhibitor.serverId);
			// Counts come from the grouped query; only whether each is non-zero is kept.
			exhibitor.hasVideos = results.getInt(column_video_count) > 0;
			exhibitor.hasHandouts = results.getInt(column_handout_count) > 0;
			exhibitor.hasNotes = notedSids.contains(exhibitor.serverId);
			exhibitor.hasEvernote = evernoteSids.contains(exhibitor.serverId);
			exhibitor.hasEvents = results.getInt(column_schedule_count) > 0;
			exhibitor.logoUrl = results.getString(column_logourl);
			exhibitor.hasProducts = productSids.contains(exhibitor.serverId);

			// Only set the logo url if the feature is enabled server side and the exhibitor doesn't hide it
            if (!showLogos
                    || Boolean.TRUE.equals(exhibitorAttriLogoFlagMap.get(exhibitor.serverId)))
            {
                // Boolean.TRUE.equals lets exhibitors with no hideLogoInList attribute keep their
                // logo.
                exhibitor.logoUrl = null;
            }
            else
            {
                exhibitor.logoUrl = results.getString(column_logourl);
            }

            boolean isFeatured = (featuredSids != null && featuredSids.contains(exhibitor.serverId));

            exhibitor.featured = isFeatured;

			exhibitors.add(exhibitor);
		}

		// Order everything
		Collections.sort(exhibitors);

		return (exhibitors);
	}

	/**
	 * Buckets a booth number by its last run of digits into hundreds, keeping the text before that
	 * run as a prefix. Example: A12-345 scans 5, 4 and 3, stops at "-", parses 345 into
	 * groupNumber 300, and sets group A12-300 and display name A12-300 - A12-399. Empty or
	 * digitless numbers share the #EMPTY#GROUP# bucket with a blank name and leave groupNumber
	 * unchanged.
	 */
	public void calculateExhibitorGroup(SortableExhibitor exhibitor)
	{
		String exhibitorNumber = exhibitor.number;

		if (exhibitorNumber == null || exhibitorNumber.length() == 0)
		{
			// short circuit the empty case
			exhibitor.group = "#EMPTY#GROUP#";
			exhibitor.groupDisplayName = "";
			return;
		}

		// look for the last run of digits, scanning from the end
		boolean hitDigits = false;
		// groupStart and groupEnd stay -1 until a digit is seen; afterwards they bound the digit
		// run inclusively.
		int groupStart = -1;
		int groupEnd = -1;
		for (int i = exhibitorNumber.length() - 1; i >= 0; i--)
		{
			char c = exhibitorNumber.charAt(i);

			if (Character.isDigit(c))
			{
				hitDigits = true;

				if (groupEnd == -1)
				{
					groupEnd = i;
				}

				groupStart = i;
				continue;
			}

			// if you have started getting digits and now aren't, then we are out
			if (hitDigits)
			{
				break;
			}
		}

		// if there were no digits, just tag it under an empty group
		if (groupStart == -1 && groupEnd == -1)
		{
			exhibitor.group = "#EMPTY#GROUP#";
			exhibitor.groupDisplayName = "";
			return;
		}

		// figure out what group
		long groupNumber = 0;
		if (groupStart == groupEnd)
		{
			// a single digit is rounded down using its character code
			char groupChar = exhibitorNumber.charAt(groupStart);
			// A lone digit's char code is below 100, so integer division gives 0, the same as
			// parsing it would; e.g. B7 lands in group B0 with display name B0 - B99.
			groupNumber = (long) Math.floor(groupChar / 100) * 100;
		}
		else
		{
			// otherwise, parse the digits
			groupEnd = groupEnd + 1;
			String groupString = exhibitorNumber.substring(groupStart, groupEnd);
			// Integer division drops the last two digits before Math.floor sees the value, e.g.
			// 1234 gives 1200. A digit run beyond int range makes parseInt throw
			// NumberFormatException, which is not caught here.
			int groupInt = Integer.parseInt(groupString);
			groupNumber = (long) Math.floor(groupInt / 100) * 100;
		}

		exhibitor.groupNumber = groupNumber;

		// Generate the group name
		String groupStringPrefix = null; 
		// The prefix is everything before the digit run; a number that starts with its digit run
		// has no prefix.
		if (groupStart > 0)
		{
			groupStringPrefix = exhibitorNumber.substring(0, groupStart);
		}

		String groupString = "";
		if (groupStringPrefix != null)
		{
			groupString = groupString + groupStringPrefix;
		}
		groupString = groupString + groupNumber;

		String groupDisplayString = groupString + " - ";
		if (groupStringPrefix != null)
		{
			groupDisplayString = groupDisplayString + groupStringPrefix;
		}
		// The display end is the bucket start plus 99, so each bucket covers a hundred numbers.
		groupDisplayString = groupDisplayString + (groupNumber + 99);

		// Both strings end in digits, so trim only strips leading whitespace carried in from the
		// prefix.
		groupString = groupString.trim();
		groupDisplayString = groupDisplayString.trim();

		exhibitor.group = groupString;
		exhibitor.groupDisplayName = groupDisplayString;
	}
	
}
