/*
 * Stand-in for libdstar_ambe.so, the native D-STAR AMBE codec behind
 * de.calnenia.ptt.codec.NativeAmbeCodec. A plain codec, NOT AMBE: it keeps only the level and
 * pitch of each 20 ms frame and decodes them to a sine tone.
 *
 * Frame (9 bytes): 0-1 RMS of the 160 samples, unsigned 16-bit big-endian (0..32767);
 * 2-3 pitch in Hz = zero crossings x 25, unsigned 16-bit big-endian; 4 = 0x5A marker; 5-8 = 0.
 * All nine bytes zero is silence. The encoder lags by DELAY frames (a FIFO that starts with
 * silence frames after a reset). The decoder plays a sine of the pitch with amplitude RMS x sqrt 2,
 * phase continuous across frames; a frame without marker or with level 0 decodes to silence.
 * decodeLost fades the last decoded tone out once, then gives silence.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <string.h>

#define SAMPLES 160
#define BYTES 9
#define DELAY 4
#define MARKER 0x5A
#define RATE 8000.0
#define TWO_PI 6.283185307179586
#define SQRT2 1.4142135623730951

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char fifo[DELAY][BYTES]; /* frames waiting to leave the encoder */
static int fifoNext;                     /* oldest frame, the next one out */
static double phase, lastAmplitude, lastPitch;

static void encodeFrame(const jshort *pcm, int count, unsigned char *out) {
    double sum = 0;
    int crossings = 0;
    for (int i = 0; i < count; i++) {
        sum += (double)pcm[i] * pcm[i];
        if (i > 0 && (pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
    }
    int rms = count > 0 ? (int)lround(sqrt(sum / count)) : 0;
    if (rms > 32767) rms = 32767;
    memset(out, 0, BYTES);
    if (rms == 0) return;
    int pitch = crossings * 25;
    out[0] = (unsigned char)(rms >> 8);
    out[1] = (unsigned char)rms;
    out[2] = (unsigned char)(pitch >> 8);
    out[3] = (unsigned char)pitch;
    out[4] = MARKER;
}

/* Writes a tone starting at the kept phase; fade ramps the amplitude down to 0 over the frame. */
static void tone(jshort *pcm, double amplitude, double pitch, int fade) {
    double step = TWO_PI * pitch / RATE;
    for (int i = 0; i < SAMPLES; i++) {
        double gain = fade ? 1.0 - (double)(i + 1) / SAMPLES : 1.0;
        double v = amplitude * gain * sin(phase);
        pcm[i] = (jshort)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
        phase = fmod(phase + step, TWO_PI);
    }
}

JNIEXPORT jbyteArray JNICALL Java_de_calnenia_ptt_codec_NativeAmbeCodec_nativeEncode(JNIEnv *env, jobject self, jshortArray pcm) {
    jshort samples[SAMPLES] = {0};
    jsize count = (*env)->GetArrayLength(env, pcm);
    if (count > SAMPLES) count = SAMPLES;
    (*env)->GetShortArrayRegion(env, pcm, 0, count, samples);
    unsigned char frame[BYTES], out[BYTES];
    encodeFrame(samples, count, frame);
    pthread_mutex_lock(&lock);
    memcpy(out, fifo[fifoNext], BYTES);
    memcpy(fifo[fifoNext], frame, BYTES);
    fifoNext = (fifoNext + 1) % DELAY;
    pthread_mutex_unlock(&lock);
    jbyteArray result = (*env)->NewByteArray(env, BYTES);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, BYTES, (const jbyte *)out);
    return result;
}

JNIEXPORT jshortArray JNICALL Java_de_calnenia_ptt_codec_NativeAmbeCodec_nativeDecode(JNIEnv *env, jobject self, jbyteArray ambe) {
    unsigned char frame[BYTES] = {0};
    jsize count = (*env)->GetArrayLength(env, ambe);
    (*env)->GetByteArrayRegion(env, ambe, 0, count < BYTES ? count : BYTES, (jbyte *)frame);
    int level = frame[0] << 8 | frame[1], pitch = frame[2] << 8 | frame[3];
    jshort pcm[SAMPLES] = {0};
    pthread_mutex_lock(&lock);
    if (frame[4] == MARKER && level > 0) {
        lastAmplitude = level * SQRT2;
        lastPitch = pitch;
        tone(pcm, lastAmplitude, lastPitch, 0);
    } else {
        lastAmplitude = 0;
    }
    pthread_mutex_unlock(&lock);
    jshortArray result = (*env)->NewShortArray(env, SAMPLES);
    if (result) (*env)->SetShortArrayRegion(env, result, 0, SAMPLES, pcm);
    return result;
}

JNIEXPORT jint JNICALL Java_de_calnenia_ptt_codec_NativeAmbeCodec_nativeEncoderDelayFrames(JNIEnv *env, jobject self) {
    return DELAY;
}

JNIEXPORT jshortArray JNICALL Java_de_calnenia_ptt_codec_NativeAmbeCodec_nativeDecodeLost(JNIEnv *env, jobject self) {
    jshort pcm[SAMPLES] = {0};
    pthread_mutex_lock(&lock);
    if (lastAmplitude > 0) tone(pcm, lastAmplitude, lastPitch, 1);
    lastAmplitude = 0;
    pthread_mutex_unlock(&lock);
    jshortArray result = (*env)->NewShortArray(env, SAMPLES);
    if (result) (*env)->SetShortArrayRegion(env, result, 0, SAMPLES, pcm);
    return result;
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_codec_NativeAmbeCodec_nativeReset(JNIEnv *env, jobject self, jboolean encoder) {
    pthread_mutex_lock(&lock);
    if (encoder) {
        memset(fifo, 0, sizeof fifo);
        fifoNext = 0;
    } else {
        phase = lastAmplitude = lastPitch = 0;
    }
    pthread_mutex_unlock(&lock);
}
