/*
 * Base screen for saving or sharing a result. It reads the subject, message, social flag and age
 * settings from the starting intent, wires the save, share and left buttons, and leaves the actual
 * work to subclasses through startSave, startShare and cleanup. The result intent records whether
 * save or share has been pressed and is rewritten before each action, so the caller receives
 * RESULT_OK with those flags. Subclasses drive the wait, progress and saved indicators through the
 * protected show helpers.
 */
package com.talnelix;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "deprecation"})
public abstract class ShareActivity extends FragmentActivity implements View.OnClickListener {

    // Keys of the extras read from the starting intent in onCreate.
    public final static String EXTRA_SUBJECT = "subject";
    public final static String EXTRA_MESSAGE = "message";
    public final static String EXTRA_SOCIALENABLED = "socialenabled";
    public final static String EXTRA_GLOBAL13REQUIRED = "global13required";
    public final static String EXTRA_MINAGEFORCOUNTRY = "minageforcountry";

    // Keys of the boolean extras in the result intent that updateReturn builds.
    public final static String EXTRA_DIDSAVE = "didsave";
    public final static String EXTRA_DIDSHARE = "didshare";

    private int mShareChildViewId;
    private int mSaveButtonId;
    private int mShareButtonId;
    private int mLeftButtonId;
    private int mSavedId;
    private int mPleaseWaitId;
    private int mProgressCircleId;
    private int mProgressBarHolderId;
    private int mProgressBarId;

    protected String mSubject = "";
    protected String mMessage = "";
    protected boolean mSocialEnabled = true;
    // These defaults hold only when there is no intent; with an intent, a missing global13 extra
    // gives false, not true.
    protected boolean mGlobal13Required = true;

    // Minimum age for each country key; after onCreate it is never null and falls back to an empty
    // map.
    protected HashMap<String, Integer> mMinAgeForCountry = new HashMap<>();

    protected RelativeLayout mShareChildView = null;
    private Button mSaveButton = null;
    private Button mShareButton = null;
    private View mSaved = null;
    private View mPleaseWait = null;
    private View mProgressCircle = null;
    private View mProgressBarHolder = null;

    protected ProgressBar mProgressBar = null;

    private ImageButton mLeftButton = null;

    // Set by button presses and copied into the result by updateReturn.
    private boolean didSave = false;
    private boolean didShare = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The result is set before anything else, so an immediate back press still reports
        // RESULT_OK with both flags false.
        updateReturn();

        String packageName = getPackageName();
        Resources resources = getResources();
        setContentView(resources.getIdentifier("ersnapshot", "layout", packageName));

        mShareChildViewId = resources.getIdentifier("erShareChildView", "id", packageName);
        mSaveButtonId = resources.getIdentifier("erSaveButton", "id", packageName);
        mShareButtonId = resources.getIdentifier("erShareButton", "id", packageName);
        mSavedId = resources.getIdentifier("erSaved", "id", packageName);
        mPleaseWaitId = resources.getIdentifier("erSharePleaseWait", "id", packageName);
        mProgressCircleId = resources.getIdentifier("erShareProgressCircle", "id", packageName);
        mProgressBarHolderId = resources.getIdentifier("erShareProgressBarHolder", "id", packageName);
        mProgressBarId = resources.getIdentifier("erShareProgressBar", "id", packageName);
        mLeftButtonId = resources.getIdentifier("erLeftButton", "id", packageName);

        mShareChildView = (RelativeLayout) findViewById(mShareChildViewId);
        mSaveButton = (Button) findViewById(mSaveButtonId);
        mShareButton = (Button) findViewById(mShareButtonId);
        mSaved = findViewById(mSavedId);
        mPleaseWait = findViewById(mPleaseWaitId);
        mProgressCircle = findViewById(mProgressCircleId);
        mProgressBarHolder = findViewById(mProgressBarHolderId);
        mProgressBar = (ProgressBar) findViewById(mProgressBarId);
        mLeftButton = (ImageButton) findViewById(mLeftButtonId);

        mSaveButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);

        Intent intent = getIntent();
        if(intent != null) {
            // getStringExtra returns null for a missing extra, which replaces the empty-string
            // defaults.
            mSubject = intent.getStringExtra(EXTRA_SUBJECT);
            mMessage = intent.getStringExtra(EXTRA_MESSAGE);
            mSocialEnabled = intent.getBooleanExtra(EXTRA_SOCIALENABLED, true);
            mGlobal13Required = intent.getBooleanExtra(EXTRA_GLOBAL13REQUIRED, false);
            try {
                // Unchecked cast: only a value that is not a HashMap throws here, and key and
                // value types are not checked. A missing or wrongly typed extra ends up as an
                // empty map.
                mMinAgeForCountry = (HashMap<String, Integer>) intent.getSerializableExtra(EXTRA_MINAGEFORCOUNTRY);
            } catch(ClassCastException e) {
                mMinAgeForCountry = null;
            }

            if(mMinAgeForCountry == null)
                mMinAgeForCountry = new HashMap<>();
        }

        if(!mSocialEnabled) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            mShareButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override public void onClick(View v) {
        // Views are matched against the ids resolved by name in onCreate. The flag is set and the
        // result rewritten before the subclass call, so the press is reported even if that call
        // closes the screen.
        if(v.getId() == mSaveButtonId) {
            didSave = true;
            updateReturn();
            startSave();
        }
        else if(v.getId() == mShareButtonId) {
            didShare = true;
            updateReturn();
            startShare();
        }
        else if(v.getId() == mLeftButtonId) {
            // The left button acts like back: subclass cleanup first, then the activity closes.
            cleanup();

            finish();
        }
    }

    private void updateReturn() {
        Intent intent = new Intent();

        intent.putExtra(EXTRA_DIDSAVE, didSave);
        intent.putExtra(EXTRA_DIDSHARE, didShare);

        setResult(RESULT_OK, intent);
    }

    // Shorthand that shows the circle rather than the bar.
    protected void showPleaseWait(boolean show) {
        showPleaseWait(show, true);
    }

    // After each call exactly one of the circle and the bar holder is visible, chosen by
    // showIndeterminant, while show toggles the wait view itself.
    protected void showPleaseWait(boolean show, boolean showIndeterminant) {
        mPleaseWait.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressCircle.setVisibility(showIndeterminant ? View.VISIBLE : View.GONE);
        mProgressBarHolder.setVisibility(showIndeterminant ? View.GONE : View.VISIBLE);
    }

    protected void showSaved(boolean show) {
        // The saved view takes the save button's place, and hiding it brings the button back.
        mSaved.setVisibility(show ? View.VISIBLE : View.GONE);
        mSaveButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // Called after didSave is recorded and the result updated; the subclass does the saving and
    // can use the show helpers for feedback.
    public abstract void startSave();

    public abstract void startShare();

    // Called before the screen closes through the left button or back, so the subclass can release
    // what it holds.
    public abstract void cleanup();

    @Override public void onBackPressed() {
        // cleanup runs before super, which finishes the activity.
        cleanup();

        super.onBackPressed();
    }
}
