/*
 * Supplies every user-visible text of the app in German or English from one static flag, and adds
 * a control to a dialog that switches between the two. init loads the flag from a private
 * preferences file. Each text method then picks its German or English literal from whatever the
 * flag holds when it is called. addSwitch attaches one listener to two dialog buttons: one opens a
 * release web page, the other writes the inverted flag back to the same preferences, flips the
 * field and recreates the Activity so its views are rebuilt in the other language. Call init
 * before any text is built; until then the flag keeps its default of false and every method
 * returns English.
 */
package de.calnenia.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Final, and the constructor is private, so instances come only from addSwitch. An instance
 * carries nothing but the Activity its button clicks act on; all language state is static and
 * shared by the whole process.
 */
public final class Language implements DialogInterface.OnClickListener {
   /**
    * The one switch for the whole process: true selects German, false English. It is volatile, so
    * a value written on the UI thread by init or onClick is seen by any other thread that builds
    * text afterwards. Only init and onClick write it. Its starting value of false matches the
    * default that init passes to getBoolean.
    */
   public static volatile boolean german;
   /**
    * The Activity that onClick uses to start the release page, show the fallback toast, reach the
    * preferences and recreate itself. It is held for as long as the dialog keeps this listener.
    */
   private final Activity activity;
   private Language(final Activity activity) { this.activity=activity; }
   /**
    * Reads the stored choice under key "de" from the file that prefs returns; a missing key yields
    * false, so a first run shows English. Any Context will do because the preferences are found by
    * file name. If a text method runs before this call, that text comes out in English even when
    * German was saved.
    */
   public static void init(final Context c) { german=prefs(c).getBoolean("de",false); }
   /**
    * Adds the two language buttons to a builder that the caller still creates and shows. One
    * listener instance serves both buttons, and onClick tells them apart by the button constant it
    * receives. A positive button set by the caller keeps its own listener.
    */
   public static void addSwitch(final Activity a, final AlertDialog.Builder b) {
      final Language l=new Language(a);
      // The negative slot carries the update link, and its label is the same in both languages.
      b.setNegativeButton("Updates",l);
      // Labels the neutral button with the language a click will switch to: with german true it
      // reads "English", with false "Deutsch". The label is fixed when the builder is set up, and
      // a click dismisses the dialog and recreates the Activity, so it is never shown out of step.
      b.setNeutralButton(german?"English":"Deutsch",l);
   }
   /**
    * Makes web addresses in the view's text tappable. The auto-link mask finds them when text is
    * set, and LinkMovementMethod passes taps on the resulting link spans on to a view intent.
    * Because TextView applies the mask during setText, the text should be set after this call.
    * Only web URLs are matched; phone numbers and mail addresses stay plain text.
    */
   public static void link(final TextView v) { v.setAutoLinkMask(Linkify.WEB_URLS); v.setLinksClickable(true); v.setMovementMethod(LinkMovementMethod.getInstance()); }
   /**
    * Private-mode file used by both init and onClick. Both must go through this one method so that
    * the value written on a switch is the one read at the next start. Changing the file name or
    * the key would make every user start in English again.
    */
   private static SharedPreferences prefs(final Context c) { return c.getSharedPreferences("m17_language",Context.MODE_PRIVATE); }
   /**
    * Every text method from here on reads german on each call and returns one of two constant
    * literals. Example: with german true this returns the German phrase, and after a switch the
    * next call returns the English one. A String a caller already holds is not changed by a
    * switch.
    */
   public static String phoneSpeakerSelectError() { return german ? "Handylautsprecher nicht auswählbar": "Cannot select phone speaker"; }
   /**
    * Many literals in this class contain non-ASCII characters: umlauts, the spaced middle dot " ·
    * ", en dashes, ellipses and arrows. The source must be compiled with a Unicode encoding such
    * as UTF-8, or these texts arrive garbled.
    */
   public static String phoneSpeakerUnavailable() { return german ? "Handylautsprecher nicht verfügbar": "Phone speaker unavailable"; }
   /**
    * Starts with a space and a middle dot and ends with a space, so it fits between a status and a
    * waiting time. Appending "Offline", this suffix and "5" gives "Offline · retry in 5" in
    * English.
    */
   public static String retryInSuffix() { return german ? " · neuer Versuch in ": " · retry in "; }
   public static String targetTalkgroupLabel() { return german ? "Ziel-Talkgroup": "Target talkgroup"; }
   public static String reflectorHostLabel() { return german ? "Reflektorhost": "Reflector host"; }
   public static String reflectorUdpPortLabel() { return german ? "UDP-Port des Reflektors": "Reflector UDP port"; }
   public static String brewServerLabel() { return german ? "Brew-Server": "Brew server"; }
   public static String tlsPortLabel() { return german ? "TLS-Port": "TLS port"; }
   public static String brewLoginIdLabel() { return german ? "Brew-Anmelde-ID / RadioID mit SSID": "Brew login ID / RadioID with SSID"; }
   public static String yourIssiLabel() { return german ? "Eigene ISSI / RadioID": "Your ISSI / RadioID"; }
   public static String hotspotPasswordLabel() { return german ? "Eigenes Hotspot-Security-Passwort": "Your hotspot security password"; }
   public static String zelloAccountLabel() { return german ? "Eigenes Zello-Konto": "Your Zello account"; }
   public static String zelloPasswordLabel() { return german ? "Zello-Passwort": "Zello password"; }
   /**
    * Ends with a colon and a space so the rejected value can follow directly. Appending -2 gives
    * "Invalid minimum buffer size: -2".
    */
   public static String invalidMinBufferSizeMessage() { return german ? "Ungültige Mindestpuffergröße: ": "Invalid minimum buffer size: "; }
   public static String channelApiTokenLabel() { return german ? "Eigener gültiger Channel-API-Token": "Your valid Channel API token"; }
   /**
    * The channel name after the colon is identical in both branches; only the leading word is
    * translated.
    */
   public static String channelNameText() { return german ? "Kanal: Funk Göttingen / Gross-Ellershausen": "Channel: Funk Göttingen / Gross-Ellershausen"; }
   public static String nxdnIdLabel() { return german ? "Eigene NXDN-ID": "Your NXDN ID"; }
   /**
    * The middle dot with a space on each side is the separator used across these texts to join a
    * main phrase and a qualifier on one line.
    */
   public static String reflectorHostByTgLabel() { return german ? "Reflektorhost · über TG zuordnen": "Reflector host · assign by TG"; }
   public static String udpPortLabel() { return german ? "UDP-Port": "UDP port"; }
   public static String m17ReflectorNameLabel() { return german ? "M17-Reflektorname": "M17 reflector name"; }
   /**
    * Names the module range A to Z, that is 26 letters. enterModuleLetterMessage states the same
    * range, so the label and the error agree.
    */
   public static String moduleLetterLabel() { return german ? "Modul A–Z": "Module A–Z"; }
   /**
    * Both rates appear as digits in each branch. Sending at 1600 bit/s instead of 3200 bit/s
    * halves the voice payload rate.
    */
   public static String transmit1600Option() { return german ? "1600 bit/s statt 3200 bit/s senden": "Transmit at 1600 instead of 3200 bit/s"; }
   public static String fargan3200RxOption() { return german ? "FARGAN für RX3200 · nach Neuverbinden": "FARGAN for RX3200 · reconnect to apply"; }
   public static String dmrIdLabel() { return german ? "Eigene DMR-ID": "Your DMR ID"; }
   /**
    * The platform class name AudioTrack is kept untranslated here and in the other AudioTrack
    * labels (write, start, drain), so the messages can be matched to the Android API by name.
    */
   public static String createAudioTrackLabel() { return german ? "AudioTrack erstellen": "Create AudioTrack"; }
   /**
    * The SSID range 0–99 allows 100 values, at most two decimal digits.
    */
   public static String hotspotSsidLabel() { return german ? "Eindeutige Hotspot-SSID (0–99)": "Unique hotspot SSID (0–99)"; }
   public static String brandMeisterPasswordLabel() { return german ? "Eigenes BrandMeister Hotspot-Security-Passwort": "Your BrandMeister hotspot security password"; }
   public static String brandMeisterServerLabel() { return german ? "BrandMeister-Server": "BrandMeister server"; }
   public static String dstarReflectorLabel() { return german ? "D-STAR-Reflektor": "D-STAR reflector"; }
   /**
    * Three lines separated by \n. The first two lines are the same in both branches; only the
    * third line is translated.
    */
   public static String dfFunkfreundeDescriptionText() { return german ? "DE-Funkfreunde · 26271 · #26271\nDN/VD2 · AMBE+2\nFestes Ziel wie in der Desktop-Ausgabe.": "DE-Funkfreunde · 26271 · #26271\nDN/VD2 · AMBE+2\nFixed destination as in the desktop edition."; }
   public static String nextLabel() { return german ? "Weiter": "Next"; }
   /**
    * The band range is written with a true minus sign (U+2212) and a horizontal ellipsis, not
    * ASCII. From −12 to 12 is a span of 24 dB, with 0 as the neutral middle. The other TX and RX
    * band labels use the same notation.
    */
   public static String txBassLabel() { return german ? "TX Tiefen −12…12": "TX bass −12…12"; }
   public static String txMidrangeLabel() { return german ? "TX Mitten −12…12": "TX midrange −12…12"; }
   public static String txTrebleLabel() { return german ? "TX Höhen −12…12": "TX treble −12…12"; }
   public static String rxBassLabel() { return german ? "RX Tiefen −12…12": "RX bass −12…12"; }
   public static String startThresholdLabel() { return german ? "Startschwelle": "Start threshold"; }
   public static String rxMidrangeLabel() { return german ? "RX Mitten −12…12": "RX midrange −12…12"; }
   public static String rxTrebleLabel() { return german ? "RX Höhen −12…12": "RX treble −12…12"; }
   /**
    * Carries the unit, dB, that the individual band labels leave out.
    */
   public static String toneControlsDbLabel() { return german ? "TX-/RX-Klangregelung · dB": "TX/RX tone controls · dB"; }
   public static String callsignLabel() { return german ? "Eigenes Rufzeichen": "Your callsign"; }
   /**
    * The hint gives the 15-character ASCII limit and an example spelled without an umlaut, because
    * ö is outside ASCII. A town typed with umlauts does not fit that rule as written.
    */
   public static String qthHint() { return german ? "QTH / Ort (optional). Funk: erste 15 ASCII-Zeichen, z. B. Koeln.": "QTH / town (optional). Radio: first 15 ASCII characters, e.g. Koeln."; }
   public static String stationDetailsLabel() { return german ? "Eigene Daten": "Station details"; }
   public static String useAndroidLocationOption() { return german ? "Android-Standortdienst verwenden": "Use Android location services"; }
   public static String useManualPositionOption() { return german ? "Manuelle Position verwenden (GPS aus)": "Use manual position (GPS off)"; }
   /**
    * Asks for decimal degrees, e.g. 48.5 rather than degrees, minutes and seconds. Valid latitudes
    * run from −90 to 90 and valid longitudes, in longitudeLabel, from −180 to 180.
    */
   public static String latitudeLabel() { return german ? "Breitengrad dezimal": "Latitude in decimal degrees"; }
   public static String longitudeLabel() { return german ? "Längengrad dezimal": "Longitude in decimal degrees"; }
   public static String playbackStatusLabel() { return german ? "Wiedergabestatus": "Playback status"; }
   public static String gpsPositionLabel() { return german ? "GPS / Position": "GPS / position"; }
   /**
    * A multi-line block. Blank lines separate the header, the feature list and the last line,
    * which ends with a colon and a space so a counter can follow, e.g. a count of 3 gives "M17
    * underruns: 3". The web address line is identical in both branches.
    */
   public static String appInfoText() { return german ? "N0CALL M17 App 1.9\nAndroid ARM64 · Kein Support!\n\nM17 TX: Codec2 3200 / 1600 bit/s\nM17 RX: FARGAN optional für 3200 bit/s\nAußenlautsprecher, VOL und Mute\nPTT halten; roter Hörer beendet die App\nAPRS-Kommentar: https://github.com/n0call/N0CALL-M17-App\nAPRS-Status: QRV: Reflektor Modul\nAPRS nach App-Start aus, eigenes Call zunächst leer\n\nM17 Unterläufe: ": "N0CALL M17 App 1.9\nAndroid ARM64 · No support\n\nM17 TX: Codec2 3200 / 1600 bit/s\nM17 RX: optional FARGAN at 3200 bit/s\nLoudspeaker, volume and mute\nHold PTT to talk. Red handset exits the app.\nAPRS comment: https://github.com/n0call/N0CALL-M17-App\nAPRS status: QRV: reflector module\nAPRS starts off. Callsign initially blank.\n\nM17 underruns: "; }
   public static String disconnectM17BeforeReflectorMessage() { return german ? "M17 vor dem Reflektorwechsel bitte trennen.": "Disconnect M17 before changing reflectors."; }
   public static String editReflectorManuallyLabel() { return german ? "Reflektor, Server, Port, CAN und Codec manuell bearbeiten": "Edit reflector, server, port, CAN and codec manually"; }
   public static String m17SelectReflectorLabel() { return german ? "M17 · Reflektorauswahl": "M17 · Select reflector"; }
   public static String reflectorDvrefListLabel() { return german ? "Reflektor · DVRef-Liste": "Reflector · DVRef list"; }
   public static String listSetsServerHint() { return german ? "Server und Port werden aus der Auswahl übernommen. Weitere Einstellungen über EDIT.": "The list sets the server and port. Tap EDIT for more settings."; }
   /**
    * Begins with \n, so the port appended after it sits on its own line. A host, this suffix and
    * "1234" give the host on one line and "UDP port: 1234" on the next.
    */
   public static String udpPortSuffix() { return german ? "\nUDP-Port: ": "\nUDP port: "; }
   public static String checkReflectorSelectionMessage() { return german ? "Reflektorauswahl prüfen": "Check reflector selection"; }
   public static String connectDisconnectM17Label() { return german ? "M17 verbinden / trennen": "Connect / disconnect M17"; }
   public static String resetDecoderLabel() { return german ? "Decoder zurücksetzen": "Reset decoder"; }
   public static String m17ReflectorModuleLabel() { return german ? "M17-Reflektor / Modul": "M17 reflector / module"; }
   public static String callsignQthLabel() { return german ? "Rufzeichen / QTH": "Callsign / QTH"; }
   public static String audioTonesLabel() { return german ? "Audio / Signaltöne": "Audio / tones"; }
   public static String toneControlsLabel() { return german ? "TX-/RX-Klangregelung": "TX/RX tone controls"; }
   public static String gpsManualPositionLabel() { return german ? "GPS / manuelle Position": "GPS / manual position"; }
   public static String configureAprsLabel() { return german ? "APRS konfigurieren": "Configure APRS"; }
   public static String hardwareBluetoothPttLabel() { return german ? "Hardware- und Bluetooth-PTT": "Hardware and Bluetooth PTT"; }
   public static String importIniLabel() { return german ? "INI importieren": "Import INI"; }
   public static String exportIniNoPasswordsLabel() { return german ? "INI ohne Passwörter exportieren": "Export INI without passwords"; }
   public static String initialSetupLabel() { return german ? "Ersteinrichtung": "Initial setup"; }
   public static String decodeAmbeLabel() { return german ? "AMBE dekodieren": "Decode AMBE"; }
   public static String localM17SelfTestLabel() { return german ? "Lokaler M17-Codec-Selbsttest": "Local M17 codec self-test"; }
   public static String exitAppLabel() { return german ? "App beenden": "Exit app"; }
   public static String setUpPttLabel() { return german ? "PTT einrichten": "Set up PTT"; }
   public static String phoneButtonHidLabel() { return german ? "Hardwaretaste am Telefon / Bluetooth-HID": "Phone button / Bluetooth HID"; }
   public static String pairLearnBlePttLabel() { return german ? "Bluetooth-LE-PTT koppeln / anlernen": "Pair / learn Bluetooth LE PTT"; }
   public static String useTouchPttOption() { return german ? "Touch-PTT verwenden": "Use touch PTT"; }
   public static String touchPttHoldHint() { return german ? "Zum Senden die große PTT-Fläche halten. Loslassen, Fokusverlust oder Abbruch beendet PTT. Hardware-/BLE-PTT nur bei geöffneter App.": "Hold the large PTT button to transmit. Transmission stops on release, loss of focus or cancellation. Hardware and BLE PTT require the app to be open."; }
   /**
    * States the range 0 to 100 percent. With the 5 % steps named by volumeStepsTitle, that makes
    * 20 steps and 21 positions from 0 to 100.
    */
   public static String receiveVolumeAllModesHint() { return german ? "Empfangslautstärke aller Betriebsarten, 0 bis 100 Prozent": "Receive volume for all modes, 0 to 100 percent"; }
   public static String receiveVolumeAllModesLabel() { return german ? "Empfangslautstärke · alle Modi": "Receive volume · all modes"; }
   public static String doneLabel() { return german ? "Fertig": "Done"; }
   public static String audioFocusLabel() { return german ? "Audiofokus": "Audio focus"; }
   public static String rxVolumeChangeFailedMessage() { return german ? "RX-Lautstärke konnte nicht geändert werden": "Could not change RX volume"; }
   public static String initialSetupInstructionsText() { return german ? "Ersteinrichtung: eigenes Rufzeichen und M17-Reflektor eingeben. M17 und APRS werden mit eigenen Daten eingerichtet. Es wird nicht automatisch verbunden oder gesendet.\n\nKein Support!": "Enter your callsign and M17 reflector. M17 and APRS use your own settings. The app will not connect or transmit automatically.\n\nNo support."; }
   public static String startSetupLabel() { return german ? "Assistent starten": "Start setup"; }
   public static String loadIniLabel() { return german ? "INI laden": "Load INI"; }
   public static String laterLabel() { return german ? "Später": "Later"; }
   public static String setupSavedMessage() { return german ? "Einrichtung gespeichert. Grün verbindet M17, Rot beendet die App. APRS bei Bedarf über Taste 6 einrichten und bewusst einschalten.": "Settings saved. Green connects M17. Red exits the app. To use APRS, set it up with key 6 and enable it explicitly."; }
   /**
    * Names both passwords and API tokens as excluded, the same promise as
    * exportIniNoPasswordsLabel plus the tokens.
    */
   public static String iniExportedNoSecretsMessage() { return german ? "INI ohne Passwörter und API-Token exportiert.": "INI exported without passwords or API tokens."; }
   public static String iniFileTooLargeMessage() { return german ? "INI zu groß": "INI file too large"; }
   public static String disconnectAllBeforeImportMessage() { return german ? "Vor einem INI-Import bitte alle Modi trennen.": "Disconnect all modes before importing an INI file."; }
   /**
    * The message tells the user that imported credentials may have to be typed again, so the
    * import succeeds even when stored passwords cannot be read.
    */
   public static String iniImportedMessage() { return german ? "INI übernommen. Betriebssystemgeschützte Windows-Passwörter werden nicht entschlüsselt; Zugangsdaten gegebenenfalls neu eingeben.": "INI imported. Windows-protected passwords cannot be decrypted. Re-enter your credentials if needed."; }
   public static String writeAudioTrackLabel() { return german ? "AudioTrack schreiben": "Write AudioTrack"; }
   public static String couldNotProcessFileMessage() { return german ? "Datei konnte nicht verarbeitet werden": "Could not process file"; }
   public static String cannotReadSettingsTitle() { return german ? "Konfiguration nicht lesbar": "Cannot read settings"; }
   public static String protectedSettingsUnreadableMessage() { return german ? "Die geschützte Konfiguration kann nicht entschlüsselt werden. Sie wird nicht automatisch ersetzt. Über das Menü kann eine neue Einrichtung gestartet werden.": "The protected settings cannot be decrypted. They will not be overwritten automatically. You can start setup again from the menu."; }
   public static String checkSettingsLabel() { return german ? "Konfiguration prüfen": "Check settings"; }
   public static String microphonePermissionNeededMessage() { return german ? "Mikrofonberechtigung ist für den Funkdienst erforderlich.": "The radio service needs microphone permission."; }
   public static String locationTextExpiredMessage() { return german ? "Standorttext abgelaufen · warte auf neue Position …": "Location text expired · waiting for update"; }
   public static String qrtNoDstarServerMessage() { return german ? "QRT - kein D-STAR-Server verbunden": "QRT - no D-STAR server connected"; }
   public static String aprsOffNotTransmittedMessage() { return german ? "APRS aus · Position wird nicht veröffentlicht": "APRS off · position not transmitted"; }
   /**
    * Uses the single ellipsis character U+2026, not three periods. The German branch puts a space
    * before it and the English branch does not; the other "…" texts follow the same pattern.
    */
   public static String loadingSpeechEngineMessage() { return german ? "Sprachausgabe wird geladen …": "Loading speech engine…"; }
   public static String germanOfflineVoiceChoice() { return german ? "Deutsche Offline-Frauenstimme auswählen": "German offline female voice"; }
   /**
    * Ends with a colon and a space so a result code can be appended. Appending -3 gives
    * "AudioTrack write error: -3".
    */
   public static String audioTrackWriteError() { return german ? "AudioTrack-Schreibfehler: ": "AudioTrack write error: "; }
   public static String speechSynthesisUnavailableMessage() { return german ? "Android-Sprachausgabe ist nicht verfügbar": "Android speech synthesis unavailable"; }
   public static String speechSynthesisTimeoutMessage() { return german ? "Sprachausgabe hat zu lange gedauert": "Speech synthesis timed out"; }
   public static String localPreviewSampleText() { return german ? "Dies ist eine lokale Hörprobe. November Null Charlie Alfa Lima Lima. Position: zweiundfünfzig Komma zwei sechs acht fünf null Grad Nord.": "This is a local audio preview."; }
   public static String couldNotStartPreviewMessage() { return german ? "Hörprobe konnte nicht gestartet werden": "Could not start preview"; }
   public static String selectedVoiceUnavailableMessage() { return german ? "Gewählte Stimme ist nicht verfügbar": "Selected voice unavailable"; }
   public static String couldNotCreateVoiceFileMessage() { return german ? "Sprachdatei konnte nicht erzeugt werden": "Could not create voice file"; }
   public static String installGermanVoiceFirstMessage() { return german ? "Bitte zuerst eine deutsche Offline-Frauenstimme auswählen": "Install a German offline voice first"; }
   public static String aprsLineTooLongMessage() { return german ? "APRS-Zeile zu lang": "APRS line too long"; }
   public static String aprsServerDisconnectedMessage() { return german ? "APRS-Server getrennt": "APRS server disconnected"; }
   public static String noAprsResponseMessage() { return german ? "Keine APRS-Antwort": "No APRS response"; }
   public static String phoneSpeakerRejected() { return german ? "Android hat den Handylautsprecher nicht geroutet": "Android rejected the phone speaker"; }
   public static String startAudioTrackLabel() { return german ? "AudioTrack starten": "Start AudioTrack"; }
   public static String aprsConnectionClosedMessage() { return german ? "APRS-Verbindung geschlossen": "APRS connection closed"; }
   public static String aprsReceptionLabel() { return german ? "APRS-Empfang": "APRS reception"; }
   public static String invalidAprsGreetingMessage() { return german ? "Ungültige APRS-Begrüßung": "Invalid APRS greeting"; }
   public static String aprsUnverifiedLabel() { return german ? "APRS nicht verifiziert": "APRS unverified"; }
   /**
    * Ends with a space so a server name can follow directly. Appending "host:14580" gives "APRS:
    * connecting to host:14580".
    */
   public static String aprsConnectingToPrefix() { return german ? "APRS: Verbinde ": "APRS: connecting to "; }
   public static String aprsLoginRejectedMessage() { return german ? "APRS: Anmeldung abgelehnt – Code/Rufzeichen prüfen": "APRS: login rejected – check passcode and callsign"; }
   public static String aprsLocationPermissionMessage() { return german ? "APRS: Standortfreigabe erforderlich": "APRS: location permission required"; }
   public static String aprsWaitingInternetMessage() { return german ? "APRS: Warte auf Internet …": "APRS: waiting for internet…"; }
   /**
    * Starts with a colon and no space, so it attaches to the word before it, e.g. "APRS" followed
    * by this suffix and "42" gives "APRS: next beacon in 42".
    */
   public static String nextBeaconInSuffix() { return german ? ": nächster Beacon in ": ": next beacon in "; }
   /**
    * Also colon-led like nextBeaconInSuffix. The 1-minute interval named here is the same 60
    * seconds given in sharePositionEvery60Sec and aprsActiveNotificationText.
    */
   public static String positionSentSuffix() { return german ? ": Position gesendet · 1-Minuten-Intervall": ": position sent · 1-minute interval"; }
   public static String drainAudioTrackLabel() { return german ? "AudioTrack auslaufen lassen": "Drain AudioTrack"; }
   /**
    * The ≤200 m bound is the same accuracy limit spelled out in allowPreciseLocationMessage, so
    * the status and the permission text describe one rule.
    */
   public static String aprsStatusWaitingFixMessage() { return german ? "APRS-Status aktiv · warte auf frische GPS-Position (≤200 m)": "APRS status active · waiting for a fresh GPS fix (≤200 m)"; }
   /**
    * Ends with "retry in " and a space, leaving room for the waiting time, in the same form as
    * retryInSuffix.
    */
   public static String aprsConnectionLostRetryMessage() { return german ? "APRS: Verbindung unterbrochen · neuer Versuch in ": "APRS: connection lost · retry in "; }
   public static String aprsCheckPasscodeNoPositionMessage() { return german ? "APRS: Code/Rufzeichen prüfen – keine Position gesendet": "APRS: check passcode and callsign – no position sent"; }
   public static String tooManyDashboardStationsMessage() { return german ? "Zu viele Stationen im Dashboard": "Too many stations in dashboard"; }
   public static String stationListFormatUnknownMessage() { return german ? "Stationsliste nicht erkannt (Dashboard-Format geändert)": "Station list format not recognized"; }
   public static String dashboardResponseTooLargeMessage() { return german ? "Dashboard-Antwort zu groß": "Dashboard response too large"; }
   public static String aprsLoginUnverifiedMessage() { return german ? "APRS-Anmeldung nicht verifiziert – Rufzeichen/Code prüfen": "APRS login unverified"; }
   public static String learnPttButtonLabel() { return german ? "PTT-Taste anlernen": "Learn PTT button"; }
   public static String pressReleaseButtonOnceHint() { return german ? "Gewünschte Taste einmal drücken und loslassen. Dabei wird nicht gesendet. Ein-/Aus-, Home- und Zurück-Tasten sind ausgeschlossen.": "Press and release the desired button once"; }
   public static String detectedReleaseNowSuffix() { return german ? " erkannt. Jetzt loslassen.": " detected. Release now."; }
   /**
    * Counter suffixes such as this one, duplicatesSuffix, rebufferingSuffix and
    * playbackStartsSuffix start with a spaced middle dot and end with a colon and a space, so they
    * can be chained on one line. For example, this one plus 2, then duplicatesSuffix plus 0, reads
    * " · missing frames: 2 · duplicates: 0".
    */
   public static String missingFramesSuffix() { return german ? " · fehlende Frames: ": " · missing frames: "; }
   /**
    * Begins with a space so it follows the detected key name directly. A name "X" gives "X
    * detected. Save to use this button for PTT."
    */
   public static String detectedSaveForPttSuffix() { return german ? " erkannt. Speichern, um diese Taste als PTT zu nutzen.": " detected. Save to use this button for PTT."; }
   public static String hardwarePttLabel() { return german ? "Hardware-PTT": "Hardware PTT"; }
   public static String noButtonConfiguredMessage() { return german ? "Keine Taste eingerichtet. Nur Tasten, die Android an die App weitergibt, können benutzt werden.": "No button configured. Only keys passed to the app by Android can be used."; }
   /**
    * Ends with a colon and a space, so whatever is appended is set off from the word "Saved".
    */
   public static String savedPrefix() { return german ? "Gespeichert: ": "Saved: "; }
   public static String holdToTransmitSuffix() { return german ? ". Halten sendet, Loslassen beendet. Nur bei geöffneter App.": ". Hold to transmit, release to stop."; }
   public static String learnButtonLabel() { return german ? "Taste anlernen": "Learn button"; }
   public static String removeLabel() { return german ? "Entfernen": "Remove"; }
   public static String backLabel() { return german ? "Zurück": "Back"; }
   public static String enableLocationPhoneMessage() { return german ? "Standort am Handy einschalten.": "Enable location on your phone."; }
   public static String findingCurrentLocationMessage() { return german ? "Suche aktuellen Ort …": "Finding current location…"; }
   public static String lateCountSuffix() { return german ? "\nZu spät: ": "\nLate: "; }
   public static String serverReflectorListLabel() { return german ? "Server / Reflektorliste": "Server / reflector list"; }
   public static String menuLabel() { return german ? "Menü": "Menu"; }
   public static String setUpAprsLabel() { return german ? "APRS einrichten": "Set up APRS"; }
   public static String greenHandsetLabel() { return german ? "Grüner Hörer: verbinden / trennen": "Green handset: connect / disconnect"; }
   public static String redHandsetLabel() { return german ? "Roter Hörer: App vollständig beenden": "Red handset: exit app"; }
   public static String volumeUpLabel() { return german ? "Lauter": "Volume up"; }
   public static String previousModuleLabel() { return german ? "Vorheriges Modul": "Previous module"; }
   public static String selectModuleReflectorLabel() { return german ? "Modul / Reflektor einstellen": "Select module / reflector"; }
   public static String nextModuleLabel() { return german ? "Nächstes Modul": "Next module"; }
   public static String volumeDownLabel() { return german ? "Leiser": "Volume down"; }
   public static String duplicatesSuffix() { return german ? " · Duplikate: ": " · duplicates: "; }
   /**
    * Each keypad label begins with the key it names: the digits 2, 7, 8 and 0, and the star and
    * hash keys spelled out. The labels read as a legend of the keypad.
    */
   public static String callsignKeyLabel() { return german ? "2 Rufzeichen": "2 Callsign"; }
   public static String connectKeyLabel() { return german ? "7 Verbinden": "7 Connect"; }
   public static String muteKeyLabel() { return german ? "8 Stumm": "8 Mute"; }
   public static String pttSettingsKeyLabel() { return german ? "Stern PTT-Einstellungen": "Star: PTT settings"; }
   public static String menuKeyLabel() { return german ? "0 Menü": "0 Menu"; }
   public static String infoKeyLabel() { return german ? "Raute Info": "Hash: Info"; }
   public static String holdPttToTransmitLabel() { return german ? "PTT halten zum Senden": "Hold PTT to transmit"; }
   /**
    * Lower case in both languages, as are activeLabel and onLabel, so they can follow a name in
    * the middle of a line. "APRS " followed by this text gives "APRS off".
    */
   public static String offLabel() { return german ? "aus": "off"; }
   public static String activeLabel() { return german ? "aktiv": "active"; }
   /**
    * Starts with a semicolon and a space, as configureSuffix does, so an action can be attached to
    * a description: "Green handset" followed by this suffix gives "Green handset; connect /
    * disconnect".
    */
   public static String connectDisconnectSuffix() { return german ? "; verbinden / trennen": "; connect / disconnect"; }
   /**
    * Newline-led like lateCountSuffix, bufferCorrectionsSuffix and audioReserveSuffix, so each
    * statistic in a multi-line report begins on its own line and ends with ": " for its value.
    */
   public static String audioUnderrunsSuffix() { return german ? "\nAudio-Unterläufe: ": "\nAudio underruns: "; }
   public static String onLabel() { return german ? "ein": "on"; }
   public static String configureSuffix() { return german ? "; konfigurieren": "; configure"; }
   public static String transmittingReleasePttMessage() { return german ? "PTT sendet; loslassen zum Beenden": "Transmitting. Release PTT to stop."; }
   public static String gpsDisabledStatus() { return german ? "GPS: GPS aus oder präziser Standort nicht freigegeben. Tippen für Einstellungen.": "GPS: disabled or precise location unavailable"; }
   public static String gpsSearchingStatus() { return german ? "GPS: Suche nach aktuellem Positionsfix": "GPS: searching for current position"; }
   public static String gpsCurrentFixStatus() { return german ? "GPS: aktueller Satellitenfix, Genauigkeit höchstens 200 Meter": "GPS: current satellite fix, accuracy at most 200 meters"; }
   /**
    * Returns the number as a word, not the digit 5, so text spoken by speech synthesis says the
    * word.
    */
   public static String spokenFive() { return german ? "fünf": "five"; }
   public static String southLabel() { return german ? "Süd": "South"; }
   public static String northLabel() { return german ? "Nord": "North"; }
   public static String eastLabel() { return german ? "Ost": "East"; }
   public static String rebufferingSuffix() { return german ? " · Nachpuffern: ": " · rebuffering: "; }
   /**
    * Like spokenFive, gives the spoken word for the character "/" rather than the character
    * itself.
    */
   public static String spokenSlash() { return german ? "Schrägstrich": "slash"; }
   public static String myGpsPositionPrefix() { return german ? "Meine GPS-Position, in Dezimalgrad: ": "My GPS position, in decimal degrees: "; }
   public static String gpsPositionUnavailableMessage() { return german ? "GPS-Position nicht verfügbar.": "GPS position unavailable."; }
   public static String sosThisIsPrefix() { return german ? "S. O. S. S. O. S. S. O. S. Hier ist ": "S. O. S. S. O. S. S. O. S. This is "; }
   public static String inDistressText() { return german ? ". Ich bin in Not. ": ". I am in distress. "; }
   /**
    * Starts with a space and ends with "This is ", so it can be placed after a sentence and before
    * a second mention of the callsign.
    */
   public static String needHelpThisIsText() { return german ? " Ich benötige Hilfe. Hier ist ": " I need help. This is "; }
   /**
    * Starts with ". ", so it closes whatever text comes before it, e.g. a callsign, and ends the
    * spoken message.
    */
   public static String endOfMessageText() { return german ? ". Ende der Meldung.": ". End of message."; }
   public static String disconnectedStatus() { return german ? "Nicht verbunden": "Disconnected"; }
   public static String enterValidPasscodeMessage() { return german ? "Gültigen APRS-IS-Passcode eingeben": "Enter a valid APRS-IS passcode"; }
   public static String checkCallsignMessage() { return german ? "Rufzeichen prüfen": "Check callsign"; }
   public static String bufferCorrectionsSuffix() { return german ? "\nPufferkorrekturen: ": "\nBuffer corrections: "; }
   public static String enterValidAprsCallsignMessage() { return german ? "Gültiges APRS-Rufzeichen mit SSID 1–15 eingeben": "Enter a valid APRS callsign with SSID"; }
   public static String tooManyDashboardTablesMessage() { return german ? "Zu viele Dashboard-Tabellen": "Too many dashboard tables"; }
   /**
    * Upper-case form of disconnectedStatus for badges. The other badges in this group (GPS OFF,
    * APRS ON/OFF, CONNECTED, TRANSMITTING) are also written in capitals in both languages.
    */
   public static String disconnectedBadge() { return german ? "NICHT VERBUNDEN": "DISCONNECTED"; }
   public static String gpsOffBadge() { return german ? "GPS AUS": "GPS OFF"; }
   public static String aprsOnBadge() { return german ? "APRS EIN": "APRS ON"; }
   public static String aprsOffBadge() { return german ? "APRS AUS": "APRS OFF"; }
   /**
    * Begins with an em dash and no leading space, so the text in front of it sets the spacing.
    */
   public static String ownFixMissingSuffix() { return german ? "— eigener Positionsfix fehlt": "— own position fix missing"; }
   public static String distanceToReceivedLabel() { return german ? "Entfernung zur empfangenen Position\n": "Distance to received position\n"; }
   /**
    * Ends with \n in both languages, so the comment text appended after it starts on the next
    * line.
    */
   public static String dprsCommentLabel() { return german ? "D-PRS-Kommentar\n": "D-PRS comment\n"; }
   public static String couldNotSavePasscodeMessage() { return german ? "Passcode konnte nicht gespeichert werden": "Could not save passcode"; }
   public static String playbackStartsSuffix() { return german ? " · Wiedergabestarts: ": " · playback starts: "; }
   public static String speakerOutputFailedMessage() { return german ? "Lautsprecher-Ausgabe fehlgeschlagen": "Speaker output failed"; }
   public static String speakerCannotKeepUpMessage() { return german ? "Lautsprecher kommt nicht nach": "Speaker cannot keep up"; }
   /**
    * Ends with a colon and a space for the rejected buffer value, as invalidMinBufferSizeMessage
    * does.
    */
   public static String invalidAudioTrackBufferMessage() { return german ? "Ungültiger AudioTrack-Puffer: ": "Invalid AudioTrack buffer: "; }
   public static String disconnectButtonLabel() { return german ? "Trennen": "Disconnect"; }
   public static String audioOutputLabel() { return german ? "Audioausgabe": "Audio output"; }
   public static String couldNotStartTransmissionMessage() { return german ? "Senden konnte nicht gestartet werden": "Could not start transmission"; }
   public static String unavailableLabel() { return german ? "nicht verfügbar": "unavailable"; }
   public static String sosSpeakerPrefix() { return german ? "SOS-Lautsprecher: ": "SOS speaker: "; }
   /**
    * Starts with a spaced middle dot, so it extends a speaker error in place: sosSpeakerPrefix, a
    * reason and this suffix read "SOS speaker: … · transmission continues".
    */
   public static String transmissionContinuesSuffix() { return german ? " · Funk-Aussendung läuft weiter": " · transmission continues"; }
   /**
    * Ends with a spaced middle dot, so the reason follows on the same line after the separator.
    */
   public static String toneSequenceCancelledPrefix() { return german ? "Tonfolge abgebrochen · ": "Tone sequence cancelled · "; }
   public static String audioReserveSuffix() { return german ? "\nAudio-Reserve: ": "\nAudio reserve: "; }
   public static String radioServiceNotificationTitle() { return german ? "N0CALL MultiMApp Funkbetrieb": "N0CALL MultiMApp radio service"; }
   public static String couldNotLoadAmbeMessage() { return german ? "AMBE konnte nicht geladen werden": "Could not load AMBE"; }
   public static String radioServiceNotStartedMessage() { return german ? "Funkdienst nicht gestartet": "Radio service not started"; }
   public static String receiveVolumeLabel() { return german ? "Empfangslautstärke": "Receive volume"; }
   /**
    * The muted form is receiveVolumeLabel with ", muted" added in the same language.
    */
   public static String receiveVolumeMutedLabel() { return german ? "Empfangslautstärke, stumm": "Receive volume, muted"; }
   public static String aprsNotificationTitle() { return german ? "N0CALL MultiMApp APRS · auch im Hintergrund": "N0CALL MultiMApp APRS · including background operation"; }
   public static String turnOffAprsLabel() { return german ? "APRS ausschalten": "Turn off APRS"; }
   public static String aprsLocationSharingChannelName() { return german ? "APRS-Standortübertragung": "APRS location sharing"; }
   public static String aprsActiveNotificationText() { return german ? "APRS aktiv · öffentliche Position jede Minute": "APRS active · public position every minute"; }
   public static String aprsCouldNotStartOpenAppMessage() { return german ? "APRS konnte nicht starten · App öffnen und Standortfreigabe prüfen": "APRS could not start · open app and check location access"; }
   public static String localPlaybackFailedMessage() { return german ? "Lokale Wiedergabe fehlgeschlagen": "Local playback failed"; }
   /**
    * Starts with " ms", so the number before it is read as milliseconds and the target value
    * follows. "Delay 120", this suffix and "200" give "Delay 120 ms · network target: 200".
    */
   public static String networkTargetSuffix() { return german ? " ms · Netz-Ziel: ": " ms · network target: "; }
   public static String noRecentAccuratePositionMessage() { return german ? "Keine frische, genaue Position": "No recent accurate position"; }
   public static String qrvOnPrefix() { return german ? "QRV auf ": "QRV on "; }
   public static String playbackStoppedUnexpectedlyMessage() { return german ? "Wiedergabe unerwartet beendet": "Playback stopped unexpectedly"; }
   public static String enterModuleLetterMessage() { return german ? "Modul als Buchstaben von A bis Z eingeben.": "Enter a module letter from A to Z"; }
   public static String enterReflectorIdMessage() { return german ? "Reflektor-Kennung wie XLX271 oder XRF123 eingeben.": "Reflector ID such as XLX271 or DCS001"; }
   /**
    * 1 to 65535 is the full range of a 16-bit port number, 2^16 − 1 at the top, with port 0
    * excluded.
    */
   public static String enterUdpPortMessage() { return german ? "UDP-Port zwischen 1 und 65535 eingeben.": "Enter a UDP port from 1 to 65535"; }
   public static String enterValidHostMessage() { return german ? "Gültige IP-Adresse oder Hostnamen eingeben.": "Enter a valid IP address or hostname"; }
   public static String refreshLabel() { return german ? "Aktualisieren": "Refresh"; }
   public static String loadingStationsMessage() { return german ? "Eingeloggte Stationen werden geladen …": "Loading connected stations…"; }
   /**
    * Ends with "last update " and a space, so a time can follow the prefix directly.
    */
   public static String refreshingLastUpdatePrefix() { return german ? "Aktualisieren … · letzter Abruf ": "Refreshing… · last update "; }
   /**
    * Starts with " ms" to close a millisecond value and then \n, so the decoder maximum starts on
    * a new line; outputErrorSuffix has the same shape.
    */
   public static String decoderMaximumSuffix() { return german ? " ms\nDecoder-Maximum: ": " ms\nDecoder maximum: "; }
   /**
    * Starts with a space and ends with a spaced middle dot: a count of 12 gives "12 connected
    * stations · " followed by whatever comes next.
    */
   public static String connectedStationsSuffix() { return german ? " eingeloggte Stationen · ": " connected stations · "; }
   /**
    * Begins with \n, so the note sits on its own line under the station count. Every 30 s means
    * two refreshes per minute.
    */
   public static String autoRefreshNote() { return german ? "\nAutomatisch alle 30 s, solange geöffnet": "\nRefreshes every 30 s while open"; }
   public static String networkErrorMessage() { return german ? "Netzwerkfehler": "Network error"; }
   public static String dashboardUnavailablePrefix() { return german ? "Dashboard nicht verfügbar · ": "Dashboard unavailable · "; }
   /**
    * Ends with "from " and a space, so the time of the last good data can follow.
    */
   public static String refreshFailedShowingDataPrefix() { return german ? "Aktualisierung fehlgeschlagen · angezeigte Daten von ": "Refresh failed · showing data from "; }
   public static String typeLabel() { return german ? "Typ": "Type"; }
   public static String durationLabel() { return german ? "Dauer": "Duration"; }
   public static String noStationsConnectedMessage() { return german ? "Keine Stationen eingeloggt": "No stations connected"; }
   /**
    * Opens with a host:port line for port 14580, the APRS-IS TCP port also named in
    * technicalInfoText. It ends with a lone "v", so a version string appended directly gives,
    * e.g., "v1.9".
    */
   public static String aprsInfoText() { return german ? "euro.aprs2.net:14580\nÖffentliche GPS-Position jede Minute, auch bei App im Hintergrund oder ausgeschaltetem Bildschirm.\nAPRS läuft bis zum Ausschalten weiter; in der App oder über die APRS-Benachrichtigung beenden.\nKommentar: N0CALL MultiMApp v": "euro.aprs2.net:14580\nPublic GPS position every minute, including in the background or with the screen off.\nAPRS continues until you stop it in the app or via its notification.\nComment: N0CALL MultiMApp v"; }
   public static String aprsCallsignLabel() { return german ? "APRS-Rufzeichen": "APRS callsign"; }
   public static String outputErrorSuffix() { return german ? " ms\nAusgabefehler: ": " ms\nOutput error: "; }
   public static String aprsIsPasscodeLabel() { return german ? "APRS-IS-Passcode": "APRS-IS passcode"; }
   public static String enterPasscodeHint() { return german ? "Passcode eingeben": "Enter passcode"; }
   public static String passcodeSavedHint() { return german ? "Gespeichert – leer lassen zum Beibehalten": "Saved – leave blank to keep"; }
   /**
    * States two limits: a position older than 60 s or less accurate than 200 m is not sent. A fix
    * 45 s old with 150 m accuracy meets both; a fix 90 s old fails the first, whatever its
    * accuracy.
    */
   public static String allowPreciseLocationMessage() { return german ? "Für APRS bitte präzisen Standort freigeben. Positionen älter als 60 s oder ungenauer als 200 m werden nicht gesendet.": "Allow precise location for APRS. Positions older than 60 seconds or less accurate than 200 m will not be sent."; }
   public static String reenterPasscodeHint() { return german ? "Bei geändertem Rufzeichen Passcode neu eingeben": "Re-enter passcode if callsign changes"; }
   public static String checkDetailsMessage() { return german ? "Angaben prüfen": "Check details"; }
   public static String callsignShortLabel() { return german ? "Rufzeichen": "Callsign"; }
   public static String enterYourIdHint() { return german ? "Eigene ID eingeben": "Enter your ID"; }
   public static String dstarLoginTitle() { return german ? "D-STAR-Anmeldung": "D-STAR login"; }
   public static String callsignChangeReconnectHint() { return german ? "Wenn du das Rufzeichen änderst, verbindet sich die App neu.": "If you change the callsign, the app reconnects."; }
   public static String lastErrorSuffix() { return german ? "\nLetzter Fehler: ": "\nLast error: "; }
   /**
    * Asks for both values in one message, so one check can report two missing fields.
    */
   public static String enterCallsignAndDstarIdMessage() { return german ? "Gib Rufzeichen und D-STAR-ID an.": "Enter callsign and D-STAR ID"; }
   public static String saveAndConnectLabel() { return german ? "Speichern und verbinden": "Save and connect"; }
   public static String selectDstarServerTitle() { return german ? "D-STAR-Server auswählen": "Select D-STAR server"; }
   public static String selectServerLabel() { return german ? "Server auswählen": "Select server"; }
   public static String germanOfflineVoiceTitle() { return german ? "Deutsche Offline-Stimme": "German offline voice"; }
   public static String installOfflineVoiceNote() { return german ? ". Falls noch keine deutsche Offline-Stimme installiert ist, bitte die Sprachdaten in Android ergänzen. Es wird keine Netzwerkstimme mit deiner Position verwendet.": ". Install a German offline voice in Android if needed. No online voice will receive your position."; }
   public static String voiceDataLabel() { return german ? "Sprachdaten": "Voice data"; }
   public static String chooseVoiceAfterPreviewHint() { return german ? "Wähle nach der lokalen Hörprobe eine Frauenstimme. Android liefert keine verlässliche Geschlechtsangabe. Die Probe wird NICHT ausgesendet.": "Choose a voice after the local preview"; }
   public static String localPreviewOnlyLabel() { return german ? "Hörprobe · nur lokal": "Local preview only"; }
   public static String sosHoldInfoText() { return german ? "SOS: drei Sekunden halten. STOP oder PTT bricht ab. Eine Aussendung erfolgt nur auf dem verbundenen D-STAR-Server; kein Leitstellen-Notruf.": "Hold SOS for three seconds. STOP or PTT cancels. Transmits only to the connected D-STAR server, not to emergency services."; }
   public static String dstarPlaybackLabel() { return german ? "D-STAR-Wiedergabe": "D-STAR playback"; }
   public static String sosFemaleVoiceTitle() { return german ? "SOS-Frauenstimme": "SOS female voice"; }
   public static String useVoiceLabel() { return german ? "Stimme übernehmen": "Use voice"; }
   public static String changeVoiceWhileIdleMessage() { return german ? "Ansagestimme nur außerhalb einer Sendung einstellen": "Change voice while idle"; }
   public static String installGermanVoiceDataMessage() { return german ? "Bitte deutsche Offline-Sprachdaten in den Android-Sprachausgabe-Einstellungen installieren": "Install German offline voice data"; }
   public static String previewFailedMessage() { return german ? "Hörprobe fehlgeschlagen": "Preview failed"; }
   public static String voiceSavedMessage() { return german ? "Stimme gespeichert. Für SOS den Knopf drei Sekunden halten.": "Voice saved. Hold SOS to transmit."; }
   /**
    * TX and RX labels keep the technical abbreviation after a translated word, so both languages
    * show the same short code.
    */
   public static String transmitTxLabel() { return german ? "Senden · TX": "Transmit · TX"; }
   public static String receiveRxLabel() { return german ? "Empfang · RX": "Receive · RX"; }
   public static String sosVoicePreviewLabel() { return german ? "SOS-Frauenstimme / Hörprobe": "SOS female voice / preview"; }
   /**
    * Band names come as labels here, in midrangeLabel and in bassLabel, and again as space-led
    * suffixes in bassSuffix, midrangeSuffix and trebleSuffix, which follow a value: "+3" and
    * bassSuffix give "+3 Bass".
    */
   public static String trebleLabel() { return german ? "Höhen": "Treble"; }
   public static String dextraTransmitterNotReady() { return german ? "DExtra-Sender nicht bereit": "DExtra transmitter not ready"; }
   public static String midrangeLabel() { return german ? "Mitten": "Midrange"; }
   public static String bassLabel() { return german ? "Tiefen": "Bass"; }
   public static String dprsInfoText() { return german ? "Sendet bei Sprach-PTT eine frische GPS-A-Position im D-STAR-Datenkanal. Ortsname (QTH) bleibt parallel möglich. Keine Position bei der 73-Tonfolge. APRS-IS ist separat; eine Weiterleitung von Reflektoren zu APRS ist nicht garantiert.": "Sends a recent GPS-A position via the D-STAR data channel during voice PTT. QTH can also be sent. No position during the 73 tone sequence. APRS-IS is separate. Reflector forwarding to APRS is not guaranteed."; }
   /**
    * Ends with a spaced middle dot so a mode or server name follows on the same line.
    */
   public static String loginPrefix() { return german ? "Anmeldung · ": "Login · "; }
   public static String setUpLoginLabel() { return german ? "Anmeldung einstellen": "Set up login"; }
   public static String sosPreparingMessage() { return german ? "SOS · Ansage wird vorbereitet": "SOS · preparing announcement"; }
   public static String connectLabel() { return german ? "Verbinden": "Connect"; }
   public static String radioReceivingDescription() { return german ? "Funkstatus: Empfang": "Radio: receiving"; }
   public static String radioTransmittingDescription() { return german ? "Funkstatus: Senden": "Radio: transmitting"; }
   public static String radioIdleDescription() { return german ? "Funkstatus: Leerlauf": "Radio: idle"; }
   public static String toneSequenceCancelledBeforeTx() { return german ? "Tonfolge vor Sendestart abgebrochen": "Tone sequence cancelled before transmission"; }
   /**
    * PTT states are in capitals and all start with "PTT · ", so they can share one button caption
    * and differ only after the separator.
    */
   public static String pttNotReadyLabel() { return german ? "PTT · NICHT BEREIT": "PTT · NOT READY"; }
   public static String signalCancelLabel() { return german ? "SIGNAL · ABBRECHEN": "SIGNAL · CANCEL"; }
   public static String pttTransmittingLabel() { return german ? "PTT · SENDET": "PTT · TRANSMITTING"; }
   public static String pttHoldLabel() { return german ? "PTT · HALTEN": "PTT · HOLD"; }
   public static String microphoneAccessForPttMessage() { return german ? "Mikrofonzugriff für Sprach-PTT erlauben.": "Microphone access required for voice PTT"; }
   public static String usePhoneHardwareButtonLabel() { return german ? "Hardwaretaste am Telefon benutzen": "Use phone hardware button"; }
   public static String bluetoothPttLabel() { return german ? "Bluetooth-PTT": "Bluetooth PTT"; }
   public static String noMatchingStationListSuffix() { return german ? " ist keine passende Stationsliste hinterlegt.": " has no matching station list."; }
   public static String disconnectBeforeServerChangeMessage() { return german ? "Zum Serverwechsel zuerst über MENÜ trennen.": "Disconnect via MENU before changing servers."; }
   public static String exitAppQuestion() { return german ? "App beenden?": "Exit app?"; }
   public static String transmitterNotReady() { return german ? "Sender nicht bereit": "Transmitter not ready"; }
   public static String exitLabel() { return german ? "Beenden": "Exit"; }
   public static String mainViewDescription() { return german ? "Hauptansicht · Funktionen über MENÜ oder OK": "Main view · functions via keypad"; }
   public static String allFunctionsLabel() { return german ? "ALLE FUNKTIONEN": "ALL FUNCTIONS"; }
   public static String volumeLabel() { return german ? "Lautstärke": "Volume"; }
   public static String sosOptionsLabel() { return german ? "SOS / Optionen": "SOS / options"; }
   public static String send73Question() { return german ? "73 mit 75 Zeichen/min aussenden?": "Send 73 at 75 characters/min"; }
   public static String transmitLabel() { return german ? "Senden": "Transmit"; }
   public static String noConnectionFor73Message() { return german ? "73: keine sendebereite Verbindung": "73: no connection ready to transmit"; }
   public static String optionsLabel() { return german ? "OPTIONEN": "OPTIONS"; }
   public static String disconnectConnectionLabel() { return german ? "Verbindung trennen": "Disconnect"; }
   public static String connectFirstForAudio() { return german ? "Zuerst verbinden und Audio freigeben.": "Connect first and grant audio access."; }
   public static String unmuteLabel() { return german ? "Entmuten": "Unmute"; }
   public static String muteLabel() { return german ? "Stummschalten": "Mute"; }
   public static String sosVoicePreviewMenuLabel() { return german ? "SOS · Stimme / Hörprobe": "SOS · voice / preview"; }
   /**
    * The 3 s hold time matches the three seconds stated in sosHoldInfoText and sosButtonHint.
    */
   public static String sosTransmitHoldLabel() { return german ? "SOS · Sendetaste (3 s halten)": "SOS · transmit (hold for 3 s)"; }
   public static String shutDownAppLabel() { return german ? "App vollständig ausschalten": "Shut down app"; }
   public static String sendPlaceAsQthOption() { return german ? "Ort als QTH mitsenden": "Send place name as QTH"; }
   public static String dprsDuringPttOption() { return german ? "D-PRS bei Sprach-PTT": "D-PRS during voice PTT"; }
   public static String aprsIsEveryMinuteOption() { return german ? "APRS-IS · jede Minute": "APRS-IS · every minute"; }
   public static String aprsCallsignPasscodeLabel() { return german ? "APRS-Rufzeichen / Passcode": "APRS callsign / passcode"; }
   public static String gpsLocationAccessLabel() { return german ? "GPS / Standortfreigabe": "GPS / location access"; }
   public static String aprsCallsignHint() { return german ? "Eigenes APRS-Rufzeichen mit SSID": "Your APRS callsign with SSID"; }
   public static String sosButtonHint() { return german ? "SOS drei Sekunden halten. Kurzer Tipp: Stimme/Hörprobe. STOP beendet die Aussendung.": "Hold SOS for three seconds. Tap for voice and preview. STOP ends transmission."; }
   public static String sosVoiceMessageTitle() { return german ? "SOS · SPRACHANSAGE": "SOS · VOICE MESSAGE"; }
   /**
    * 5 % steps over 0 to 100 give 21 positions, as in receiveVolumeAllModesHint.
    */
   public static String volumeStepsTitle() { return german ? "LAUTSTÄRKE · 5-%-RASTEN": "VOLUME · 5% STEPS"; }
   public static String sosCancelledDisconnectedMessage() { return german ? "SOS abgebrochen: Funkverbindung oder Rufzeichen geändert": "SOS cancelled: radio disconnected"; }
   public static String sosCancelledPositionExpiredMessage() { return german ? "SOS abgebrochen: Position inzwischen veraltet. Bitte erneut auslösen.": "SOS cancelled: position expired"; }
   public static String couldNotStartSosMessage() { return german ? "SOS konnte nicht gestartet werden": "Could not start SOS"; }
   public static String aprsCouldNotStartMessage() { return german ? "APRS konnte nicht starten · Standortfreigabe prüfen": "APRS could not start · check location access"; }
   public static String gpsSearchBadge() { return german ? "GPS SUCHE": "GPS SEARCH"; }
   public static String transmittingBadge() { return german ? "SENDET": "TRANSMITTING"; }
   public static String receiveOnlyBadge() { return german ? "NUR EMPFANG": "RECEIVE ONLY"; }
   /**
    * Begins with ". " so it closes the previous sentence before the value: "Radio: idle", this
    * prefix and "40" give "Radio: idle. Volume 40".
    */
   public static String volumePrefix() { return german ? ". Lautstärke ": ". Volume "; }
   public static String aprsIsPasscodeHint() { return german ? "Eigener APRS-IS-Passcode": "Your APRS-IS passcode"; }
   public static String connectedBadge() { return german ? "VERBUNDEN": "CONNECTED"; }
   /**
    * Uses three ASCII periods, while most other waiting texts here use the single ellipsis
    * character.
    */
   public static String connectingBadge() { return german ? "VERBINDE...": "CONNECTING..."; }
   public static String enableMicrophoneKeyHint() { return german ? "MIKROFON FREIGEBEN: TASTE 6": "ENABLE MICROPHONE: KEY 6"; }
   public static String connectVolumeKeyHint() { return german ? "7 VERBINDEN | 0 LAUTSTARKE": "7 CONNECT | 0 VOLUME"; }
   public static String straightLineLabel() { return german ? "Luftlinie": "Straight-line distance"; }
   /**
    * +12 dB is the upper end of the −12…12 band range given in the tone control labels.
    */
   public static String txEqBoostLimitedMessage() { return german ? "TX-EQ: Anhebung wurde am EQ-Endanschlag (+12 dB) begrenzt.": "TX EQ: boost limited to +12 dB."; }
   public static String appLogoDescription() { return german ? "Digitalfunke – D-Emblem und Schriftzug, by N0CALL": "Digital radio – D emblem and controls"; }
   public static String exitAppDescription() { return german ? "App vollständig beenden, Funk und APRS ausschalten": "Exit the app and stop radio operation"; }
   public static String dashboardDescription() { return german ? "Dashboard: aktuell eingeloggte Stationen": "Dashboard: connected stations"; }
   public static String lastReceivedLabel() { return german ? "RX · Zuletzt empfangen": "RX · Last received"; }
   public static String sharePositionEvery60Sec() { return german ? "Position alle 60 Sekunden öffentlich senden": "Share your position publicly every 60 seconds"; }
   public static String chooseServerLabel() { return german ? "Server wählen": "Choose server"; }
   public static String sendLocationLabel() { return german ? "Ort mitsenden": "Send location"; }
   public static String receiveVolumeTitle() { return german ? "EMPFANGSLAUTSTÄRKE": "RECEIVE VOLUME"; }
   /**
    * 75 characters per minute is 15 words per minute under the usual five-characters-per-word
    * Morse convention, since 75 / 5 = 15.
    */
   public static String send73MorseDescription() { return german ? "73 mit 75 Zeichen pro Minute morsen": "Send 73 in Morse at 75 characters per minute"; }
   public static String sosButtonDescription() { return german ? "SOS: drei Sekunden halten. Antippen für Stimme und lokale Hörprobe. Während SOS antippen zum Abbrechen.": "Hold SOS for three seconds. Tap for voice and local preview. Tap during SOS to cancel."; }
   public static String speakerLevelInactiveText() { return german ? "Android-Lautsprecherpegel: noch nicht aktiv": "Android speaker level: inactive"; }
   public static String notRunYetText() { return german ? "Noch nicht ausgeführt": "Not run yet"; }
   public static String speakerLevelPrefix() { return german ? "Android-Lautsprecherpegel: ": "Android speaker level: "; }
   /**
    * Space-led suffixes that qualify a level: speakerLevelPrefix, "15" and this suffix give
    * "Android speaker level: 15 · maximum"; limitedBySystemSuffix is used the same way.
    */
   public static String maximumSuffix() { return german ? " · Maximum": " · maximum"; }
   public static String limitedBySystemSuffix() { return german ? " · vom System begrenzt": " · limited by system"; }
   public static String aprsLocationSharingLabel() { return german ? "APRS · öffentliche Standortsendung": "APRS · public location sharing"; }
   public static String androidLevelPrefix() { return german ? "Android-Pegel: ": "Android level: "; }
   public static String audioNotReadyMessage() { return german ? "Audio nicht bereit": "Audio not ready"; }
   /**
    * The plain message stands alone, while connectionFailedPrefix has a trailing ": " for a
    * reason.
    */
   public static String connectionFailedMessage() { return german ? "Verbindung fehlgeschlagen": "Connection failed"; }
   public static String microphoneInputPrefix() { return german ? "Mikrofoneingabe ": "Microphone input "; }
   /**
    * Ends with ": " for a device name; audioOutputDevicePrefix has the same form.
    */
   public static String audioInputPrefix() { return german ? "Audioeingang: ": "Audio input: "; }
   /**
    * Ends with a space, not a colon, so the word after it continues the phrase.
    */
   public static String speakerOutputPrefix() { return german ? "Lautsprecherausgabe ": "Speaker output "; }
   public static String audioOutputDevicePrefix() { return german ? "Audioausgang: ": "Audio output: "; }
   public static String notificationSubtitle() { return german ? "M17 / APRS · PTT in der App": "M17 / APRS · in-app PTT"; }
   public static String foregroundServicePrefix() { return german ? "Vordergrunddienst: ": "Foreground service: "; }
   public static String speakerSelectionRejectedMessage() { return german ? "Android hat die Außenlautsprecher-Auswahl abgelehnt": "Android rejected speaker selection"; }
   public static String audioInputLabel() { return german ? "Audioeingang": "Audio input"; }
   public static String speakerUnavailableForCommunicationMessage() { return german ? "Außenlautsprecher nicht als Kommunikationsgerät verfügbar": "Speaker unavailable for communication"; }
   /**
    * Ends with a colon and no space, unlike speakerPrefix, which adds the space itself.
    */
   public static String speakerColonLabel() { return german ? "Außenlautsprecher:": "Speaker:"; }
   public static String speakerRejectedForOutputMessage() { return german ? "Außenlautsprecher für Audioausgabe abgelehnt": "Speaker rejected for audio output"; }
   public static String builtInSpeakerUnavailableMessage() { return german ? "Eingebauter Außenlautsprecher nicht verfügbar": "Built-in speaker unavailable"; }
   public static String speakerPrefix() { return german ? "Außenlautsprecher: ": "Speaker: "; }
   public static String bluetoothScanFailedPrefix() { return german ? "Bluetooth-Suche fehlgeschlagen (": "Bluetooth scan failed ("; }
   public static String bleDeviceLabel() { return german ? "BLE-Gerät": "BLE device"; }
   public static String findingNewLocationMessage() { return german ? "Ermittle neuen Ort …": "Finding new location…"; }
   public static String lookingUpPlaceNameMessage() { return german ? "Ortsname wird ermittelt …": "Looking up place name…"; }
   public static String placeNameUnavailableMessage() { return german ? "Ortsname aus oder nicht verfügbar": "Place name disabled or unavailable"; }
   /**
    * Ends with \n in both languages, so text appended after it starts on the next line.
    */
   public static String audioOutputBuiltInOnlyText() { return german ? "Audioausgang: immer eingebauter Außenlautsprecher\n": "Audio output: built-in loudspeaker only\n"; }
   public static String positionTooImpreciseMessage() { return german ? "Position zu ungenau · keine Ortsdaten senden": "Position too imprecise · no place name"; }
   public static String locationUnavailableMessage() { return german ? "Ort nicht verfügbar · keine Ortsdaten senden": "Location unavailable · no place name"; }
   public static String positionChangedMessage() { return german ? "Position geändert · Ort wird neu ermittelt …": "Position changed · updating place name"; }
   public static String noCurrentPlaceNameMessage() { return german ? "Kein aktueller Ortsname · keine Ortsdaten senden": "No current place name · no location sent"; }
   public static String noGeocoderMessage() { return german ? "Kein Android-Ortsdienst verfügbar; APRS-GPS bleibt möglich.": "No Android geocoder available"; }
   public static String locationPermissionRequiredMessage() { return german ? "Standortfreigabe erforderlich.": "Location permission required."; }
   public static String noLocationProviderMessage() { return german ? "Kein freigegebener Standortanbieter verfügbar.": "No permitted location provider"; }
   public static String placeNameOnlyOffLabel() { return german ? "Aus · Nur Ortsname, keine Koordinaten": "Off · place name only, no coordinates"; }
   public static String toneSequenceTimedOutMessage() { return german ? "Tonfolge wegen Zeitüberschreitung abgebrochen": "Tone sequence timed out"; }
   public static String noButtonConnectedMessage() { return german ? "Keine Taste verbunden": "No button connected"; }
   public static String lowerOtherMediaOption() { return german ? "Andere Medien bei RX/PTT absenken (Audiofokus)": "Lower other media during RX/PTT (audio focus)"; }
   public static String readyToConnectMessage() { return german ? "Bereit zum Verbinden · Taste drücken und halten": "Ready to connect · press and hold button"; }
   public static String keepHoldingSuffix() { return german ? " · Taste weiter halten": " · keep holding the button"; }
   public static String bluetoothUnavailableMessage() { return german ? "Bluetooth nicht verfügbar": "Bluetooth unavailable"; }
   public static String connectionFailedPrefix() { return german ? "Verbindung fehlgeschlagen: ": "Connection failed: "; }
   public static String notConnectedHoldButtonMessage() { return german ? "Keine Verbindung. Taste bei der Suche und Verbindung gedrückt halten.": "Not connected. Hold the button while scanning and connecting."; }
   public static String pressReleaseDetectedMessage() { return german ? "Drücken und Loslassen erkannt. Speichern aktiviert die Taste.": "Press and release detected."; }
   public static String pressedReleaseNowLabel() { return german ? "GEDRÜCKT · jetzt loslassen": "PRESSED · release now"; }
   public static String releasedPressOnceLabel() { return german ? "LOSGELASSEN · einmal drücken und loslassen": "RELEASED · press and release once"; }
   public static String couldNotStartPttMessage() { return german ? "PTT konnte nicht gestartet werden": "Could not start PTT"; }
   public static String unknownButtonSignalMessage() { return german ? "Unbekanntes Tastensignal – keine Aussendung": "Unknown button signal – no transmission"; }
   public static String localToneOptionLabel() { return german ? "Lokale Connect-/PTT-/RX-Signaltöne": "Local connection, PTT and RX tones"; }
   /**
    * Names a 15-second scan window in both languages.
    */
   public static String scanningHoldButtonMessage() { return german ? "Suche 15 Sekunden … PTT-Taste gedrückt halten und dann in der Liste wählen.": "Scanning for 15 seconds… Hold PTT button."; }
   public static String cannotScanPrefix() { return german ? "Suche nicht möglich: ": "Cannot scan: "; }
   public static String bleScanUnavailableMessage() { return german ? "BLE-Suche nicht verfügbar": "BLE scan unavailable"; }
   public static String turnOnBluetoothMessage() { return german ? "Bluetooth einschalten – Systemeinstellungen öffnen": "Turn on Bluetooth in system settings"; }
   public static String noBleDevicesFoundMessage() { return german ? "Keine BLE-Geräte gefunden. Taste halten; unter Android 10/11 auch Standort einschalten.": "No BLE devices found. Hold the button while scanning."; }
   public static String scanCompleteMessage() { return german ? "Suche beendet · gewünschte Taste auswählen": "Scan complete · select a button"; }
   public static String savedButtonRemovedMessage() { return german ? "Gespeicherte Taste entfernt": "Saved button removed"; }
   public static String findButtonFirstMessage() { return german ? "Zuerst Taste suchen und verbinden": "Find and connect a button first"; }
   public static String pttButtonTestTitle() { return german ? "PTT-Tastentest – ohne Senden": "PTT button test – no transmission"; }
   public static String buttonTestPressReleaseHint() { return german ? "Taste einmal drücken und loslassen. Erst danach speichern.": "Press and release the button once"; }
   public static String overallMicLevelLabel() { return german ? "Gesamt-Mikrofonpegel: ": "Overall microphone level: "; }
   public static String pttSavedMessage() { return german ? "PTT gespeichert · drücken zum Senden, loslassen zum Beenden": "PTT saved · press to transmit, release to stop"; }
   public static String saveFailedMessage() { return german ? "Speichern fehlgeschlagen": "Save failed"; }
   public static String bluetoothScanDeniedMessage() { return german ? "Bluetooth-Suche wurde nicht freigegeben": "Bluetooth scan permission denied"; }
   public static String blePttInfoText() { return german ? "BLE-PTT FFE0/FFE1 (Testversion). Während der Suche Taste gedrückt halten. Zello für den Test schließen. PTT funktioniert bei geöffneter HFG-App. Nach 60 s wird eine Dauersendung beendet.": "BLE PTT FFE0/FFE1 (test)"; }
   public static String scanBleButtonLabel() { return german ? "BLE-Taste suchen": "Scan for BLE button"; }
   public static String connectSavedButtonLabel() { return german ? "Gespeicherte Taste verbinden": "Connect saved button"; }
   public static String removeButtonLabel() { return german ? "Taste entfernen": "Remove button"; }
   public static String checkingProtocolMessage() { return german ? "Protokoll wird geprüft …": "Checking protocol…"; }
   public static String deviceCheckFailedMessage() { return german ? "Geräteprüfung konnte nicht starten": "Could not start device check"; }
   public static String buttonDetectedDisconnectedMessage() { return german ? "Taste erkannt und getrennt / losgelassen. Speichern aktiviert die Taste.": "Button detected and disconnected / sleeping"; }
   public static String bassSuffix() { return german ? " Tiefen": " Bass"; }
   public static String disconnectedBeforeTestMessage() { return german ? "Verbindung getrennt, noch kein vollständiger Test. Bitte erneut verbinden.": "Disconnected before test completed. Reconnect to try again."; }
   public static String buttonSleepingMessage() { return german ? "Taste getrennt / schläft · erneuter Druck verbindet wieder": "Button disconnected / sleeping · reconnect"; }
   public static String pttSubscriptionRejectedMessage() { return german ? "PTT-Abonnement wurde abgelehnt": "PTT subscription rejected"; }
   public static String pttActiveMessage() { return german ? "PTT aktiv": "PTT active"; }
   public static String openButtonTestSuffix() { return german ? "jetzt Tastentest öffnen und speichern": "open button test now and save"; }
   public static String connectedPrefix() { return german ? "Verbunden: ": "Connected: "; }
   public static String notificationFailedMessage() { return german ? "Benachrichtigung konnte nicht aktiviert werden": "Could not display notification"; }
   public static String pttSubscriptionFailedMessage() { return german ? "PTT-Abonnement fehlgeschlagen": "PTT subscription failed"; }
   /**
    * FFE0 and FFE1 are 16-bit Bluetooth LE UUIDs written in hexadecimal, a service and a
    * characteristic, named in both languages.
    */
   public static String unsupportedBleProfileMessage() { return german ? "Nicht unterstützt: kein BLE-PTT-Profil FFE0/FFE1. Diese Taste benötigt eine andere Anbindung.": "Unsupported: no FFE0/FFE1 BLE PTT profile. This button requires another interface."; }
   public static String waitingForInternetMessage() { return german ? "Warte auf Internetverbindung …": "Waiting for internet…"; }
   public static String midrangeSuffix() { return german ? " Mitten": " Midrange"; }
   public static String networkChangedMessage() { return german ? "Netzwechsel · Verbinde erneut …": "Network changed · reconnecting…"; }
   /**
    * The English text matches retryInSuffix; the German text differs only by a capital N.
    */
   public static String newAttemptInSuffix() { return german ? " · Neuer Versuch in ": " · retry in "; }
   /**
    * In German these suffixes begin with a hyphen so they form a compound with the word in front:
    * "APRS" and this suffix give "APRS-Anmeldung läuft …". In English they begin with a space:
    * "APRS login in progress…". connectionLostSuffix, responseFromSuffix and errorSuffix follow
    * the same rule.
    */
   public static String loginInProgressSuffix() { return german ? "-Anmeldung läuft …": " login in progress…"; }
   public static String connectionLostSuffix() { return german ? "-Verbindung verloren": " connection lost"; }
   public static String responseFromSuffix() { return german ? "-Antwort von ": " response from "; }
   public static String connectedStatusPrefix() { return german ? "Verbunden · ": "Connected · "; }
   /**
    * Starts with a spaced middle dot, so it qualifies a status that names a server, e.g.
    * connectedStatusPrefix, a server name and this suffix.
    */
   public static String receiveOnlySuffix() { return german ? " · Nur Empfang (D-STAR-Registrierung prüfen)": " · receive only (check D-STAR registration)"; }
   /**
    * Starts with a space, as loginRejectedSuffix and serverDisconnectedSuffix do, so a server name
    * placed in front reads as the subject of the sentence.
    */
   public static String serverBusySuffix() { return german ? " ist belegt · später erneut versuchen": " is busy · try again later"; }
   public static String loginRejectedRegistrationSuffix() { return german ? " hat die Anmeldung abgelehnt (D-STAR-Registrierung prüfen)": " rejected login (check D-STAR registration)"; }
   public static String serverDisconnectedSuffix() { return german ? " hat die Verbindung getrennt": " disconnected"; }
   public static String transmissionFailedPrefix() { return german ? "Senden fehlgeschlagen · ": "Transmission failed · "; }
   public static String trebleSuffix() { return german ? " Höhen": " Treble"; }
   public static String loginRejectedSuffix() { return german ? " hat die Anmeldung abgelehnt": " rejected login"; }
   public static String errorSuffix() { return german ? "-Fehler · ": " error · "; }
   /**
    * The figures agree with each other: 9 bytes × 50 frames/s = 450 bytes/s = 3,600 bit/s voice
    * channel; 160 samples × 50 = 8,000 Hz; 8,000 × 16 bits = 128 kbit/s; 3 bytes × 8 × 50 = 1,200
    * bit/s slow data; 3,600 + 1,200 = 4,800 bit/s; lookahead 4 × 20 ms = 80 ms. The German branch
    * indents each line with spaces and the English branch does not.
    */
   public static String technicalInfoText() { return german ? "\n\n        CODEC · SENDEN UND EMPFANGEN\n        xombe 0.1.0 · D-STAR AMBE 2400\n        Sprachdaten: 2.400 bit/s\n        Sprachkanal inkl. Fehlerschutz (FEC): 3.600 bit/s\n        9 Byte Sprachdaten inkl. FEC pro 20-ms-Frame\n        50 Frames pro Sekunde\n        Encoder-Vorausschau: 4 Frames / 80 ms\n        Netzwerk und Audiopuffer verursachen zusätzliche Verzögerung.\n\n        AUDIO\n        PCM: 8.000 Hz · 16 Bit · Mono\n        160 Samples pro Frame · Rohdatenrate 128 kbit/s\n        TX-Equalizer vor der Kodierung\n        RX-Equalizer nach der Dekodierung\n\n        D-STAR UND NETZWERK\n        D-STAR DV: nominal 4.800 bit/s\n        Davon 3.600 bit/s Sprachkanal + 1.200 bit/s Slow Data\n        Slow Data: 3 Byte pro Frame (inkl. Synchronisation)\n        Diese Raten enthalten keinen UDP/IP-Overhead.\n        DExtra, DCS und DPlus über UDP\n        Gesendetes Rufzeichen-Suffix: XMBE\n        Optional: QTH, D-PRS und APRS-IS\n        APRS-IS: TCP · Port 14580\n\n        PLATTFORM\n        Android ab 10 (API 29) · ARM64 / arm64-v8a\n        Oberfläche und Steuerung: Kotlin\n        Native Codec-Anbindung: C++ / JNI · xombe: C\n        App: GPL-3.0-or-later · xombe: MIT\n    ": "\n\nCODEC · TRANSMIT AND RECEIVE\nxombe 0.1.0 · D-STAR AMBE 2400\nVoice: 2,400 bit/s, 3,600 bit/s with FEC\n9 bytes per 20 ms frame, 50 frames/s\nEncoder lookahead: 4 frames / 80 ms, plus network and audio buffering\n\nAUDIO\nPCM: 8 kHz, 16-bit mono, 160 samples/frame, 128 kbit/s\nTX EQ before encoding, RX EQ after decoding\n\nD-STAR AND NETWORK\nDV: 4,800 bit/s including 1,200 bit/s slow data (3 bytes/frame including sync), excluding UDP/IP overhead\nDExtra, DCS and DPlus over UDP · suffix XMBE\nOptional: QTH, D-PRS and APRS-IS (TCP 14580)\n\nPLATFORM\nAndroid 10+ (API 29) · ARM64\nKotlin, C++ / JNI and xombe (C)\nApp: GPL-3.0-or-later · xombe: MIT\n"; }
   public static String selectTerminalIdMessage() { return german ? "Wähle eine D-STAR-Terminal-ID.": "Select a D-STAR terminal ID."; }
   /**
    * 3 to 7 characters plus one terminal ID character makes 8, the 8-character callsign field of
    * D-STAR; enterCallsignMessage allows 3 to 8 for a callsign given in full.
    */
   public static String enterCallsignWithoutTerminalIdMessage() { return german ? "Gib das Rufzeichen ohne Terminal-ID ein (3 bis 7 Zeichen).": "Enter callsign without terminal ID (3–7 characters)."; }
   public static String enterCallsignMessage() { return german ? "Gib dein Amateurfunkrufzeichen mit 3 bis 8 Zeichen ein, z. B. N0CALL.": "Enter your amateur radio callsign (3–8 characters, e.g. N0CALL)."; }
   /**
    * Asks for digits only, so the ID can be parsed as a number.
    */
   public static String enterDstarIdNumberMessage() { return german ? "Gib die D-STAR-ID als Zahl ein.": "Enter D-STAR ID as a number"; }
   public static String voiceFileMissingMessage() { return german ? "Sprachdatei fehlt oder ist zu groß": "Voice file missing or too large"; }
   public static String couldNotReadVoiceFileMessage() { return german ? "Sprachdatei konnte nicht gelesen werden": "Could not read voice file"; }
   public static String speechSynthesisFailedMessage() { return german ? "Sprachausgabe fehlgeschlagen; Offline-Stimme prüfen": "Speech synthesis failed"; }
   public static String localEndToneLabel() { return german ? "Lokaler PTT-Endton / Roger-Beep": "Local end-of-transmission tone / roger beep"; }
   public static String onlyPcmSupportedMessage() { return german ? "Nur unkomprimiertes PCM unterstützt": "Only uncompressed PCM supported"; }
   public static String missingWavPaddingMessage() { return german ? "WAV-Padding fehlt": "Missing WAV padding"; }
   public static String truncatedWavBlockMessage() { return german ? "WAV-Block abgeschnitten": "Truncated WAV block"; }
   public static String speechOutputEmptyMessage() { return german ? "Sprachausgabe ist leer oder zu leise": "Speech output empty or too quiet"; }
   /**
    * The German branch writes the lower bound with a decimal comma (0,1) and the English one with
    * a decimal point (0.1).
    */
   public static String announcementLengthMessage() { return german ? "Ansage muss zwischen 0,1 und 90 Sekunden lang sein": "Announcement must be between 0.1 and 90 seconds"; }
   public static String invalidPcmBlockSizeMessage() { return german ? "Ungültige PCM-Blockgröße": "Invalid PCM block size"; }
   public static String unsupportedWavFormatMessage() { return german ? "WAV-Format nicht unterstützt": "Unsupported WAV format"; }
   public static String incompleteWavMessage() { return german ? "Unvollständiges WAV": "Incomplete WAV"; }
   public static String speechOutputNotPcmMessage() { return german ? "Sprachausgabe liefert kein PCM-WAV": "Speech output is not PCM"; }
   public static String dashboardUnreachablePrefix() { return german ? "Dashboard nicht erreichbar · ": "Dashboard unreachable · "; }
   public static String audioAdjustableHint() { return german ? "Audio · im Betrieb änderbar": "Audio · adjustable while connected"; }
   public static String reloadLabel() { return german ? "Neu laden": "Reload"; }
   public static String bundledListLabel() { return german ? "Mitgelieferte / zuletzt gespeicherte Liste": "Bundled / last saved list"; }
   public static String listTooLargeMessage() { return german ? "Liste zu groß": "List too large"; }
   /**
    * Ends with ": " so a count or time can follow.
    */
   public static String dvrefListUpdatedPrefix() { return german ? "DVRef-Liste aktualisiert: ": "DVRef list updated: "; }
   public static String invalidReflectorListMessage() { return german ? "Ungültige Reflektorliste": "Invalid reflector list"; }
   public static String updateFailedMessage() { return german ? "Offline / Update fehlgeschlagen: gespeicherte Liste bleibt verfügbar": "Offline / update failed"; }
   public static String couldNotSaveSetupStatusMessage() { return german ? "Einrichtungsstatus konnte nicht gespeichert werden": "Could not save setup status"; }
   public static String couldNotSaveSettingsMessage() { return german ? "Einstellungen konnten nicht gespeichert werden": "Could not save settings"; }
   public static String cancelledMessage() { return german ? "Abgebrochen": "Cancelled"; }
   public static String noHtmlDashboardMessage() { return german ? "Kein HTML-Dashboard erhalten": "No HTML dashboard received"; }
   public static String saveLabel() { return german ? "Speichern": "Save"; }
   public static String dashboardRequiresHttpsMessage() { return german ? "Dashboard benötigt HTTPS": "Dashboard requires HTTPS"; }
   /**
    * Begins with " m": "850" and this suffix give "850 m straight-line distance".
    */
   public static String metersStraightLineSuffix() { return german ? " m Luftlinie": " m straight-line distance"; }
   /**
    * A format pattern, not plain text: String.format with 12.34 gives "≈ 12.3 km straight-line
    * distance". %.1f rounds to one decimal and uses the decimal separator of the default locale,
    * so on a German locale it prints "12,3".
    */
   public static String kilometersStraightLineFormat() { return german ? "≈ %.1f km Luftlinie": "≈ %.1f km straight-line distance"; }
   public static String cancelLabel() { return german ? "Abbrechen": "Cancel"; }
   public static String checkAudioLabel() { return german ? "Audio prüfen": "Check audio"; }
   public static String systemDefaultDeviceLabel() { return german ? "System-Standardgerät": "System default device"; }
   /**
    * Returns a file name, not display text: German selects the -de variant and English the plain
    * one. A file must exist under that exact name, case included, for each language.
    */
   public static String changelogFileName() { return german ? "CHANGELOG-de.md": "CHANGELOG.md"; }
   public static String changelogLabel() { return german ? "Changelog · gesamter Projektverlauf": "Changelog · project history"; }
   public static String closeLabel() { return german ? "Schließen": "Close"; }
   public static String audioErrorTitle() { return german ? "Audiofehler": "Audio error"; }
   public static String microphoneUnavailablePrefix() { return german ? "Mikrofon nicht verfügbar · ": "Microphone unavailable · "; }
   public static String microphoneLabel() { return german ? "Mikrofon": "Microphone"; }
   public static String audioOutputPrefix() { return german ? "Audioausgabe · ": "Audio output · "; }
   public static String releasePttBeforeChangeMessage() { return german ? "Während PTT kein TG-/Reflektorwechsel.": "Release PTT before changing talkgroups or reflectors."; }
   public static String noReflectorsInHostList() { return german ? "Keine Reflektoren in der Hostliste.": "No reflectors in the host list."; }
   public static String ysfOnlyReflectorMessage() { return german ? "YSF: DE-Funkfreunde ist der einzige eingerichtete Reflektor.": "YSF: DE-Funkfreunde is the only configured reflector."; }
   public static String checkChannelSelectionMessage() { return german ? "Kanalwechsel prüfen": "Check channel selection"; }
   public static String channelChangeFailedMessage() { return german ? "Kanalwechsel fehlgeschlagen": "Channel change failed"; }
   public static String radioServiceShuttingDownMessage() { return german ? "Der Funkdienst wird noch beendet. Bitte kurz warten.": "The radio service is shutting down. Please wait."; }
   public static String unableToStartConnectionMessage() { return german ? "Verbindung konnte nicht gestartet werden": "Unable to start connection"; }
   public static String forPrefix() { return german ? "Für ": "For "; }
   /**
    * Meant to be joined after forPrefix and a server name: "For ", "X" and this suffix give "For X
    * there is no published dashboard URL. …". The German branch forms the same sentence.
    */
   public static String noDashboardUrlSuffix() { return german ? " ist keine Dashboard-Adresse veröffentlicht. Der Funkserver und seine Dashboard-Webseite können unterschiedliche Adressen haben.": " there is no published dashboard URL. The radio server and dashboard may have different addresses."; }
   public static String internationalCallsignDirectoryLabel() { return german ? "Internationale Rufzeichenliste": "International callsign directory"; }
   public static String downloadRadioIdPrompt() { return german ? "Die öffentliche RadioID-CSV herunterladen? Es werden keine persönlichen Zugangsdaten übertragen.": "Download the public RadioID CSV? No personal credentials will be sent."; }
   public static String downloadLabel() { return german ? "Herunterladen": "Download"; }
   public static String callsignDirectoryUpdatedMessage() { return german ? "Rufzeichenliste aktualisiert.": "Callsign directory updated."; }
   public static String downloadFailedPrefix() { return german ? "Download fehlgeschlagen: ": "Download failed: "; }
   public static String disconnectFailedMessage() { return german ? "Trennen fehlgeschlagen": "Disconnect failed"; }
   /**
    * Ends with "QRV: " so a reflector and module text can be appended. The blank line separates it
    * from the address line above.
    */
   public static String aprsTxCommentText() { return german ? "APRS TX · Positionskommentar\nhttps://github.com/n0call/N0CALL-M17-App\n\nQRV: ": "APRS TX · Position comment\nhttps://github.com/n0call/N0CALL-M17-App\n\nQRV: "; }
   /**
    * Starts with two newlines, so the note appears as a separate paragraph after the text it
    * follows.
    */
   public static String qrvSeparateNote() { return german ? "\n\nQRV wird als separater APRS-Status gesendet.": "\n\nQRV is sent separately as APRS status."; }
   public static String skipLabel() { return german ? "Überspringen": "Skip"; }
   public static String findTgServerLabel() { return german ? "TG-Server suchen": "Find TG server"; }
   public static String reflectorListLabel() { return german ? "Reflektorliste": "Reflector list"; }
   public static String dvrefListLabel() { return german ? "DVRef-Liste": "DVRef list"; }
   public static String enterIdTgReflectorHint() { return german ? "Eigene ID, TG und Reflektor eingeben.": "Enter your ID, talkgroup and reflector."; }
   public static String checkSettingsMessage() { return german ? "Eingaben prüfen": "Check your settings"; }
   public static String noSavedListMessage() { return german ? "Keine gespeicherte Liste. Server manuell eingeben.": "No saved list. Enter the server manually."; }
   public static String reflectorsCountSuffix() { return german ? " Reflektoren": " reflectors"; }
   public static String sourceLastUpdatedLabel() { return german ? "Quelle / Stand": "Source / last updated"; }
   public static String reflectorDataCreditText() { return german ? "Reflektordaten: DVRef · dvref.com · CC BY 4.0; Export: M17 Project\n": "Reflector data: DVRef · dvref.com · CC BY 4.0. Export: M17 Project\n"; }
   public static String reflectorListEmptyMessage() { return german ? "Reflektorliste ist leer. Manuelle Eingabe bleibt möglich.": "The reflector list is empty. You can still enter a server manually."; }
   public static String checkReflectorListMessage() { return german ? "Reflektorliste prüfen": "Check reflector list"; }
   public static String tgMissingFromHostMessage() { return german ? "TG nicht in der Hostliste; Server manuell eintragen.": "TG missing from host list. Enter the server manually."; }
   public static String checkHostListMessage() { return german ? "Hostliste prüfen": "Check host list"; }
   public static String disconnectBeforeChangesMessage() { return german ? "Diesen Modus vor Änderungen bitte trennen. Audio und GPS können im Betrieb geändert werden.": "Disconnect this mode before making changes. Audio and GPS can be adjusted while connected."; }
   public static String assignedFmNetworkIdLabel() { return german ? "Zugewiesene FM-Funknetz-Kennung (CALL-HS)": "Assigned FM network ID (CALL-HS)"; }
   public static String authKeyLabel() { return german ? "Eigener AUTH_KEY": "Your AUTH_KEY"; }
   public static String dnsSrvDomainLabel() { return german ? "DNS-SRV-Domain": "DNS SRV domain"; }
   public static String useManualServerOption() { return german ? "Manuellen Server statt DNS-SRV verwenden": "Use a manual server instead of DNS SRV"; }
   public static String manualServerLabel() { return german ? "Manueller Server": "Manual server"; }
   /**
    * One port number serves both TCP and UDP, so a single field is enough.
    */
   public static String tcpUdpPortLabel() { return german ? "TCP- und UDP-Port": "TCP and UDP port"; }
   /**
    * A comma-separated list, e.g. "1,2,3", through which the arrow keys step.
    */
   public static String tgArrowKeysHint() { return german ? "TG-Liste für Pfeile, mit Komma": "Comma-separated TG list for arrow keys"; }
   /**
    * 24 bits allow IDs from 0 up to 16,777,215, which is 2^24 − 1.
    */
   public static String p25RadioIdLabel() { return german ? "Eigene P25 / Radio-ID (24 Bit)": "Your P25 / Radio ID (24-bit)"; }
   // Negative button opens the release page; any other button toggles the UI language.
   @Override public void onClick(final DialogInterface d, final int which) {
      // ACTION_VIEW with an https Uri leaves the choice of browser to the system. When no app can
      // handle it, startActivity throws ActivityNotFoundException and the address is shown as a
      // long toast instead, without the scheme. The return keeps an update click from also
      // switching the language.
      if(which==DialogInterface.BUTTON_NEGATIVE) { try{ activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://github.com/n0call/N0CALL-M17-App/releases/latest"))); }catch(final ActivityNotFoundException e){ Toast.makeText(activity,"github.com/n0call/N0CALL-M17-App/releases",Toast.LENGTH_LONG).show(); } return; }
      // Writes the inverted value before flipping the field, so both use the same old value: with
      // german false, true is stored and then german becomes true. apply() updates the in-memory
      // preferences at once and writes the file in the background. recreate() then rebuilds the
      // Activity, so its views ask the text methods again and get the new language; other open
      // Activities keep their text until they are rebuilt.
      prefs(activity).edit().putBoolean("de",!german).apply(); german=!german; d.dismiss(); activity.recreate();
   }
}
