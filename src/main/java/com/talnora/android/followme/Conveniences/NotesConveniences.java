/*
 * Decides whether notes go to Evernote and opens or creates the Evernote note linked to a place or
 * item, with the note reference kept in the local userNotes and userMapNotes tables. openEvernote
 * does its database and network work on an AsyncTask background thread, then acts on the returned
 * string on the UI thread. That string is a real note GUID to view, a pending-upload or
 * pending-auth flag that starts Evernote login, an empty string, or null to do nothing. The
 * Context passed in must be an Activity, and a FragmentActivity for login, because the code casts
 * it to both.
 */
package com.talnora.android.followme.Conveniences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Ui;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotesConveniences {

    /**
     * Package name checked by useEvernote to see whether the Evernote app is installed.
     */
    public static final String EVERNOTE_PACKAGE_NAME = "com.evernote";
    /**
     * Returned, never stored, when a local reference exists but the session is not logged in or
     * its auth has expired or is invalid.
     */
    public static final String EVERNOTE_AUTH_FLAG = "EVERNOTE_PENDING_AUTH";
    /**
     * Placeholder stored in the evernoteRef column in place of a GUID when the remote note could
     * not be created; it is also returned so that login starts.
     */
    public static final String EVERNOTE_UPLOAD_FLAG = "EVERNOTE_PENDING_UPLOAD";

    /**
     * True only when both hold: the Evernote app is installed and the "takeNotesInEvernote"
     * preference is set, which defaults to false.
     */
    public static boolean useEvernote(Context activityContext) {
        return Device.isAppInstalled(activityContext, EVERNOTE_PACKAGE_NAME) && ShellUtils.getSharedPreferences(activityContext, "Prefs", Context.MODE_PRIVATE).getBoolean("takeNotesInEvernote", false);
    }

    /**
     * A linkedId already listed by fetchAllNoteLinkedIds(..., false) is never routed to Evernote,
     * whatever the preference; any other id falls back to the one-argument check.
     */
    public static boolean useEvernote(Context activityContext, String linkedId) {
        List<String> evernoteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activityContext, false);
        if (evernoteLinkedIds.contains(linkedId)){
            return false;
        }
        else{
            return useEvernote(activityContext);
        }
    }

    /**
     * Type "map" (any case) works on userMapNotes, using mapNoteId as the rowid to look up and
     * noteX/noteY as coordinates; any other type works on userNotes keyed by linkedId and
     * noteType. linkedName becomes the new note's title. fragment may be null; when present it
     * shows progress and has its splash screen disabled afterwards.
     */
    public static void openEvernote(final Context activityContext, final FMTemplateFragment fragment, final String type, final String linkedId, final String linkedName, final String mapNoteId, final String noteX, final String noteY){
        if (fragment != null) {
            fragment.showProgressDialog();
        }
        AsyncTask<Void, Integer, String> openEvernoteTask = new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String evernoteRef = EVERNOTE_UPLOAD_FLAG;
                Date date = new Date();
                // Gives ten digits: two each for year, month, day, hour and minute, stored as the
                // date column.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
                // Leftover pending-upload rows are purged first, since the lookup below matches
                // any non-null evernoteRef and would otherwise return the flag as if it were a
                // GUID; this also keeps at most one placeholder per call.
                UserDatabase.getDatabase(activityContext).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?", new String[]{EVERNOTE_UPLOAD_FLAG});
                UserDatabase.getDatabase(activityContext).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?", new String[]{EVERNOTE_UPLOAD_FLAG});
                // Stays null for a map note without mapNoteId, which the check below treats the
                // same as no existing reference.
                Cursor getExistingEvernoteRefCursor = null;
                if (!type.equalsIgnoreCase("map")) {
                    getExistingEvernoteRefCursor = UserDatabase.getDatabase(activityContext).rawQuery("SELECT evernoteRef from userNotes WHERE linkedId = ? AND noteType = ? AND evernoteRef IS NOT NULL", new String[]{linkedId, type});
                }
                else{
                    if (mapNoteId != null) {
                        getExistingEvernoteRefCursor = UserDatabase.getDatabase(activityContext).rawQuery("SELECT evernoteRef from userMapNotes WHERE rowid = ? AND evernoteRef IS NOT NULL", new String[]{mapNoteId});
                    }
                }
                // No stored reference: create a remote note if logged in, otherwise store a
                // placeholder row.
                if (getExistingEvernoteRefCursor == null || !getExistingEvernoteRefCursor.moveToNext()){
                    if (EvernoteSession.getInstance().isLoggedIn()) {
                        // Stays empty if createNote throws, so the failure branches below return
                        // "" and onPostExecute neither opens a note nor starts login.
                        String newNoteGuid = "";

                        com.evernote.edam.type.Note note = new com.evernote.edam.type.Note();
                        note.setTitle(linkedName);

                        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance()
                                .getEvernoteClientFactory().getNoteStoreClient();

                        try {
                            com.evernote.edam.type.Note newNote = noteStoreClient.createNote(note);
                            newNoteGuid = newNote.getGuid();
                            if (type.equalsIgnoreCase("map")) {
                                // The map row stores the coordinates and the GUID but not the
                                // title.
                                UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userMapNotes (date, placeId, x, y, evernoteRef) VALUES(?,?,?,?,?)", new String[]{dateFormat.format(date), linkedId, noteX, noteY, newNoteGuid});
                                UserDatabase.logAction(activityContext, "Evernote Linked to UserMapNote", linkedId, noteX + noteY);
                            } else {
                                UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{linkedId, type, linkedName, "0", dateFormat.format(date), newNoteGuid});
                                UserDatabase.logAction(activityContext, "Evernote Linked to UserNote", linkedId);
                            }
                            evernoteRef = newNoteGuid;
                        } catch (EDAMUserException exception) {
                            // With auth expired or invalid, a placeholder row keeps the title (in
                            // notes for map rows) and evernoteRef stays the upload flag, so
                            // onPostExecute starts authentication.
                            if (exception.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED || exception.getErrorCode() == EDAMErrorCode.INVALID_AUTH) {
                                if (type.equalsIgnoreCase("map")) {
                                    UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userMapNotes (date, placeId, notes, x, y, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{dateFormat.format(date), linkedId, linkedName, noteX, noteY, EVERNOTE_UPLOAD_FLAG});
                                    UserDatabase.logAction(activityContext, "Evernote Linked to UserMapNote", linkedId, noteX + noteY);
                                } else {
                                    UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{linkedId, type, linkedName, "0", dateFormat.format(date), EVERNOTE_UPLOAD_FLAG});
                                    UserDatabase.logAction(activityContext, "Evernote Linked to UserNote", linkedId);
                                }
                            } else {
                                exception.printStackTrace();
                                FMApplication.handleSilentException(exception);
                                evernoteRef = newNoteGuid;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                            evernoteRef = newNoteGuid;
                        }
                    } else {
                        // Not logged in: same placeholder insert as the auth-failure case,
                        // returning the upload flag.
                        if (type.equalsIgnoreCase("map")) {
                            UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userMapNotes (date, placeId, notes, x, y, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{dateFormat.format(date), linkedId, linkedName, noteX, noteY, EVERNOTE_UPLOAD_FLAG});
                            UserDatabase.logAction(activityContext, "Evernote Linked to UserMapNote", linkedId, noteX + noteY);
                        } else {
                            UserDatabase.getDatabase(activityContext).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{linkedId, type, linkedName, "0", dateFormat.format(date), EVERNOTE_UPLOAD_FLAG});
                            UserDatabase.logAction(activityContext, "Evernote Linked to UserNote", linkedId);
                        }
                    }
                }
                else{
                    // Only the first matching row is used.
                    evernoteRef = getExistingEvernoteRefCursor.getString(0);

                    //check if user is logged in to evernote -- if not, but ref exists, return auth flag
                    if (!EvernoteSession.getInstance().isLoggedIn()){
                        evernoteRef = EVERNOTE_AUTH_FLAG;
                    }
                    else {
                        boolean deleteReferences = false;
                        try {
                            EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
                            // Asks only for note metadata: content, resource data, recognition and
                            // alternate data are all off.
                            Note storedNote = noteStoreClient.getNote(evernoteRef, false, false, false, false);
                            // A note moved to the trash has its deleted field set and is treated
                            // as gone.
                            if (storedNote == null || storedNote.isSetDeleted()) {
                                deleteReferences = true;
                            }
                        }
                        catch(EDAMUserException exception){
                            // Other user error codes leave evernoteRef as the stored GUID, so the
                            // note is still opened.
                            if (exception.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED || exception.getErrorCode() == EDAMErrorCode.INVALID_AUTH) {
                                evernoteRef = EVERNOTE_AUTH_FLAG;
                            }
                        }
                        catch(EDAMNotFoundException exception){
                            deleteReferences = true;
                        }
                        catch(Exception exception){
                            ((Activity) activityContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog openEvernoteDialog = new AlertDialog.Builder(activityContext).create();
                                    openEvernoteDialog.setTitle("Alert");
                                    openEvernoteDialog.setMessage("There was an error connecting to Evernote.  Please check your network connection and try again later.");
                                    openEvernoteDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    openEvernoteDialog.show();
                                }
                            });
                            // Null makes onPostExecute return right after dismissing progress.
                            evernoteRef = null;
                        }

                        // Removes every local row in both tables that points at the dead GUID, so
                        // the next call finds no reference and creates a new note.
                        if (deleteReferences){
                            UserDatabase.getDatabase(activityContext).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?", new String[]{evernoteRef});
                            UserDatabase.getDatabase(activityContext).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?", new String[]{evernoteRef});
                            ((Activity) activityContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog noteNotFoundDialog = new AlertDialog.Builder(activityContext).create();
                                    noteNotFoundDialog.setTitle("Alert");
                                    noteNotFoundDialog.setMessage("Your note was not found in Evernote.");
                                    noteNotFoundDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CREATE NEW NOTE", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Re-running the whole method from the dialog works
                                            // because the stale rows were deleted first, so the
                                            // lookup falls through to creation.
                                            openEvernote(activityContext, fragment, type, linkedId, linkedName, mapNoteId, noteX, noteY);
                                            dialog.dismiss();
                                        }
                                    });
                                    noteNotFoundDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    noteNotFoundDialog.show();
                                }
                            });
                            evernoteRef = null;
                        }
                    }
                }
                // The cursor can be null (map without mapNoteId), and is closed only after
                // getString has read from it.
                if (getExistingEvernoteRefCursor != null && !getExistingEvernoteRefCursor.isClosed()) {
                    getExistingEvernoteRefCursor.close();
                }
                return evernoteRef;
            }

            @Override
            protected void onPostExecute(final String result) {
                if (fragment != null) {
                    fragment.dismissProgressDialog();
                }
                // The null return happens before the list refresh at the end, so a null result
                // leaves the list as it was.
                if (result == null) {
                    return; //do nothing
                }
                else{
                    if (fragment != null) {
                        fragment.disableSplashScreen();
                    }
                    // Anything other than empty or one of the two flags is taken as a GUID and
                    // opened through the Evernote VIEW_NOTE intent action; an empty result
                    // launches nothing.
                    if (!result.isEmpty() && !result.equalsIgnoreCase(EVERNOTE_UPLOAD_FLAG) && !result.equalsIgnoreCase(EVERNOTE_AUTH_FLAG)) {
                        Intent viewInEvernoteIntent = new Intent();
                        viewInEvernoteIntent.setAction("com.evernote.action.VIEW_NOTE");
                        viewInEvernoteIntent.putExtra("NOTE_GUID", result);
                        activityContext.startActivity(viewInEvernoteIntent);
                    }
                    else if (result.equalsIgnoreCase(EVERNOTE_UPLOAD_FLAG) || result.equalsIgnoreCase(EVERNOTE_AUTH_FLAG)){
                        //log in to Evernote
                        EvernoteSession.getInstance().authenticate((FragmentActivity) activityContext);
                    }
                }
                // Refreshes the list for this type so rows inserted or deleted in the background
                // show up.
                Ui.invalidateList(activityContext, type);
            }
        };
        // Progress was shown before this call and is dismissed in onPostExecute whatever the
        // result.
        openEvernoteTask.execute();
    }
}
