/*
 * Turns text into PCM samples by having Android's TextToSpeech write a temporary WAV file and then
 * decoding it, using only installed offline German voices, with the chosen voice name kept in
 * preferences under "sosVoice". The engine starts asynchronously, and `ready`/`problem` are set
 * from its init callback on the main looper. `synthesize` cancels any earlier work, records a Job
 * carrying the current generation, arms a 20 s timeout and asks the engine for the file. `onDone`
 * matches the job on the main thread, the single worker reads and decodes the file, and the result
 * is posted back. `cancel` bumps the generation so that any callback already in flight is dropped,
 * and `close` is final.
 */
package de.calnenia.ptt

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** Synthesizes text to PCM samples with an installed German offline voice | Synthetisiert Text mit einer installierten deutschen Offline-Stimme zu PCM-Samples */
class SosSpeech(context: Context, private val preferences: SharedPreferences) : AutoCloseable {
    /**
     * `id` ties engine callbacks to this request, and `generation` is a snapshot that is compared
     * again before delivery.
     */
    private data class Job(val id: String, val file: File, val generation: Int, val result: (ShortArray) -> Unit, val failed: (String) -> Unit)

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val cache: File = context.cacheDir
    private var engine: TextToSpeech? = null
    /**
     * Stays false until the init callback reports SUCCESS; until then `voices()` is empty and
     * `synthesize` fails at once.
     */
    private var ready = false
    private var closed = false
    /**
     * Raised by every `cancel`, so a job holding an older value is stale.
     */
    private var generation = 0
    private var job: Job? = null
    var problem: String = Language.loadingSpeechEngineMessage()
        private set

    init {
        // Remove leftover sos-*.wav temp files | Übrig gebliebene sos-*.wav-Dateien entfernen
        cache.listFiles()?.forEach { if (it.name.startsWith("sos-") && it.extension == "wav") it.delete() }
        // Posted to main and ignored after `close`, so a late init cannot mark a closed instance
        // ready.
        engine = TextToSpeech(context.applicationContext) { status -> main.post {
            if (!closed) {
                ready = status == TextToSpeech.SUCCESS
                problem = if (ready) Language.germanOfflineVoiceChoice() else Language.speechSynthesisUnavailableMessage()
            }
        } }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) = Unit
                // Ids other than the live job's, such as the preview's "probe", are ignored. The
                // timeout is removed before the worker reads, so it cannot fail a job that is
                // being decoded.
                override fun onDone(id: String?) { main.post { val current = this@SosSpeech.job?.takeIf { it.id == id } ?: return@post; main.removeCallbacks(timeout); worker.execute {
                    // Worker reads, main/generation validates; a delayed callback can never start a newer audio | Worker liest, Main/Generation entscheidet; Spätantwort kann keine neuere Aussendung starten
                    val decoded = runCatching { require(current.file.length() in 44L..SpeechWave.MAX_BYTES) { Language.voiceFileMissingMessage() }; SpeechWave.decode(current.file.readBytes()) }
                    // The file is deleted on the worker in every case; the result is delivered
                    // only if the instance is open, the generation is unchanged and the job is
                    // still the same object.
                    current.file.delete(); main.post { if (closed || current.generation != generation || this@SosSpeech.job != current) return@post; this@SosSpeech.job = null; decoded.fold(current.result) { current.failed(it.message ?: Language.couldNotReadVoiceFileMessage()) } }
                } } }
                // Only the live job's id reaches `fail`.
                @Deprecated("Legacy TTS error callback") override fun onError(id: String?) { main.post { job?.takeIf { it.id == id }?.let { fail(it, message = Language.speechSynthesisFailedMessage()) } } }
                override fun onError(id: String?, errorCode: Int) { onError(id) }
            })
        }
    }

    private val timeout = Runnable { job?.let { fail(it, message = Language.speechSynthesisTimeoutMessage()) } }

    /**
     * Keeps German, non-network voices not flagged as not installed. They are ordered with de-DE
     * first, then by higher quality, then by name, so a de-AT voice of any quality follows every
     * de-DE voice.
     */
    fun voices(): List<Voice> = if (!ready || closed) emptyList() else engine?.voices.orEmpty().filter { it.locale.language == "de" && !it.isNetworkConnectionRequired && it.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED).not() }.sortedWith(compareByDescending<Voice> { it.locale.country == "DE" }.thenByDescending { it.quality }.thenBy { it.name })

    fun selected(): Voice? {
        // Null when nothing is stored, or the stored voice is no longer listed, or the engine is
        // not ready.
        return voices().firstOrNull { it.name == preferences.getString("sosVoice", null) }
    }

    /**
     * `require` throws IllegalArgumentException for a voice not in `voices()`.
     */
    fun choose(voice: Voice) { require(voices().any { it.name == voice.name }); preferences.edit().putString("sosVoice", voice.name).apply(); engine?.setVoice(voice) }

    /**
     * Cancels synthesis first; speech under id "probe" never matches a job, and `error` throws
     * IllegalStateException if `speak` returns ERROR.
     */
    fun preview(voice: Voice) { cancel(); engine?.let { require(voices().any { it.name == voice.name }); it.setVoice(voice); it.setSpeechRate(.85f); it.setPitch(1f); if (it.speak(Language.localPreviewSampleText(), TextToSpeech.QUEUE_FLUSH, Bundle(), "probe") == TextToSpeech.ERROR) error(Language.couldNotStartPreviewMessage()) } }

    fun synthesize(text: String, result: (ShortArray) -> Unit, failed: (String) -> Unit) {
        // Cancels first, so callbacks of the previous job become stale.
        cancel()
        val tts = engine; val selected = selected()
        // `failed` runs synchronously here, and no file or timeout is created.
        if (tts == null || selected == null || !ready) return failed(Language.installGermanVoiceFirstMessage())
        if (tts.setVoice(selected) == TextToSpeech.ERROR) return failed(Language.selectedVoiceUnavailableMessage())
        tts.setSpeechRate(.85f); tts.setPitch(1f)
        // The "sos-" prefix and ".wav" suffix match the cleanup in `init`, so files left behind
        // are removed on the next start.
        val id = UUID.randomUUID().toString(); val file = File.createTempFile("sos-", ".wav", cache)
        val current = Job(id, file, generation, result, failed)
        job = current
        // Engines may never call back; give up after 20 s | Engines antworten evtl. nie; nach 20 s abbrechen
        main.postDelayed(timeout, 20_000)
        // An immediate ERROR goes through `fail`, which cancels, so the timeout is removed and the
        // file deleted.
        if (tts.synthesizeToFile(text, Bundle(), file, id) == TextToSpeech.ERROR) fail(current, message = Language.couldNotCreateVoiceFileMessage())
    }

    /** Only the live job may fail, preventing stale callbacks from killing a newer attempt | Nur der aktuelle Auftrag darf scheitern, damit veraltete Rückmeldungen einen neueren Versuch nicht abbrechen */
    private fun fail(current: Job, message: String) { if (job != current) return; cancel(); current.failed(message) }

    /** Invalidates enqueued/hung callbacks synchronously | Macht gestartete oder hängende Rückmeldungen sofort ungültig */
    fun cancel() { generation++; main.removeCallbacks(timeout); engine?.stop(); job?.file?.delete(); job = null }

    override fun close() {
        // Repeated calls return early. Once `closed` is set, every posted callback that checks it
        // returns without effect.
        if (closed) return; closed = true; cancel(); ready = false; engine?.shutdown(); engine = null; worker.shutdownNow()
    }
}
