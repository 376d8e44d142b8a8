/*
 * Gathers the alerts and messages shown to the user from several stores and merges them into
 * sorted lists. The core data database holds conference alerts and geofence definitions, the user
 * database holds trigger rows, read flags and messages, and the shellAlerts table holds shell
 * alerts. Conference alerts are limited to past dates and to rows that are unfiltered or appear in
 * the targeted id list saved in preferences, with read state taken from userReadAlerts. Each
 * beacon or geofence definition becomes one entry per row in triggeredBeaconAlerts. Single lookups
 * by rowId, serverId or Bundle dispatch on the type constants, and marking an alert read writes
 * the user database and then notifies SyncEngine. Failures are caught, printed and reported
 * through handleSilentException, so callers get partial or empty lists, or null, instead of
 * exceptions.
 */
package com.talnora.android.followme.Conveniences;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.ConferenceAlert;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.GeofenceAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.DataTypes.UserAlert;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.QueryBuilder;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AlertConveniences {
	/**
	 * Type tags returned by getAlertType and dispatched on by the getAlert overloads, which
	 * compare them case-insensitively; CONFERENCE_ALERT also serves as the translation key for
	 * conference titles and descriptions.
	 */
	public static final String
		CONFERENCE_ALERT = "conferenceAlert",
		GEOFENCED_ALERT = "geofencedAlert",
		BEACON_ALERT = "beaconAlert",
		SHELL_ALERT = "shellAlert";

	/**
	 * Builds UserAlerts from the stored conference alerts, newest first, with title and
	 * description swapped for the current locale's translation when one exists. The read flag
	 * comes from userReadAlerts. When alsoIncludeRead is false, read alerts are dropped.
	 */
	private static ArrayList<UserAlert> getConferenceAlerts(Context context, boolean alsoIncludeRead) {
		Map<String, String> translationHash;
		List<ConferenceAlert> alerts;
		ArrayList<UserAlert> returnAlerts = new ArrayList<UserAlert>();
		String locale = SyncEngine.getLanguage(context);

		try {
			// The joined id string is concatenated straight into the IN clause, so its form is
			// whatever QueryBuilder.paramsToString produces from the preference list.
			String targetedAlertIdsString = QueryBuilder.paramsToString(getTargetedAlertIds(context));

			// The stored date is compared with the current time in Unix seconds (milliseconds
			// divided by 1000), so only alerts whose date has already passed are returned.
			alerts = CoreAppsDatabase.getInstance(context).query(ConferenceAlert.class, "date < ? AND (filtered = 0 OR serverId IN ("+targetedAlertIdsString+"))", new String[]{Long.toString(new Date().getTime()/1000)}, null, "date DESC");
			// Both maps are keyed by serverId. An alert with no entry keeps its stored text rather
			// than getting an empty value.
			translationHash = Translation.getAllTranslationsForField(context,"title",CONFERENCE_ALERT, locale);
			Map<String,String> descTranslationHash = Translation.getAllTranslationsForField(context, "description", CONFERENCE_ALERT, locale);

			// Read ids are fetched once for the whole loop instead of issuing one query per alert
			// as isAlertRead does.
			List<String> readAlerts = getReadConferenceAlertIds(context);

			if (alerts != null) {
				for (ConferenceAlert dbAlert: alerts) {
					dbAlert.title = translationHash.containsKey(dbAlert.serverId) ? translationHash.get(dbAlert.serverId) : dbAlert.title;
					dbAlert.description = descTranslationHash.containsKey(dbAlert.serverId) ? descTranslationHash.get(dbAlert.serverId) : dbAlert.description;

					UserAlert alert = new UserAlert();
					alert.serverId = dbAlert.serverId;
					alert.title = dbAlert.title;
					alert.description = dbAlert.description;
					alert.date = dbAlert.date;
					alert.read = readAlerts.contains(dbAlert.serverId);
					alert.fromExhibitorId = dbAlert.fromExhibitorId;

					if (alsoIncludeRead) {
						returnAlerts.add(alert);
					} else if (!alert.read) {
						returnAlerts.add(alert);
					}
				}
			}
		} catch (Exception e) {
			// An exception part-way through still returns the alerts already added, so the result
			// can be a partial list.
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return returnAlerts;
	}
	
	/**
	 * Shortcut that keeps read alerts in the result.
	 */
	public static ArrayList<GeofenceAlert> getTriggeredGeofencedAlerts(Context context) {
		return getTriggeredGeofencedAlerts(context, true);
	}

    /**
     * Expands every beacon definition into its recorded triggers by calling getBeaconAlertTriggers
     * and concatenates the results in definition order.
     */
    public static ArrayList<IBeaconAlert> getTriggeredBeaconAlerts(Context context, final boolean includeRead) {
        ArrayList<IBeaconAlert> alertsArray = new ArrayList<IBeaconAlert>();

        List<IBeaconAlert> beaconAlerts = IBeaconManger.getAllBeaconAlerts(context);

        //For each alert see if it has been triggered already.
        for (final IBeaconAlert alert : beaconAlerts) {
            // Definitions without a serverId are skipped because triggers are looked up by that
            // id.
            if (alert.serverId == null) continue;
            ArrayList<IBeaconAlert> alerts = getBeaconAlertTriggers(context, alert, includeRead);

            for (IBeaconAlert finalAlert : alerts) {
                alertsArray.add(finalAlert);
            }
        }

        return alertsArray;
    }

    /**
     * Returns one copy of the definition per triggeredBeaconAlerts row, ordered by ascending
     * triggerDate, each stamped with that row's date and read flag. Rows that are read are left
     * out when includeRead is false.
     */
    public static ArrayList<IBeaconAlert> getBeaconAlertTriggers(Context context, final IBeaconAlert alert, final boolean includeRead) {
        ArrayList<IBeaconAlert> alertsToReturn = new ArrayList<>();
        Cursor cur = null;
        final String triggeredAlertQuery = "SELECT triggerDate, read, rowId FROM triggeredBeaconAlerts WHERE serverId = ? ORDER BY triggerDate";
        try {
            cur = UserDatabase.getDatabase(context).rawQuery(triggeredAlertQuery, new String[] { alert.serverId });
            while(cur.moveToNext()) {
                IBeaconAlert finalAlert = new IBeaconAlert();
                finalAlert.actionUrl = alert.actionUrl;
                finalAlert.triggerDistance = alert.triggerDistance;
                finalAlert.endTime = alert.endTime;
                finalAlert.exhibitorId = alert.exhibitorId;
                finalAlert.extendedAttributes = alert.extendedAttributes;
                finalAlert.externalId = alert.externalId;
                finalAlert.groupName = alert.groupName;
                finalAlert.subject = alert.subject;
                finalAlert.startTime = alert.startTime;
                finalAlert.rev = alert.rev;
                finalAlert.repeatDuration = alert.repeatDuration;
                finalAlert.version = alert.version;
                finalAlert.deleted = alert.deleted;
                finalAlert.minutesLong = alert.minutesLong;
                finalAlert.description = alert.description;
                finalAlert.title = alert.title;
                finalAlert.read = alert.read;
                // If the definition has data, every copy shares that same object. Otherwise each
                // copy gets a fresh BeaconAlert so that the serverId assignment below has a
                // target.
                finalAlert.data = alert.data != null ? alert.data : new BeaconAlert();

                // triggerDate is used directly as milliseconds, unlike userMessages and
                // shellAlerts dates, which are multiplied by 1000.
                finalAlert.date = new Date(cur.getLong(0));
                // Composite id of the definition id and the trigger time: definition "b12"
                // triggered at 5000 ms becomes "b12_5000". getAlert(Context, String, String)
                // splits this on "_" to find the row again.
                finalAlert.serverId = alert.serverId + "_" + finalAlert.date.getTime();
                finalAlert.data.serverId = alert.serverId;
                // Read ends up as definition read OR row read. A row value of 0 never clears a
                // read flag inherited from the definition.
                if (cur.getInt(1) == 1) {
                    finalAlert.read = true;
                }

                if(includeRead) {
                    alertsToReturn.add(finalAlert);
                } else if(!finalAlert.read) {
                    alertsToReturn.add(finalAlert);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (cur != null) cur.close();
        }
        return alertsToReturn;
    }
	
	/**
	 * Loads geofence definitions, which are BeaconAlert rows with a geofenceId, and decrypts each
	 * payload into an IBeaconAlert. It emits one GeofenceAlert per trigger row, in serverId order
	 * and then trigger order.
	 */
	public static ArrayList<GeofenceAlert> getTriggeredGeofencedAlerts(Context context, boolean readAlsoReturned) {
		String locale = SyncEngine.getLanguage(context);

		ArrayList<String> triggeredGeofencedAlertIds = new ArrayList<String>();
		ArrayList<GeofenceAlert> userAlerts = new ArrayList<GeofenceAlert>();

		List<BeaconAlert> dbAlerts;
		try {
			dbAlerts = CoreAppsDatabase.getInstance(context).query(BeaconAlert.class, "geofenceId IS NOT NULL", null, null, "serverId");
			// Translation maps are fetched once and reused for every definition and trigger.
			Map<String,String> translationHash = Translation.getAllTranslationsForField(context,"title","geofencedAlerts", locale);
			Map<String,String> descTranslationHash = Translation.getAllTranslationsForField(context, "description", "geofencedAlerts", locale);
			
			// One cursor variable is reused across iterations; the inner finally closes it at the
			// end of each definition.
			Cursor c = null;


			for (BeaconAlert dbAlert : dbAlerts) {
                if (dbAlert.serverId == null) continue;
				final String triggeredAlertQuery = "SELECT rowId, triggerDate, read FROM triggeredBeaconAlerts WHERE serverId = ? ORDER BY triggerDate";
				// Parse out encrypted geofence json:
				try {
					// Only definitions that carry an encrypted payload and a key are processed;
					// the rest produce no entries.
					if (dbAlert.encryptedAsJson != null && dbAlert.encryptedAsJson.length() > 0 && dbAlert.decryptKey != null && dbAlert.decryptKey.length() > -1) {
						// The payload is decrypted with the definition's serverId and key.
						// IBeaconManger then builds the alert from the JSON, and a null result
						// skips the definition.
						JSONObject alertJson = Crypt.decryptServerJson(context,dbAlert.serverId,dbAlert.decryptKey,dbAlert.encryptedAsJson);
						IBeaconAlert alertTmp = IBeaconManger.getBeaconAlert(dbAlert.serverId, alertJson);
						if (alertTmp != null) {
							c = UserDatabase.getDatabase(context).rawQuery(triggeredAlertQuery, new String[] { alertTmp.serverId });

							while (c.moveToNext()) {
                                alertTmp.title = translationHash.containsKey(alertTmp.serverId) ? translationHash.get(alertTmp.serverId) : alertTmp.title;
								alertTmp.description = descTranslationHash.containsKey(alertTmp.serverId) ? descTranslationHash.get(alertTmp.serverId) : alertTmp.description;

								// Unlike beacon triggers, the geofence entry keeps the plain
								// definition serverId, so every trigger of one geofence shares the
								// same id.
								GeofenceAlert gfAlert = new GeofenceAlert(alertTmp);
								gfAlert.serverId = dbAlert.serverId;
								gfAlert.date = new Date(c.getLong(1));
								// A NULL read column counts as unread.
								gfAlert.read = (!c.isNull(2) && c.getInt(2) == 1) ? true : false;

								if (readAlsoReturned) {
									triggeredGeofencedAlertIds.add(gfAlert.serverId);
									userAlerts.add(gfAlert);
								} else if (! gfAlert.read) {
									triggeredGeofencedAlertIds.add(gfAlert.serverId);
									userAlerts.add(gfAlert);
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure while decrypting or querying one definition is only printed, and
					// the loop moves on. The outer catch covers failures in the initial query or
					// while loading translations.
					e.printStackTrace();
				} finally {
					if (c != null && !c.isClosed())
						c.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} 

		return userAlerts;
	}

	/**
	 * Shortcut that includes read alerts and leaves out shell alerts.
	 */
	public static ArrayList<Alert> getAllAlerts(Context context) {
		return getAllAlerts(context, true);
	}

	public static ArrayList<Alert> getAllAlerts(Context context, boolean alsoIncludeRead) {
		return getAllAlerts(context, alsoIncludeRead, false);
	}

	/**
	 * Merges conference, geofence and beacon alerts, plus shell alerts when requested, then sorts
	 * them by Alert's natural ordering. Each source applies the same read filter.
	 */
	public static ArrayList<Alert> getAllAlerts(Context context, boolean alsoIncludeRead, boolean includeShellAlerts) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		alerts.addAll(getConferenceAlerts(context, alsoIncludeRead));
		alerts.addAll(getTriggeredGeofencedAlerts(context, alsoIncludeRead));
        alerts.addAll(getTriggeredBeaconAlerts(context, alsoIncludeRead));
		if (includeShellAlerts) {
			alerts.addAll(getShellAlerts(context,alsoIncludeRead));
		}
		Collections.sort(alerts);

		return alerts;
	}

	public static ArrayList<UserMessage> getAllUserMessages(Context context, boolean alsoIncludeRead) {
		return getAllUserMessages(context,alsoIncludeRead,false);
	}

	/**
	 * Reads userMessages dated before now, newest first, and keeps a message only if it passes
	 * both filters. For example, a read, undeleted message is dropped when alsoIncludeRead is
	 * false, whatever alsoIncludeDeleted is.
	 */
	public static ArrayList<UserMessage> getAllUserMessages(Context context, boolean alsoIncludeRead, boolean alsoIncludeDeleted) {
		Cursor cur = null;
		ArrayList<UserMessage> alerts = new ArrayList<UserMessage>();

		try {
            final String query = "SELECT rowid , read, subject, date, serverId, fromAttendeeId, fromExhibitorId, message, deleted FROM userMessages " +
                    "WHERE date < ? ORDER BY date DESC";
            final String[] args = new String[]{Long.toString(new Date().getTime()/1000)};
            cur = UserDatabase.getDatabase(context).rawQuery(query, args);

			while (cur.moveToNext()) {
				UserMessage message = new UserMessage();
				message.read = cur.getInt(1) == 1;
				message.subject = cur.getString(2);
				// Message dates are stored in seconds and converted to milliseconds here.
				message.date = new Date(cur.getLong(3) * 1000);
				message.serverId = cur.getString(4);
				message.fromAttendeeId = cur.getString(5);
				message.fromExhibitorId = cur.getString(6);
				message.message = cur.getString(7);
				// A NULL deleted column counts as not deleted.
				message.deleted = !cur.isNull(8) && cur.getInt(8) == 1;

				if ( (alsoIncludeDeleted || !message.deleted)  && ( alsoIncludeRead || !message.read) ) {
					alerts.add(message);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return alerts;
	}

	/**
	 * Get both Alerts and Messages
	 * @param context Context
	 * @param alsoIncludeReadAlerts
	 * @param alsoIncludeReadMessages
	 */
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context context, boolean alsoIncludeReadAlerts, boolean alsoIncludeReadMessages) {
		// Alerts and messages get separate read filters. Messages marked deleted are always
		// excluded here, and shell alerts are never added.
		ArrayList<FMUserData> userData = new ArrayList<FMUserData>();
		ArrayList<UserAlert> alerts = AlertConveniences.getConferenceAlerts(context, alsoIncludeReadAlerts);
		userData.addAll(alerts);

		ArrayList<GeofenceAlert> gfalerts = AlertConveniences.getTriggeredGeofencedAlerts(context, alsoIncludeReadAlerts);
		userData.addAll(gfalerts);

		ArrayList<UserMessage> messages = AlertConveniences.getAllUserMessages(context, alsoIncludeReadMessages);
		userData.addAll(messages);

        ArrayList<IBeaconAlert> beaconAlerts = AlertConveniences.getTriggeredBeaconAlerts(context, alsoIncludeReadAlerts);
        userData.addAll(beaconAlerts);

		Collections.sort(userData);

		return userData;
	}

	/**
	 * Get all alerts and messages, including read ones
	 * @param context Context
	 */
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context context) {
		return getAllAlertsAndMessages(context,true, true);
	}

    /**
     * Get an Alert by rowId and type
     * @param context
     * @param rowId
     * @param type
     */
    public static Alert getAlert(Context context, long rowId, String type) {
        Cursor c = null;
        try {
            if (type.equalsIgnoreCase(CONFERENCE_ALERT)) {
                QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM conferenceAlerts WHERE rowId = ?", new String[] { Long.toString(rowId) });
                if (results.moveToFirst()) {
                    return getConferenceAlert(context, results.getString(0));
                }
            } else if (type.equalsIgnoreCase(BEACON_ALERT) || type.equalsIgnoreCase(GEOFENCED_ALERT)) {
                c = UserDatabase.getDatabase(context).rawQuery("SELECT serverId, triggerDate, read FROM triggeredBeaconAlerts WHERE rowId = ?", new String[] { Long.toString(rowId) });
                if (c.moveToFirst()) {
                    IBeaconAlert beaconAlert = IBeaconManger.getBeaconAlert(context, c.getString(0));
                    beaconAlert.date = new Date(c.getLong(1));
                    if (c.getInt(2) == 1) {
                        beaconAlert.read = true;
                    }

                    // For the geofence type the loaded beacon alert is wrapped in a GeofenceAlert;
                    // otherwise it is returned as is.
                    return (type.equalsIgnoreCase(GEOFENCED_ALERT) ? new GeofenceAlert(beaconAlert) : beaconAlert);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

	/**
	 * Pass both serverId and type
	 * @param context Context
	 * @param serverId 
	 * @param type One of CONFERENCE_ALERT, GEOFENCED_ALERT, BEACON_ALERT, SHELL_ALERT
	 */
	public static Alert getAlert(Context context, final String serverId, final String type) {
		Cursor c = null;
		if (type.equalsIgnoreCase(CONFERENCE_ALERT)) {
			return getConferenceAlert(context, serverId);
		} else if (type.equalsIgnoreCase(BEACON_ALERT) || type.equalsIgnoreCase(GEOFENCED_ALERT)) {
			// For example, "b12_5000" becomes ["b12", "5000"], and that array serves directly as
			// the two query arguments, serverId and triggerDate.
			String[] ids = serverId.split("_");
			IBeaconAlert beaconAlert = null;
			try {
                beaconAlert = IBeaconManger.getBeaconAlert(context, ids[0]);
                c = UserDatabase.getDatabase(context).rawQuery("SELECT read, rowId FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?", ids);
                // When no trigger row matches, the definition is still returned, keeping its own
                // date and read flag.
                if (c.moveToFirst()) {
                    if (c.getInt(0) == 1) {
                        beaconAlert.read = true;
                    }
                    beaconAlert.date = new Date(Long.parseLong(ids[1]));
                }

                return (type.equalsIgnoreCase(GEOFENCED_ALERT) ? new GeofenceAlert(beaconAlert) : beaconAlert);
			} catch (Exception e) {
				e.printStackTrace();
                FMApplication.handleSilentException(e);
			} finally {
                if (c != null) {
					c.close();
                }
			}
            // Reached only after an exception; whatever definition was loaded (possibly null) is
            // returned without the GeofenceAlert wrapping.
            return beaconAlert;
		} else if (type.equalsIgnoreCase(SHELL_ALERT)) {
			return getShellAlert(context, serverId);
		}
		
		return null;
	}
	
	/**
	 * Loads one conference alert with the same targeting filter as the list query plus a serverId
	 * match. Title and description are translated field by field, falling back to the stored text,
	 * and read state comes from isAlertRead. Returns null when nothing matches or on failure.
	 */
	public static UserAlert getConferenceAlert(Context context, String serverId) {
		ConferenceAlert dbAlert;
		UserAlert alert = null;
		String locale = SyncEngine.getLanguage(context);
		
		try {
			String targetedAlertIdsString = QueryBuilder.paramsToString(getTargetedAlertIds(context));
			dbAlert = CoreAppsDatabase.getInstance(context).load(ConferenceAlert.class, "date < ? AND (filtered = 0 OR serverId IN ("+targetedAlertIdsString+")) AND serverId = ?", new String[]{Long.toString(new Date().getTime()),serverId});

			if (dbAlert != null) {
				dbAlert.title = Translation.getTranslation(context, "title", dbAlert.title, locale, dbAlert.serverId);
				dbAlert.description = Translation.getTranslation(context, "description", dbAlert.description, locale, dbAlert.serverId);

				alert = new UserAlert();
				alert.serverId = dbAlert.serverId;
				alert.title = dbAlert.title;
				alert.description = dbAlert.description;
				alert.date = dbAlert.date;
				alert.read = isAlertRead(context, alert.serverId);
				alert.fromExhibitorId = dbAlert.fromExhibitorId;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}

		return alert;
	}
	
	/**
	 * The instanceof order decides the tag for an object that matches several types: GeofenceAlert
	 * is tested before IBeaconAlert. Any other object gets null.
	 */
	public static String getAlertType(Object alert) {
		if (alert instanceof ConferenceAlert || alert instanceof UserAlert) {
			return CONFERENCE_ALERT;
		} else if (alert instanceof GeofenceAlert) {
			return GEOFENCED_ALERT;
		} else if (alert instanceof IBeaconAlert) {
            return BEACON_ALERT;
        } else if (alert instanceof ShellAlert) {
            return SHELL_ALERT;
        }
		return null;
	}
	
	/**
	 * Collects every alertServerId flagged read = 1. Conference alerts use this list, while single
	 * lookups and shell alerts use isAlertRead against the same table.
	 */
	private static List<String> getReadConferenceAlertIds(Context context) {
		Cursor cOverride = null;
		List<String> readAlerts = new ArrayList<String>();
		try {
            final String query = "SELECT alertServerId from userReadAlerts WHERE read = 1";
			cOverride = UserDatabase.getDatabase(context).rawQuery(query, null);
			while(cOverride.moveToNext()) {
				readAlerts.add(cOverride.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cOverride != null) {
				cOverride.close();
			}
		}
		return readAlerts;
	}
	
	/**
	 * True when at least one userReadAlerts row for the id has read = 1. It stays false if the
	 * query fails.
	 */
	private static boolean isAlertRead(Context context, String serverId) {
		boolean isRead = false;
		Cursor cOverride = null;
		
		try {
            final String query = "SELECT rowId from userReadAlerts WHERE read = 1 AND alertServerId = ?";
            final String[] args = new String[] {serverId};
            cOverride = UserDatabase.getDatabase(context).rawQuery(query, args);
            isRead = cOverride.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cOverride != null) {
				cOverride.close();
			}
		}
		
		return isRead;
	}
	
	/**
	 * Insert-or-update of the read flag: the SELECT only checks whether a row exists, which
	 * prevents a duplicate row for the same id. Both paths end with SyncEngine.userInfoUpdated so
	 * the change is picked up for sync.
	 */
	public static void markAlertRead(Context context, String serverId) {
		Cursor cOverride = null;
		try {
			cOverride = UserDatabase.getDatabase(context).rawQuery("SELECT read FROM userReadAlerts WHERE alertServerId = ? LIMIT 1", new String[]{serverId});
			if (cOverride.moveToFirst()) {
				UserDatabase.getDatabase(context).execSQL("UPDATE userReadAlerts SET read = 1 WHERE alertServerId = ?", new String[]{serverId});
			} else {
				UserDatabase.getDatabase(context).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES(?, 1)", new String[]{serverId});
			}
			SyncEngine.userInfoUpdated(context);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (cOverride != null) {
				cOverride.close();
			}
		}
	}
	
	/**
	 * Matches every trigger row whose serverId column equals the given id, so passing a plain
	 * definition id marks all of that definition's triggers read, then notifies SyncEngine.
	 */
	public static void markGeofencedAlertRead(Context context, String serverId) {
		try {
			UserDatabase.getDatabase(context).execSQL("UPDATE triggeredBeaconAlerts SET read = 1 WHERE serverId = ?", new String[] {serverId});
			SyncEngine.userInfoUpdated(context);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	/**
	 * Parses the comma-separated "targeted_alerts" preference and skips empty pieces: "a1,,a3"
	 * gives [a1, a3]. A missing or empty value gives an empty list.
	 */
	public static List<String> getTargetedAlertIds(Context context){
		List<String> targetedAlertIds = new ArrayList<String>();
		SharedPreferences settings = ShellUtils.getSharedPreferences(context,"Prefs",Context.MODE_PRIVATE);
		String committedSubTargetsString = settings.getString("targeted_alerts", null);
		if (committedSubTargetsString != null && committedSubTargetsString.length() > 0) {
			String[] committedSubTargets = committedSubTargetsString.split(",");
			for (String sub : committedSubTargets) {
				if (sub.length() > 0) {
					targetedAlertIds.add(sub);
				}
			}
		}
		return targetedAlertIds;
	}
	
	/**
	 * The type defaults to CONFERENCE_ALERT. "serverid" is preferred over "id", and both are
	 * passed as strings to the serverId overload, not to the rowId one.
	 */
	public static Alert getAlert(Context context, Bundle bundle){
		String alertType = bundle.getString("type");
		if (alertType == null)
			alertType = CONFERENCE_ALERT;
		
		if (bundle.containsKey("serverid")) {
			return AlertConveniences.getAlert(context, bundle.getString("serverid"),alertType);
		} else {
			return AlertConveniences.getAlert(context, bundle.getString("id"),alertType);
		}
	}
	
	/**
	 * Returns only the newest shellAlerts row for the id, converting its seconds-based date to
	 * milliseconds. Unlike getShellAlerts, it applies no date or showOnAndroid filter.
	 */
	public static ShellAlert getShellAlert(Context context, String serverId) {
		QueryResults cur = null;
		ShellAlert alert = null;
		try {
			String[] fields = new String[] {"serverId","date", "description", "title"}; 
			String[] whereArgs = new String[] {serverId};
			cur = FMDatabase.getDatabase(context).query("shellAlerts", fields, "serverId = ?", whereArgs, null, null, "date desc");

			if (cur.moveToFirst()) {
				alert = new ShellAlert();
				alert.serverId = cur.getString(0);
				alert.date = new Date(cur.getLong(1) * 1000);
				alert.description = cur.getString(2);
				alert.title = cur.getString(3);
				alert.read = isAlertRead(context, alert.serverId);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}

		return alert;
	}
	
	/**
	 * Lists shell alerts dated before now whose showOnAndroid is non-zero, newest first, and runs
	 * one isAlertRead query per row. An SQLiteException is only printed and not passed to
	 * handleSilentException.
	 */
	public static ArrayList<ShellAlert> getShellAlerts(Context context, boolean includeRead) {
		QueryResults cur = null;
		ArrayList<ShellAlert> shellAlerts = new ArrayList<ShellAlert>();

		try {
			String[] fields = new String[] {"serverId","date", "description", "title"};
			cur = FMDatabase.getDatabase(context).query("shellAlerts", fields, "date < ? and showOnAndroid <> 0", new String[]{Long.toString(new Date().getTime()/1000)}, null, null, "date desc");
			
			if (cur != null) {
				while (cur.moveToNext()) {
					ShellAlert alert = new ShellAlert();
					alert.serverId = cur.getString(0);
					alert.date = new Date(cur.getLong(1) * 1000);
					alert.description = cur.getString(2);
					alert.title = cur.getString(3);
					alert.read = isAlertRead(context, alert.serverId);
					
					if (includeRead || !alert.read) {
						shellAlerts.add(alert);
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}

		return shellAlerts;
	}

}
