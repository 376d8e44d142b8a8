/*
 * Declares one lookup that maps a key plus default text to a translated string.
 */
package com.talnora.android.followme;

public interface TranslationInterface {
    String getTranslation(String key, String defaultText);
}
