/*
 * Turns a scanned or typed badge code into a stored lead and then moves the user on to a follow-up
 * screen. decryptData first rejects badges already in the leads table. It then finds the
 * registrant row by an MD5 hash of the event abbreviation plus the code, and decrypts that row's
 * data with a SHA hash of the same string as key. A known registrant goes either through a
 * pick-the-right-name check or straight to saveLead; an unknown code opens a pending-lead dialog
 * or a not-found dialog, chosen by a feature flag. saveLead writes the leads row and
 * handleSavedLead opens a survey, opens the lead detail or clears the input; all UI goes through
 * ControlCallback, and the optional ScannerCallback is told when to resume scanning.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.scanner.ScannerCallback;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadCaptureManager {
  Activity activity;
  private ControlCallback controlCallback;
  private LeadCaptureCallback leadCallback;
  private ScannerCallback scannerCallback;
  boolean scannerCapture;
  
  /**
   * Builds a one-off manager for a single code; openFragment casts the activity to PanesActivity,
   * so callers must pass one, and scannerCapture is false so the name check can run.
   */
  public static void captureLead(Activity activity, final Fragment current, String barcode) {
    new LeadCaptureManager(activity, new ControlCallback() {
      @Override
      public void openFragment(Fragment fragment) {
        ((PanesActivity) activity).addFragment(current, fragment);
      }
      
      @Override
      public void displayMessage(String string) {
        TimedFragment.displayToast(activity, string);
      }
      
      @Override
      public void launchUri(Uri uri, Callback callback, boolean modal) {
        // The modal flag is ignored here and in launchActivity.
        PanesURILauncher.launchUri(activity, uri, current, callback); 
      }
      
      @Override
      public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
      }
      
      @Override
      public void launchActivity(Intent intent, boolean modal) {
        activity.startActivity(intent);
      }

      @Override
      public Activity parentActivity() {
        return activity;
      }
      
    }, false).decryptData(barcode);
  }
  
  /**
   * scannerCapture true skips the name check in decryptData and is passed to the survey as
   * "fromScanner".
   */
  public LeadCaptureManager(Activity activity, ControlCallback controlCallback, boolean scannerCapture) {
    this.activity = activity;
    this.controlCallback = controlCallback;
    this.scannerCapture = scannerCapture;
  }
  
  public void setLeadCallback(LeadCaptureCallback callback) {
    this.leadCallback = callback;
  }

  public void setDecoderCallback(ScannerCallback callback) {
    this.scannerCallback = callback;
  }
  
  public void displayCodeEntryDialog() {
    final EditText et = new EditText(activity);
    Builder builder = new Builder(activity);
    et.setHint(SyncEngine.localizeString(activity, "Badge ID"));
    et.setInputType(InputType.TYPE_CLASS_NUMBER);
    builder.setView(et);
    builder.setTitle(SyncEngine.localizeString(activity, "Enter Code"));
    builder.setPositiveButton(SyncEngine.localizeString(activity, "Enter Code"), new OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) { 
        dialog.dismiss();   
        // Blank or whitespace-only input shows a message and reopens this same dialog; non-blank
        // input is passed on untrimmed.
        if (et.getText().toString().trim().length() > 0) {
          decryptData(et.getText().toString());
        } else {
          controlCallback.displayMessage(SyncEngine.localizeString(activity, "Please enter a Badge ID"));
          displayCodeEntryDialog();
        }
      }
    }).show();
  }
  
  public void decryptData(String barcode) {
    decryptData(barcode, false);
  }
  
  /**
   * updatingExisting true skips the duplicate check and the name check, and makes saveLead update
   * the existing row instead of inserting one.
   */
  public void decryptData(String barcode, boolean updatingExisting) {
    // A duplicate badge returns early, but the scanner is still told to continue so capture does
    // not stall.
    if (!updatingExisting && UserDatabase.queryHasResults(activity, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] { barcode })) {
      controlCallback.displayMessage(SyncEngine.localizeString(activity, "Lead previously captured"));
      if (scannerCallback != null) {
        scannerCallback.continueScanning();
      }
      return;
    }
    String abrev = SyncEngine.abbreviation(activity);
    // The same secret feeds both the lookup and the key: abbreviation "ABC" with barcode "123"
    // gives secret "ABC123", whose MD5 is the serverId and whose SHA hash is the decryption key.
    String secret = abrev + barcode;
        
    String serverId = SecurityUtils.md5(secret);
    
    Cursor c = null;
    
    try {
      c = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[] { serverId });
      byte[] keyBytes = null;
      byte[] bytes = null;
      if (c.moveToFirst()) {
        try {
          // The data column holds Base64 text of the encrypted record.
          bytes = Base64.decode(c.getString(2));
        } catch (Base64DecoderException e) {
          e.printStackTrace();
        }
        
        keyBytes = SecurityUtils.SHAHash(secret);
        
        try {
          // The decrypted bytes are read as UTF-8 JSON, and the first and last names from the
          // table columns then overwrite any names inside it.
          String str = new String(SecurityUtils.decrypt(keyBytes, bytes), "UTF-8");
          
          JSONObject data = new JSONObject(str);
          data.put("firstName", c.getString(0));
          data.put("lastName", c.getString(1));
          // The name check runs only for new leads, when the "leadFishingCheck" flag is on
          // (default true) and the capture did not come from the scanner.
          if (!updatingExisting && SyncEngine.isFeatureEnabled(activity, "leadFishingCheck", true) && !scannerCapture) {
            phishingCheck(data, barcode);
          } else {
            saveLead(data, data.optString("firstName"), data.optString("lastName"), barcode, updatingExisting);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        
        
        
      } else {
        // No registrant matches the hash; the "pendingLeads" flag (default true) picks the pending
        // dialog over the not-found dialog.
        if (SyncEngine.isFeatureEnabled(activity, "pendingLeads", true)) {
          savePendingLead(barcode);
        } else {
          displayNoLeadFound(barcode);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (c != null) {
        c.close();
      }
    }
    
    // Runs right after any dialog above is shown, since show() does not wait for the user.
    if (scannerCallback != null) {
      scannerCallback.continueScanning();
    }
  }
  
  /**
   * The dialog cannot be cancelled, so the user must choose. Re-entering logs the code as invalid
   * and reopens code entry. Saving stores the placeholder names "Pending" and "Lead", which
   * saveLead checks before logging "Captured Lead".
   */
  public void savePendingLead(final String barcode) {
    Builder builder = new Builder(activity);
    builder.setTitle(SyncEngine.localizeString(activity, "LeadNotFoundMessageTitle", "%%Lead%% Not Found"));
    builder.setMessage(SyncEngine.localizeString(activity, "LeadNotFoundMessage",
        "This ID is not recognized, what would you like to do?"));
    builder.setNeutralButton(SyncEngine.localizeString(activity, "Re-Enter ID"),
        new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            UserDatabase.logAction(activity, "Invalid Lead", barcode);
            dialog.dismiss();
            displayCodeEntryDialog();
          }
        });
    builder.setPositiveButton(
        SyncEngine.localizeString(activity, "Save as Pending"),
        new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {
              UserDatabase.logAction(activity, "Captured Pending Lead", barcode);
              JSONObject data = new JSONObject();
              data.put("badgeId", barcode);
              data.put("firstName", "Pending");
              data.put("lastName", "Lead");
              saveLead(data, barcode);
              if (LeadsListFragment.isQuickCaptureEnabled(activity) && scannerCallback != null) {
                scannerCallback.continueScanning();
              } 
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
    
    builder.setCancelable(false);
    builder.show();
  }
  
  public void displayNoLeadFound(final String barcode) {
    // The invalid code is logged as soon as the dialog appears, not when it is dismissed.
    UserDatabase.logAction(activity, "Invalid Lead", barcode);
    Builder builder = new Builder(activity);
    builder.setTitle(SyncEngine.localizeString(activity, "No %%Lead%% Found"));
    builder.setMessage(SyncEngine.localizeString(activity, "noLeadFoundMessage", "No %%attendee%% is registered with this badge ID."));
    builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"),new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (scannerCallback != null) {
          scannerCallback.continueScanning();
        }
      }
    });
    builder.setCancelable(false);
    builder.show();
  }
  
  public void saveLead(JSONObject data, String barcode) {
    saveLead(data, barcode, null);
  }
  
  /**
   * The extra callback argument is not used; names come from the JSON.
   */
  private void saveLead(JSONObject data, String barcode, LeadsListFragment.ScannerCallback scannerCallback) {
    saveLead(data, data.optString("firstName"), data.optString("lastName"), barcode, false);
  }
  
  /**
   * Only the optional fields that are present and non-null in the JSON are written. synced is
   * reset to 0 on every save, both insert and update.
   */
  private void saveLead(JSONObject lead, String firstName, String lastName, final String badgeId, boolean updatingExisting) {
    SQLiteDatabase db = UserDatabase.getDatabase(activity);

    ContentValues cv = new ContentValues();

    cv.put("firstName", firstName);
    cv.put("lastName", lastName);
    cv.put("badgeId", badgeId);

    if (!lead.isNull("title")) {
      cv.put("title", lead.optString("title"));
    }

    if (!lead.isNull("company")) {
      cv.put("company", lead.optString("company"));
    }
    if (!lead.isNull("phone")) {
      cv.put("phone", lead.optString("phone"));
    }
    if (!lead.isNull("email")) {
      cv.put("email", lead.optString("email"));
    }
    cv.put("synced", 0);
    
    ScreenRendererActivity.reloadDashboard(activity);

    if (updatingExisting) {
      db.update("leads", cv, "badgeId = ?", new String[] {badgeId});
      controlCallback.displayMessage(SyncEngine.localizeString(activity, "leadPreviouslyCaptured", "%%Lead%% previously captured."));
      SyncEngine.userInfoUpdated(activity);
    } else {
      // The date is stored in whole seconds; LeadDetailFragment multiplies it by 1000 for display.
      cv.put("date", System.currentTimeMillis() / 1000);
      // With CONFLICT_REPLACE, a row that breaks a table constraint is replaced rather than
      // causing a failure; the rowid is then read back by badgeId.
      db.insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
      Cursor c = db.rawQuery("SELECT rowid FROM leads WHERE badgeId = ?", new String[] { badgeId });
      if (c.moveToFirst()) {
        // Pending leads were already logged as "Captured Pending Lead", so they are not logged
        // again here.
        if (!firstName.equals("Pending")) {
          UserDatabase.logAction(activity, "Captured Lead", badgeId);
        }
        String output = SyncEngine.localizeString(activity, "namedLeadCaptured", "%@ %@ captured.");
        // Each placeholder is filled in turn: "%@ %@ captured." with first name "A" and last name
        // "B" becomes "A B captured.".
        output = output.replaceFirst("%@", firstName);
        output = output.replaceFirst("%@", lastName);
        controlCallback.displayMessage(output);
        handleSavedLead(c.getLong(0));
      } else {
        controlCallback.displayMessage(SyncEngine.localizeString(activity, "Error capturing lead"));
      }
    }
  }

  /**
   * When a survey is configured and enabled, it opens and returns before userInfoUpdated.
   * Otherwise quick-capture mode only clears the input, and normal mode opens the lead detail by
   * row id.
   */
  public void handleSavedLead(long leadId) {
    ArrayList<String> surveys = new ArrayList<String>();  
    String survey_id = LeadsListFragment.getExhibitorLeadSurvey(activity);
    if (survey_id != null && LeadsListFragment.leadSurveyCaptureEnabled(activity)) {
      surveys.add(survey_id);
      
      SurveyFragment surveyFrag = new SurveyFragment();
      Bundle surveyArgs = new Bundle();
      
      surveyArgs.putSerializable("surveys", surveys);
      surveyArgs.putString("type", "lead");
      surveyArgs.putBoolean("fromScanner", scannerCapture);
      surveyArgs.putLong("leadId", leadId);
      surveyFrag.setArguments(surveyArgs);
      controlCallback.openFragment(surveyFrag);
      return;
    }
    SyncEngine.userInfoUpdated(activity);
    if (LeadsListFragment.isQuickCaptureEnabled(activity)) {
      if (leadCallback != null) {
        leadCallback.clearInput();
      }
    } else {
      Bundle detailArgs = new Bundle();
      detailArgs.putLong("id", leadId);
      LeadDetailFragment detailFrag = new LeadDetailFragment();
      detailFrag.setArguments(detailArgs);
      controlCallback.openFragment(detailFrag);
    }
  }

  /**
   * Draws three random first names and three random last names in separate queries and pairs them
   * by index into decoys. Adds the real full name and shuffles the four choices into a list
   * dialog.
   */
  public void phishingCheck(final JSONObject data, final String barcode) {
    String[] names = new String[3];
    String[] lastnames = new String[3];
    final String fullName = data.optString("firstName") + " " + data.optString("lastName");

    Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName FROM registrants ORDER BY random() LIMIT 3", null);
    while (c.moveToNext()) {
      names[c.getPosition()] = c.getString(0);
    }
    
    Cursor c2 = UserDatabase.getDatabase(activity).rawQuery("SELECT lastName FROM registrants ORDER BY random() LIMIT 3", null);
    while (c2.moveToNext()) {
      lastnames[c2.getPosition()] = c2.getString(0);
    }

    ArrayList<String> fullNames = new ArrayList<String>();
    for (int i = 0; i < 3; i++) {
      fullNames.add(names[i] + " " + lastnames[i]);
    }
    
    fullNames.add(fullName);
    
    Collections.shuffle(fullNames);

    final String[] fullNamesArray = fullNames.toArray(new String[4]);
    
    Builder builder = new Builder(activity);
    builder.setTitle(SyncEngine.localizeString(activity, "verifyLeadName","Verify %%Lead%% Name"));
    builder.setItems(fullNamesArray, new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Only a choice whose text equals the real name saves the lead, so a decoy that happens to
        // match also saves; any other choice shows an alert.
        if (fullName.equals(fullNamesArray[which])) {
          saveLead(data, barcode);
        } else {
          dialog.dismiss();
          controlCallback.displayMessage(SyncEngine.localizeString(activity, "fishingAlert", "You have selected the wrong %%lead%%."));
        }
        // Whether the choice was right or wrong, scanning resumes only in quick-capture mode.
        if (LeadsListFragment.isQuickCaptureEnabled(activity) && scannerCallback != null) {
          scannerCallback.continueScanning();
        }
        
      }
    });
    
    builder.show();
  }
  
  /**
   * Lets the capture screen reset its input after a quick-capture save.
   */
  public interface LeadCaptureCallback {
    public void clearInput();
  }

}
