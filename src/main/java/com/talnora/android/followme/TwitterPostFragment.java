/*
 * Compose screen for a tweet. The field is prefilled with the show's hash tag and kept to at most
 * 140 characters, with a live count of characters left. Post sends the text through
 * TwitterListFragment.postUpdate and then pops this fragment whether or not the post succeeded;
 * Cancel pops it without posting.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.test_show.R;

import org.json.JSONObject;

import java.io.IOException;

public class TwitterPostFragment extends TimedFragment {
    public static final String TAG = "TwitterPostFragment";
    protected EditText postField;
    /**
     * Shared by the truncation check and the remaining-characters label; starts at 140.
     */
    private int maxChars = 140;
    protected TextView charUpateField;

    public TwitterPostFragment() {
        this.fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        disableCustomBackground();
        return onCreateView(inflater, container, savedInstanceState, R.layout.twitter_post_activity);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Twitter");
        setUseActiveFragmentMenuOnly(true);
        init();
    }

    private void init() {
        setActionBarTitle(SyncEngine.localizeString(activity, "Twitter Post"));
        this.postField = ((EditText) this.findViewById(R.id.postField));
        this.charUpateField = ((TextView) this.findViewById(R.id.charCountView));
        JSONObject record = SyncEngine.getShowRecord(activity);
        // Falls back to an empty string, so the field starts blank when the show has no hash tag.
        String hashTag = (record.optString("twitter_hash_tag", ""));
        postField.setText(hashTag);
        // Moves the cursor past the prefilled hash tag so typing continues after it.
        this.postField.setSelection(this.postField.getText().toString().length());
        this.charUpateField.setText(Integer.toString(this.maxChars - this.postField.getText().toString().length()) + " " + SyncEngine.localizeString(activity, "characters left"));
        this.postField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Pasting 150 characters keeps the first 140 and the label shows 0. The setText
                // call fires this watcher again, which then finds 140 characters and only
                // refreshes the label.
                if (postField.getText().toString().length() > maxChars) {
                    postField.setText(postField.getText().toString().substring(0, maxChars));
                }
                charUpateField.setText(Integer.toString(maxChars - postField.getText().toString().length()) + " " + SyncEngine.localizeString(activity, "characters left"));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        Button postButton = ((Button) this.findViewById(R.id.button1));
        postButton.setText(SyncEngine.localizeString(activity, activity.getString(R.string.post)));
        postButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View currentview) {
                try {
                    // Only an IOException is caught here and shown as a generic error toast.
                    // popLastFragment runs after either outcome.
                    TwitterListFragment.postUpdate(activity, postField.getText().toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "An Error has occurred"), Toast.LENGTH_SHORT).show();
                }
                popLastFragment();
            }
        });
        Button cancelButton = ((Button) this.findViewById(R.id.button2));
        cancelButton.setText(SyncEngine.localizeString(activity, activity.getString(R.string.cancel)));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View currentview) {
                popLastFragment();
            }
        });

    }
}
