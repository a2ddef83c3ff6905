package com.dorsadex.spotifyplus.beautifullyrics.translation;

import android.icu.text.Transliterator;

/** A lyric line in Latin letters, through ICU's Any-Latin transliteration (Android's own ICU). */
public final class LyricsRomanizer {
    private static volatile Transliterator sAnyLatin;

    private LyricsRomanizer() {}

    /** Text with letters of other scripts transliterated; text without any is returned as it was. */
    public static String romanize(String text) {
        if (text == null || !hasNonLatinLetter(text)) return text;
        Transliterator t = sAnyLatin;
        if (t == null) sAnyLatin = t = Transliterator.getInstance("Any-Latin");
        return t.transliterate(text);
    }

    private static boolean hasNonLatinLetter(String text) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.isLetter(cp) && Character.UnicodeScript.of(cp) != Character.UnicodeScript.LATIN) return true;
            i += Character.charCount(cp);
        }
        return false;
    }
}
