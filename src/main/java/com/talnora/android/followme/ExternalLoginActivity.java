package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the external online-profile sign-in (the "externalOnlineProfile" feature): the
 * outside sign-in service cannot be reached from this build. The screen says so and closes; no
 * account is linked and nothing is unlocked by it.
 */
public class ExternalLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(SyncEngine.localizeString(this, "externalLoginUnavailable", "External sign-in is not available."));
        layout.addView(message);

        Button close = new Button(this);
        close.setText(SyncEngine.localizeString(this, "Close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
