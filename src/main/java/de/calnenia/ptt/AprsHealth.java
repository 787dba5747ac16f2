/*
 * Records APRS-IS reporting progress in two process-wide volatile fields and turns it into
 * bilingual status text. The transition methods overwrite the shared state, and status() reads it
 * together with the last write time. Network errors never replace the invalid or rejected states,
 * so credential problems stay visible. The other helpers validate and format positions and check
 * the server's login reply without touching shared state.
 */
package de.calnenia.ptt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Pure APRS-IS status interpretation, independent of Android UI and socket classes. */
public final class AprsHealth {
    /**
     * Status code read by status(): 1 waiting, 2 connecting, 3 invalid, 4 rejected, 5 network
     * error, 6 sent; 0 and anything else show the first-attempt text.
     */
    private static volatile int state;
    private static volatile long lastWrite;

    public static void waiting() { state = 1; }
    public static void connecting() { state = 2; }
    public static void invalid() { state = 3; }
    public static void rejected() { state = 4; }
    /**
     * A later network failure keeps an earlier invalid or rejected verdict rather than hiding it
     * behind the generic network text.
     */
    public static void error() { if (state != 3 && state != 4) state = 5; }
    public static void sent() { lastWrite = System.currentTimeMillis(); state = 6; }
    public static void reset() { state = 0; lastWrite = 0; }
    /**
     * NaN fails both comparisons, so it is never valid.
     */
    public static boolean valid(double latitude, double longitude) {
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /**
     * Formats degrees as APRS's uncompressed position: degrees, minutes and
     * hundredths of a minute, followed by the hemisphere letter.
     */
    public static String coordinate(double value, boolean latitude) {
        double limit = latitude ? 90 : 180;
        // The negated test also rejects NaN, which a plain "greater than" check would let through.
        if (!(Math.abs(value) <= limit)) throw new IllegalArgumentException("Invalid coordinate");
        // Example: 48.1234 times 6000 gives 288740.4, rounded to 288740. Degrees are 288740/6000 =
        // 48, minutes are 2887 % 60 = 7, and hundredths are 40, so the result is "4807.40N".
        long centesimalMinutes = Math.round(Math.abs(value) * 6000);
        return String.format(Locale.US, latitude ? "%02d%02d.%02d%c" : "%03d%02d.%02d%c",
                centesimalMinutes / 6000,
                centesimalMinutes / 100 % 60,
                centesimalMinutes % 100,
                latitude ? (value < 0 ? 'S' : 'N') : (value < 0 ? 'W' : 'E'));
    }

    /** Accepts the exact "# logresp <callsign> verified, ..." phrase and nothing ambiguous. */
    public static boolean verified(CharSequence serverMessage, String callsign) {
        // Commas count as separators, so "# logresp CALL verified, server X" gives "verified" as
        // the fourth word. "unverified" and a different callsign fail.
        String[] words = serverMessage.toString().trim().split("[\\s,]+");
        return words.length >= 4 && "#".equals(words[0]) && "logresp".equalsIgnoreCase(words[1])
                && callsign.equalsIgnoreCase(words[2]) && "verified".equalsIgnoreCase(words[3]);
    }

    /**
     * Switched off wins first, then missing precise-location permission, then no position source;
     * only after these checks does the stored state pick the message.
     */
    public static String status(boolean german, boolean on, boolean gps, boolean manual, boolean preciseLocation) {
        String detail;
        if (!on) detail = german ? "Aus" : "Off";
        else if (gps && !preciseLocation) detail = german ? "Genaue Standortfreigabe erforderlich (Taste 5)." : "Allow precise location (key 5).";
        else if (!gps && !manual) detail = german ? "GPS oder manuelle Position unter 5 aktivieren." : "Enable GPS or a manual position under key 5.";
        else switch (state) {
            case 1: detail = german ? "Warte auf GPS (unter 60 s, max. 200 m)." : "Waiting for a fix (under 60 s, within 200 m)."; break;
            case 2: detail = german ? "Verbinde mit APRS-IS …" : "Connecting to APRS-IS…"; break;
            case 3: detail = german ? "Rufzeichen, SSID, Passcode oder Position prüfen." : "Check callsign, SSID, passcode and position."; break;
            case 4: detail = german ? "APRS-IS nicht verifiziert. Rufzeichen und Passcode prüfen." : "APRS-IS unverified. Check callsign and passcode."; break;
            case 5: detail = german ? "Netzwerkfehler. Internet und Port 14580 prüfen." : "Network error. Check internet access and port 14580."; break;
            case 6: detail = german ? "APRS-IS verifiziert. Paket gesendet." : "APRS-IS verified. Packet written."; break;
            default: detail = german ? "Warte auf ersten Sendeversuch." : "Waiting for first attempt."; break;
        }
        // A single read keeps the nonzero check and the formatted time on the same value.
        long lastWrite = AprsHealth.lastWrite;                // read the volatile once
        return "\n\nAPRS: " + detail +
                (on && lastWrite != 0
                        ? (german ? "\nLetzte Ausgabe: " : "\nLast write: ")
                            + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(lastWrite))
                        : "");
    }
}
