/*
 * Stands in for Android's TextToSpeech engine on the Robolectric host. Robolectric's own shadow never
 * reports the engine ready, lists no voices and writes the bare text into synthesizeToFile's file.
 * This one reports SUCCESS to the init listener, offers one German offline voice and speaks the text
 * into a real PCM WAV with Debian's espeak-ng (installed by .ci/run), then reports done or error to
 * the utterance listener from a worker thread, as an engine does.
 */
package de.calnenia.ptt.stubs;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {
    public static final Voice GERMAN = new Voice("de-DE-espeak", Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());

    @Implementation
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Set<Voice> getVoices() { return Collections.singleton(GERMAN); }

    @Implementation
    protected int synthesizeToFile(CharSequence text, android.os.Bundle params, File file, String id) {
        UtteranceProgressListener listener = getUtteranceProgressListener();
        new Thread(() -> {
            boolean spoken;
            try {
                spoken = new ProcessBuilder("espeak-ng", "-v", "de", "-w", file.getAbsolutePath(), text.toString())
                        .redirectErrorStream(true).start().waitFor() == 0;
            } catch (Exception e) {
                spoken = false;
            }
            if (listener == null) return;
            if (spoken) listener.onDone(id); else listener.onError(id, TextToSpeech.ERROR_SYNTHESIS);
        }, "HostTextToSpeech").start();
        return TextToSpeech.SUCCESS;
    }
}
