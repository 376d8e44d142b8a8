/*
 * Speaks text aloud only when, at construction on API 14 or later, accessibility with touch
 * exploration is on. The constructor makes that choice and creates the engine, onInit sets the
 * default locale once the engine is ready, speakText queues localized text, and stop halts and
 * shuts the engine down.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityManager;

import com.talnora.android.followme.Utils.Device;

import java.util.Locale;

public class FMTextToSpeech implements TextToSpeech.OnInitListener {

    Context ctx;
    TextToSpeech textToSpeech;
    boolean ttsEnabled;

    public FMTextToSpeech(Context ctx) {
        this.ctx = ctx;
        AccessibilityManager am = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        ttsEnabled = Device.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && am != null && am.isEnabled() && am.isTouchExplorationEnabled();
        if (ttsEnabled) {
            textToSpeech = new TextToSpeech(ctx, this);
        }
    }

    @Override
    public void onInit(int status) {
        // If initialization fails, the language stays unset.
        if (status != TextToSpeech.ERROR) {
            textToSpeech.setLanguage(Locale.getDefault());
        }
    }

    public void stop() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    public void speakText(String text) {
        if (ttsEnabled && textToSpeech != null) {
            // QUEUE_ADD plays each text after any still speaking, rather than cutting it off.
            textToSpeech.speak(SyncEngine.localizeString(ctx, text), TextToSpeech.QUEUE_ADD, null);
        }
    }

}
