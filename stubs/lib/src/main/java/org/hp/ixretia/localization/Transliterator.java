/*
 * Stand-in for the maker's localization library (org.hp.ixretia.localization): turns a display
 * name into an ASCII name that can be used in URIs.
 */
package org.hp.ixretia.localization;

import java.text.Normalizer;

/**
 * Transliteration of texts to URI-safe ASCII.
 */
public final class Transliterator {

    private Transliterator() {
    }

    /**
     * Transliterates a text: accents are dropped and every character other than an ASCII letter,
     * digit, '.', '-' or '_' becomes '_'.
     *
     * @param text the text (may be null)
     * @return the ASCII text; null for null
     */
    public static String transliterate(String text) {
        if (text == null) {
            return null;
        }
        String ascii = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return ascii.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
