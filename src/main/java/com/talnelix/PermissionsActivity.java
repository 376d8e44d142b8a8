/*
 * Requests one runtime permission named in its launching intent and returns whether it was
 * granted. The result is set to not granted as soon as the activity is created, so leaving through
 * cancel or back reports false, and only a granted request replaces it with true. Optional extras
 * supply the title and description text, and the layout and views are found by resource name. On
 * denial the denied view is shown, and the retry button makes the request again.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

public class PermissionsActivity extends Activity
                                 implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    /**
     * Intent extra keys: title, description and permission are read on launch; the granted flag is
     * written into the result.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_PERMISSION = "permission";
    public static final String EXTRA_PERMISSION_GRANTED = "permissiongranted";

    private String mPermission = null;
    private View mTrying = null;
    private View mDenied = null;
    private Button mCancel = null;
    private Button mRetry = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default false result is in place before any early finish.
        Intent result = new Intent();
        result.putExtra(EXTRA_PERMISSION_GRANTED, false);
        setResult(Activity.RESULT_OK,result);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String packageName = getPackageName();
        Resources resources = getResources();

        // getIdentifier resolves names in the app's own package at runtime, returning 0 when a
        // name is not found.
        setContentView(resources.getIdentifier("erpermissionsactivity", "layout", packageName));

        mTrying = findViewById(resources.getIdentifier("erPermissionTrying", "id", packageName));
        mDenied = findViewById(resources.getIdentifier("erPermissionDenied", "id", packageName));
        mCancel = (Button)findViewById(resources.getIdentifier("erPermissionCancelButton", "id", packageName));
        mCancel.setOnClickListener(this);
        mRetry = (Button)findViewById(resources.getIdentifier("erPermissionRetryButton", "id", packageName));
        mRetry.setOnClickListener(this);

        TextView titleText = (TextView)findViewById(resources.getIdentifier("erCameraAccessDeniedText", "id", packageName));
        TextView descText = (TextView)findViewById(resources.getIdentifier("erPermissionsDetail", "id", packageName));

        Intent myIntent = getIntent();
        if(myIntent == null) {
            finish();
        }
        String str = myIntent.getStringExtra(EXTRA_TITLE);
        if(str != null) {
            titleText.setText(str);
        }
        str = myIntent.getStringExtra(EXTRA_DESCRIPTION);
        if(str != null) {
            descText.setText(str);
        }
        mPermission = myIntent.getStringExtra(EXTRA_PERMISSION);
        if(mPermission == null) {
            finish();
        }

        performRequest();
    }

    private void performRequest() {
         // Show the 'trying again' text
        mTrying.setVisibility(View.VISIBLE);
        mDenied.setVisibility(View.INVISIBLE);

        // Request code 0 is not checked in the callback.
        ActivityCompat.requestPermissions(this,new String[] { mPermission },0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as not granted.
        if(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The result is good
            Intent result = new Intent();
            result.putExtra(EXTRA_PERMISSION_GRANTED, true);
            setResult(Activity.RESULT_OK,result);
            finish();
        }
        mTrying.setVisibility(View.GONE);
        mDenied.setVisibility(View.VISIBLE);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the two stored buttons.
        if(v == mCancel) {
            finish();
            return;
        }
        if(v == mRetry) {
            performRequest();
            return;
        }
    }
}
