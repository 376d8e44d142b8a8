/*
 * Reads translated text from the local database. Translations are rows in objectAttributes whose
 * name is the attribute plus "_" and a language code, such as "title_fr"; translated screens are
 * rows in screens named the same way. Each lookup falls back to a caller-supplied default or to an
 * empty map when no row matches, and every method except getTrackTypeTranslation prints and
 * swallows query errors.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Translation {
  /**
   * Returns defaultValue when language is null, when no row exists for attr_language and objectId,
   * or when the query fails. Unlike the other lookups, this query does not filter out deleted
   * rows.
   */
  public static String getTranslation(Context context, String attr,
      String defaultValue, String language, String objectId) {
    if (language != null) {
      try {
        QueryResults result =
            FMDatabase.getDatabase(context)
                .rawQuery(
                    "SELECT value from objectAttributes WHERE name = ? AND objectId = ? LIMIT 1",
                    new String[] { attr + "_" + language, objectId });
        if (result.moveToFirst()) {
          defaultValue = result.getString(0);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return defaultValue;
  }

  /**
   * Gets all translations for the supplied attr in the given language, keyed by objectId.
   * @param context Context
   * @param attr The name of the translatable attribute (e.g. `title`)
   * @param objectType The type of object to read from objectAttributes (e.g. `session_type`)
   * @param language The language suffix of the attribute name
   * @return A map of objectId to translated value for all objectIds that have a translation.
   */
  public static Map<String, String> getAllTranslationsForField(Context context, String attr,
      String objectType, String language) {
    // Deleted rows are excluded; if several rows share an objectId, the last one read wins.
    Map<String, String> translations = new HashMap<String, String>();
    try {
      QueryResults result =
              FMDatabase.getDatabase(context)
                      .rawQuery(
                              "SELECT value, objectId FROM objectAttributes WHERE name = ? AND objectType = ? AND deleted <> 1",
                              new String[] { attr + "_" + language, objectType });
      while(result.moveToNext()) {
        translations.put(result.getString(1), result.getString(0));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return translations;
  }

  /**
   * Works like getAllTranslationsForField but only for the given objectIds, each bound to its own
   * placeholder.
   */
  public static Map<String, String> getAllTranslations(Context context, String attr,
                                                       String objectType, String language, List<String> objectIds) {
    Map<String, String> translations = new HashMap<>();
    try {
      // The args array holds the name and objectType first and then the ids in order, so ids
      // ["a","b"] give the list "?,?" and args [name, type, "a", "b"].
      int idCount = objectIds != null ? objectIds.size() : 0;
      StringBuilder idSet = new StringBuilder();
      String[] args = new String[idCount + 2];
      args[0] = attr + "_" + language;
      args[1] = objectType;
      int index = 2;
      if (objectIds != null) {
        for (String objectId : objectIds) {
          if (idSet.length() > 0) {
            idSet.append(",");
          }
          idSet.append("?");
          args[index++] = String.valueOf(objectId);
        }
      }
      QueryResults result =
              FMDatabase.getDatabase(context)
                      .rawQuery(
                              "SELECT value, objectId FROM objectAttributes WHERE name LIKE ? AND objectType = ? AND deleted " +
                                      "<> 1 AND objectId IN (" + idSet + ")",
                              args);
      while(result.moveToNext()) {
        translations.put(result.getString(1), result.getString(0));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return translations;
  }

  /**
   * Looks up a translated screen only when language differs from the show record's "locale".
   * Otherwise, and when no undeleted screenName_language row exists or the lookup throws, the json
   * passed in is returned.
   */
  public static String getScreenTranslation(Context context, String screenName,
      String json, String language) {
    try {
      if (language != null && !language.equals(SyncEngine.getShowRecord(context).getString("locale"))) {
        QueryResults  result = FMDatabase.getDatabase(context)
                                         .rawQuery("SELECT json FROM screens WHERE name = ? AND deleted <> 1",
                                                       new String[] { screenName + "_" + language });
        if (result.moveToFirst()) {
          json = result.getString(0);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * Resolves in two queries: first the serverId of one track with this trackType, then that
   * track's "track_type_" attribute for SyncEngine's current language. It returns defaultTrackType
   * when either query finds nothing, and errors are not caught here.
   */
  public static String getTrackTypeTranslation(Context context, String defaultTrackType) {
    QueryResults trackIdResults = FMDatabase.getDatabase(context)
                                        .rawQuery("SELECT serverId FROM tracks WHERE trackType = ? AND deleted <> 1 LIMIT 1", new String[]{defaultTrackType});
    if (trackIdResults.moveToFirst()) {
      QueryResults translatedTypeResults = FMDatabase.getDatabase(context)
                                                  .rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND name = ? AND deleted <> 1", new String[]{trackIdResults.getString(0), "track_type_" + SyncEngine.getLanguage(context)});

      if (translatedTypeResults.moveToFirst()) {
        return translatedTypeResults.getString(0);
      }
    }
    return defaultTrackType;
  }
}
