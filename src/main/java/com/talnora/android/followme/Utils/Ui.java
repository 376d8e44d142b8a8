/*
 * Dialog, keyboard and broadcast helpers for screens. Menus are built as AlertDialog item lists,
 * and showShellProgressDialog and dismissProgressDialog share one static ProgressDialog.
 * invalidateList notifies in-process receivers through a local broadcast.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;

public class Ui {

  /**
   * Holds the most recently shown progress dialog; showShellProgressDialog replaces it without
   * dismissing any earlier dialog, and dismissProgressDialog clears it.
   */
  public static ProgressDialog pd;

  public static void showMenu(Context context, String title,
      ArrayList<String> options, DialogInterface.OnClickListener onClickListener) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

    dialog.setTitle(title);
    String[] values = new String[options.size()];
    options.toArray(values);
    dialog.setItems(values, onClickListener);

    dialog.show();
  }

  /**
   * onClickListeners must line up with options by index. With addCancelButton, the localized
   * "Cancel" is appended to the caller's own list, so it becomes the last item and tapping it just
   * dismisses; passing the same list again adds a second Cancel.
   */
  public static void showMenu(Context context, String title,
      final ArrayList<String> options, final ArrayList<DialogInterface.OnClickListener> onClickListeners, final boolean addCancelButton) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

    dialog.setTitle(title);
    if(addCancelButton) {
      options.add(SyncEngine.localizeString(context, "Cancel"));
    }
    String[] values = new String[options.size()];
    options.toArray(values);
    dialog.setItems(values, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        if (addCancelButton && i == options.size() - 1) {
          dialogInterface.dismiss();
        } else {
          onClickListeners.get(i).onClick(dialogInterface, i);
        }
      }
    });

    dialog.show();


  }

  public static void showHandoutMenu(Context context, ArrayList<String> options, ArrayList<DialogInterface.OnClickListener> onClickListeners) {
    showMenu(context, SyncEngine.localizeString(context, "What would you like to do with this handout?"), options, onClickListeners, true);
  }

  /**
   * Does nothing unless a dialog is showing, and pd is cleared only after dismiss succeeds.
   */
  public static void dismissProgressDialog() {
    if (pd != null && pd.isShowing()) {
      try {
        pd.dismiss();
        pd = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The dialog is cancelable, so the back key invokes cancelListener when one is given.
   */
  public static void showShellProgressDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
    pd = new ProgressDialog(context);
    pd.setTitle(ShellUtils.localizeString(context, "Please Wait..."));
    pd.setCancelable(true);
    pd.setIndeterminate(true);

    if (cancelListener != null) {
      pd.setOnCancelListener(cancelListener);
    }
    pd.show();
  }

  /**
   * Sends the action "invalidateList" with the list name in the extra "list"; only receivers
   * registered with LocalBroadcastManager in this process get it.
   */
  public static void invalidateList(Context context, String listName) {
    Intent intent = new Intent("invalidateList");
    intent.putExtra("list", listName);

    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
    broadcastManager.sendBroadcast(intent);
  }

  public static void hideKeyboard(Activity activity) {
    InputMethodManager inputManager = (InputMethodManager) activity
        .getSystemService(Context.INPUT_METHOD_SERVICE);

    View view = activity.getCurrentFocus();

    // When no view has focus, a new unattached View is used instead so the call still has a view
    // to ask for a window token.
    if (view == null) {
      view = new View(activity);
    }

    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void showKeyboard(Activity activity) {
    InputMethodManager inputManager = (InputMethodManager) activity
            .getSystemService(Context.INPUT_METHOD_SERVICE);

    View view = activity.getCurrentFocus();

    if (view == null) {
      view = new View(activity);
    }

    inputManager.showSoftInput(view, 0);
  }
}
