/*
 * Opens a mail composer with a subject and an HTML message, either as a single text share or with
 * file attachments. Both methods first ask FMApplication whether a view intent is available, and
 * show a localized dialog when it is not. Otherwise they use the show name for a null subject,
 * build a send intent, call disableSplashScreen on the two known pane activities, and start the
 * intent. A toast is shown if starting fails.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.widget.Toast;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedDualPaneActivity;
import com.mivarix.paneslayout.PanesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Email {


    public static void startEmailIntent(Activity ctx, String subject, String message) {
        if (FMApplication.isIntentAvailable(ctx, Intent.ACTION_VIEW)) {
            try {
                if (subject == null) {
                    subject = SyncEngine.getShowName(ctx);
                }

                // setType clears the mailto data set here, so the intent is resolved by its
                // text/html type.
                Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                i.setType("text/html");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                StringBuilder sb = new StringBuilder(message);
                // The Spanned itself is put as the extra, so its formatting spans travel with the
                // text.
                Spanned fromHtml = android.text.Html.fromHtml(sb.toString());
                i.putExtra(android.content.Intent.EXTRA_TEXT, fromHtml);

                // Only these two activity types have disableSplashScreen called before the mail
                // app is started.
                if (ctx instanceof PanesActivity) {
                    PanesActivity activity = (PanesActivity) ctx;
                    activity.disableSplashScreen();
                }
                else if (ctx instanceof TimedDualPaneActivity) {
                    TimedDualPaneActivity activity = (TimedDualPaneActivity) ctx;
                    activity.disableSplashScreen();
                }

                // If no app accepts the intent, startActivity throws and the catch below shows the
                // toast.
                ctx.startActivity(i);
            } catch (Exception e) {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "NoEmailApp", "No email application found on this device"), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            // Reached when the availability check fails; the dialog's OK button only dismisses it.
            AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
            ad.setTitle(SyncEngine.localizeString(ctx, "Email Account Needed"));
            ad.setMessage(SyncEngine.localizeString(ctx, "You need an email account configured on your device to email your notes."));
            ad.setPositiveButton(SyncEngine.localizeString(ctx, "OK"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
            ad.setCancelable(true);
            ad.show();
        }
    }

    /**
     * Passes a null subject, so the show name is used.
     */
    public static void startEmailIntent(Activity ctx, String message) {
        startEmailIntent(ctx, null, message);
    }

    public static void startEmailIntentWithAttachments(Activity ctx, String subject, String message, List<File> attachments) {
        if (FMApplication.isIntentAvailable(ctx, Intent.ACTION_VIEW)) {
            try {
                if (subject == null) {
                    subject = SyncEngine.getShowName(ctx);
                }

                // ACTION_SEND_MULTIPLE carries the files as a list in EXTRA_STREAM.
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
                i.setType("text/html");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                StringBuilder sb = new StringBuilder(message);
                Spanned fromHtml = android.text.Html.fromHtml(sb.toString());
                // Unlike startEmailIntent, this method reduces the HTML to plain text.
                i.putExtra(android.content.Intent.EXTRA_TEXT, fromHtml.toString());

                // A null list sends no attachments, and null entries are skipped; each file is
                // turned into a Uri by Links.createFileUri.
                if (attachments != null) {
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    for(File file: attachments) {
                        if (file == null) continue;
                        uriList.add(Links.createFileUri(ctx, file));
                    }
                    i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                }

                if (ctx instanceof PanesActivity) {
                    PanesActivity activity = (PanesActivity) ctx;
                    activity.disableSplashScreen();
                }
                else if (ctx instanceof TimedDualPaneActivity) {
                    TimedDualPaneActivity activity = (TimedDualPaneActivity) ctx;
                    activity.disableSplashScreen();
                }

                ctx.startActivity(i);
            } catch (Exception e) {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "NoEmailApp", "No email application found on this device"), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
            ad.setTitle(SyncEngine.localizeString(ctx, "Email Account Needed"));
            ad.setMessage(SyncEngine.localizeString(ctx, "You need an email account configured on your device to email your notes."));
            ad.setPositiveButton(SyncEngine.localizeString(ctx, "OK"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
            ad.setCancelable(true);
            ad.show();
        }
    }

}
