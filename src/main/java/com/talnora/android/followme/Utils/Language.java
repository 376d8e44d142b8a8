package com.talnora.android.followme.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Word helpers for titles and captions.
 */
public class Language {

    /** Common English words that say nothing about a title's subject. */
    private static final Set<String> STOP_WORDS = new HashSet<String>(Arrays.asList(
            "a", "an", "and", "are", "as", "at", "be", "by", "for", "from", "in", "into", "is",
            "it", "its", "of", "on", "or", "our", "the", "to", "with", "your", "you", "we"));

    /**
     * The distinct lower-case words of a title: runs of letters and digits, stop words left out.
     * A null title has no words.
     */
    public static Set<String> words(String text) {
        Set<String> words = new HashSet<String>();
        if (text == null) {
            return words;
        }
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 0 && !STOP_WORDS.contains(word)) {
                words.add(word);
            }
        }
        return words;
    }

    /** Upper-cases the first letter of each space-separated word; other letters stay. */
    public static String capitalize(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }
}
