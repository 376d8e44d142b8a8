/*
 * Base activity that times its foreground spells through ShellStats and owns a text-to-speech
 * helper for subclasses. Subclasses must set the timed action and ids before onResume, because
 * onResume starts timing with whatever values are set then and onPause stops it with the same
 * values. The speech helper is created in onCreate, stopped in onStop and rebuilt in onRestart.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TimedShellActivity extends AppCompatActivity {

    private String timedAction;
    private String timedId;
    private String timedSubId;
    private String secondaryId;

    private FMTextToSpeech textToSpeech;

    protected void setTimedAction(String action) { timedAction = action; }
    protected void setTimedId(String id) { timedId = id; }
    protected void setTimedSubId(String subId) { timedSubId = subId; }
    protected void setSecondaryId(String id) { secondaryId = id; }
    /**
     * Falls back to the timed id when no secondary id was set, so callers get a non-null id
     * whenever either was set.
     */
    public String getSecondaryId() { return secondaryId != null ? secondaryId : timedId; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textToSpeech = new FMTextToSpeech(this);
    }


    @Override
    protected void onResume() {
        ShellStats.timeAction(this, timedAction, timedId, timedSubId);
        super.onResume();
    }

    @Override
    protected void onPause() {
        ShellStats.stopTimingAction(this, timedAction, timedId, timedSubId);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop shut the speech engine down, so the returning activity needs a new one.
        textToSpeech = new FMTextToSpeech(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        textToSpeech.stop();
    }

    /**
     * Speech goes through the current helper, which onRestart may have replaced.
     */
    protected void speakText(String text) {
        if(textToSpeech != null)
            textToSpeech.speakText(text);
    }
}
