/*
 * Opened with beacon-related extras, this activity forwards to another screen or shows a message.
 * With both "url" and "id" it builds an ibeaconalert URI on the app's scheme and hands it to
 * ScreenRendererActivity; with "surveys" it opens the hunt surveys if the named region is current,
 * and otherwise shows a non-cancelable dialog whose OK button closes the activity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class IBeaconLauncher extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("url") && b.containsKey("id")) {
                Intent intent = new Intent(this, ScreenRendererActivity.class);
                // SINGLE_TOP lets an existing ScreenRendererActivity at the top of the stack
                // receive this URI instead of starting a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The "url" extra is used twice, as both the type and ibeaconalerturl query
                // values.
                intent.putExtra("beaconurl", SyncEngine.urlscheme(this)+"://ibeaconalert?ibeaconalertid="+b.getString("id") + "&type=" + b.getString("url") + "&ibeaconalerturl=" + b.getString("url"));
                startActivity(intent);
                finish();
            }
            else if (b.containsKey("surveys")){
            	boolean inRegion = FMApplication.isInRegion(b.getString("region"));
            	if (inRegion){
            		SurveyFragment.openHuntSurveys(this, b.getStringArrayList("surveys"), b.getStringArrayList("hunts"),b.getString("goal"), b.getString("goalCode"));
            		this.finish();
            	}
            	else{
            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            		builder.setTitle(b.getString("goalName"));
            		builder.setMessage(SyncEngine.localizeString(this, "treasureHuntBeaconNoLongerVisible", "Please go back to " + b.getString("goalName") + " to complete the goal."));
            		builder.setCancelable(false);
            		builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							IBeaconLauncher.this.finish();
							
						}
					});
            		builder.show();
            	}
			}
        }
    }
}
