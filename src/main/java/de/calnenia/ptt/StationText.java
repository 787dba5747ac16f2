/*
 * Static helpers for station text. radioQth turns a user-entered place name into a short
 * Latin-only form or rejects it, and explain maps known German listener errors to user-facing text
 * in the chosen language.
 */
package de.calnenia.ptt;

import java.text.Normalizer;

/** Validation and cleanup for station text. */
public final class StationText {
    private StationText() { }

    /**
     * Transliterates a place name to plain Latin letters, digits and a few punctuation
     * marks, and cuts it to 15 characters.
     */
    public static String radioQth(String source, boolean german) {
        // NFC first makes precomposed umlauts match the explicit replacements. These run before
        // NFKD so "Ö" becomes "Oe" rather than a bare "O". NFKD then splits the remaining accents
        // off as marks, which are deleted: "é" becomes "e". Other characters become single spaces.
        String text = Normalizer.normalize(Normalizer.normalize(source, Normalizer.Form.NFC)
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("ß", "ss").replace("ẞ", "SS").replace("ø", "o").replace("Ø", "O")
                .replace("Ł", "L").replace("ł", "l").replace("Æ", "Ae").replace("æ", "ae")
                .replace("Œ", "Oe").replace("œ", "oe"), Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "").replaceAll("[^A-Za-z0-9 ./'-]+", " ")
                .replaceAll(" +", " ").trim();
        // Blank input returns an empty string; an error is raised only when a non-blank name loses
        // every character.
        if (text.isEmpty() && !source.trim().isEmpty()) throw new IllegalArgumentException(
                german ? "QTH: Bitte einen Ortsnamen mit lateinischen Buchstaben eingeben oder das Feld leer lassen."
                       : "QTH: Enter a place name in Latin letters or leave this field empty.");
        // The second trim drops a space left at the 15-character cut.
        return text.substring(0, Math.min(15, text.length())).trim();
    }

    /**
     * Null passes through as null, and unrecognised messages are returned unchanged.
     */
    public static String explain(String listenerError, boolean german) {
        if (listenerError == null) return null;
        if (listenerError.contains("Ungültiger Textwert")) return german
                ? "Rufzeichen und QTH prüfen. Den Ort ohne Sonderzeichen versuchen." : "Check your callsign and QTH. Try a place name without special characters.";
        // The German prefix is translated only for English; German output keeps it as is.
        if (!german && listenerError.startsWith("Ungültiger Wert:"))
            return listenerError.replace("Ungültiger Wert:", "Invalid value:");
        return listenerError;
    }
}
