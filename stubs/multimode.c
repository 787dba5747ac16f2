/*
 * Stand-in for libmultimode.so, the native multimode engine behind de.calnenia.ptt.MultiNative.
 * A plain engine: it speaks no radio protocol (no M17, DMR, Zello, TETRA, SvxReflector). It keeps
 * the config text it was given, per-mode state for the nine modes of MultiNative.names, and a
 * parrot: audio captured while PTT is held is played back through nPlayback after release.
 * nSnapshot reports that state as JSON; nSelfTest runs a tone through the parrot path.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MODES 9
#define M17 3
#define RATE 8000
#define PARROT_MAX (60 * RATE)

typedef struct { int active, tx, rx; double level; char status[16], caller[16], time[12], error[64], link[64]; } Mode;
typedef struct { jshort *data; int capacity, length, position; } Parrot;
typedef struct { char *text; size_t length, capacity; } Text;

static const char *const NAMES[MODES] = {"D-STAR", "DMR", "YSF", "M17", "NXDN", "ZELLO", "TETRA", "FM/SVX", "P25"};
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Mode modes[MODES];
static char folder[1024], *config, callsign[16], m17Name[16] = "M17-M17";
static int m17Module = 2, volume = 65, muted, selected = M17, audioReady, scan, stopping, directory;
static int pttMode = -1, replayMode = -1, morseMode = -1;
static long long morseUntil, underruns;
static int gpsOn;
static double gpsLat, gpsLon, gpsAccuracy;
static jshort parrotData[PARROT_MAX];
static Parrot parrot = {parrotData, PARROT_MAX, 0, 0};

static void add(Text *t, const char *format, ...) {
    va_list args;
    va_start(args, format);
    int n = vsnprintf(NULL, 0, format, args);
    va_end(args);
    if (t->length + n + 1 > t->capacity) {
        t->capacity = (t->length + n + 1) * 2;
        t->text = realloc(t->text, t->capacity);
    }
    va_start(args, format);
    vsnprintf(t->text + t->length, n + 1, format, args);
    va_end(args);
    t->length += n;
}

static void addString(Text *t, const char *s) {
    add(t, "\"");
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') add(t, "\\%c", *s);
        else if ((unsigned char)*s < 0x20) add(t, "\\u%04x", *s);
        else add(t, "%c", *s);
    }
    add(t, "\"");
}

/* printf's %f follows the process locale (a German one writes a comma), JSON needs a point. */
static void addFixed(Text *t, double v, int decimals) {
    long long scale = 1;
    for (int i = 0; i < decimals; i++) scale *= 10;
    long long units = llround(fabs(v) * scale);
    add(t, "%s%lld.%0*lld", v < 0 && units ? "-" : "", units / scale, decimals, units % scale);
}

static long long nowMillis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void stamp(Mode *m) {
    time_t t = time(NULL);
    struct tm local;
    localtime_r(&t, &local);
    strftime(m->time, sizeof m->time, "%H:%M:%S", &local);
}

static double peak(const jshort *pcm, int count) {
    int top = 0;
    for (int i = 0; i < count; i++) if (abs(pcm[i]) > top) top = abs(pcm[i]);
    return top / 32768.0;
}

static int parrotWrite(Parrot *p, const jshort *pcm, int count) {
    int n = count < p->capacity - p->length ? count : p->capacity - p->length;
    memcpy(p->data + p->length, pcm, n * sizeof *pcm);
    p->length += n;
    return n;
}

/* Copies the next recorded samples into pcm at the given gain; returns how many there were. */
static int parrotRead(Parrot *p, jshort *pcm, int count, double gain) {
    int n = count < p->length - p->position ? count : p->length - p->position;
    for (int i = 0; i < n; i++) {
        double v = p->data[p->position + i] * gain;
        pcm[i] = (jshort)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    p->position += n;
    return n;
}

/* Length of "73" in Morse, timed as SignalPlans: 500 ms silence around the tones. */
static int morseMillis(void) {
    const char *words[] = {"--...", "...--"};
    int ms = 1000;
    for (int w = 0; w < 2; w++) {
        for (const char *s = words[w]; *s; s++) ms += (*s == '.' ? 80 : 240) + (s[1] ? 80 : 0);
        if (w < 1) ms += 240;
    }
    return ms;
}

/* Ends a finished Morse transmission; every entry point that reads tx calls this first. */
static void tick(void) {
    if (morseMode >= 0 && nowMillis() >= morseUntil) {
        modes[morseMode].tx = 0;
        morseMode = -1;
    }
}

static void linkMode(int mode) {
    Mode *m = &modes[mode];
    m->active = 1;
    m->error[0] = 0;
    snprintf(m->status, sizeof m->status, "CONNECTED");
    if (mode == M17) snprintf(m->link, sizeof m->link, "%s %c", m17Name, 'A' + m17Module);
    else snprintf(m->link, sizeof m->link, "%s", NAMES[mode]);
    stamp(m);
}

static void unlinkMode(int mode) {
    Mode *m = &modes[mode];
    m->active = m->tx = m->rx = 0;
    m->level = 0;
    m->link[0] = m->error[0] = 0;
    snprintf(m->status, sizeof m->status, "DISCONNECTED");
    if (pttMode == mode) pttMode = -1;
    if (replayMode == mode) replayMode = -1;
    if (morseMode == mode) morseMode = -1;
}

/* Points at the value of "key": in the JSON text, or NULL when the key is absent. */
static const char *find(const char *json, const char *key) {
    char pattern[40];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    for (const char *p = strstr(json, pattern); p; p = strstr(p + 1, pattern)) {
        const char *v = p + strlen(pattern);
        while (*v == ' ' || *v == '\t' || *v == '\n' || *v == '\r') v++;
        if (*v != ':') continue;
        for (v++; *v == ' ' || *v == '\t' || *v == '\n' || *v == '\r'; v++) {}
        return v;
    }
    return NULL;
}

/* Each reader returns 0 when the key is absent, 1 when read, -1 when the value is not valid. */
static int readString(const char *json, const char *key, char *out, size_t size) {
    const char *v = find(json, key);
    if (!v) return 0;
    if (*v++ != '"') return -1;
    size_t n = 0;
    for (; *v && *v != '"'; v++) {
        if (*v == '\\' && v[1]) v++;
        if (n + 1 >= size) return -1;
        out[n++] = *v;
    }
    out[n] = 0;
    return *v == '"' ? 1 : -1;
}

static int readInt(const char *json, const char *key, int low, int high, int *out) {
    const char *v = find(json, key);
    if (!v) return 0;
    char *end;
    long n = strtol(v, &end, 10);
    if (end == v || n < low || n > high) return -1;
    *out = (int)n;
    return 1;
}

static int readBool(const char *json, const char *key, int *out) {
    const char *v = find(json, key);
    if (!v) return 0;
    if (!strncmp(v, "true", 4)) *out = 1;
    else if (!strncmp(v, "false", 5)) *out = 0;
    else return -1;
    return 1;
}

#define LETTERS_DIGITS "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/* "" (not set) or 3 to 9 of A-Z, 0-9 and '/'. */
static int validCallsign(const char *s) {
    size_t n = strlen(s);
    return !n || (n >= 3 && n <= 9 && strspn(s, LETTERS_DIGITS "/") == n);
}

/* "" (not set) or (M17-|URF|VEX)[A-Z0-9]+, at most 9 characters. */
static int validReflector(const char *s) {
    size_t prefix = !strncmp(s, "M17-", 4) ? 4 : !strncmp(s, "URF", 3) || !strncmp(s, "VEX", 3) ? 3 : 0;
    size_t n = strlen(s);
    return !n || (prefix && n > prefix && n <= 9 && strspn(s + prefix, LETTERS_DIGITS) == n - prefix);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    for (int i = 0; i < MODES; i++) unlinkMode(i);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nInit(JNIEnv *env, jclass type, jstring path) {
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    if (!text) return;
    pthread_mutex_lock(&lock);
    snprintf(folder, sizeof folder, "%s", text);
    stopping = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, text);
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nConfigure(JNIEnv *env, jclass type, jstring json) {
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    if (!text) return;
    char call[16] = "", name[16] = "M17-M17";
    int module = 2, vol = 65, mute = -1;
    const char *bad = NULL;
    if (readString(text, "callsign", call, sizeof call) < 0 || !validCallsign(call)) bad = "callsign";
    else if (readString(text, "m17Name", name, sizeof name) < 0 || !validReflector(name)) bad = "m17Name";
    else if (readInt(text, "m17Module", 0, 25, &module) < 0) bad = "m17Module";
    else if (readInt(text, "volume", 0, 100, &vol) < 0) bad = "volume";
    else if (readBool(text, "mute", &mute) < 0) bad = "mute";
    if (!bad) {
        pthread_mutex_lock(&lock);
        free(config);
        config = strdup(text);
        snprintf(callsign, sizeof callsign, "%s", call);
        snprintf(m17Name, sizeof m17Name, "%s", *name ? name : "M17-M17");
        m17Module = module;
        volume = vol;
        if (mute >= 0) muted = mute;
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, json, text);
    if (bad) {
        char message[64];
        snprintf(message, sizeof message, "Ungültiger Wert: %s", bad);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
    }
}

JNIEXPORT jstring JNICALL Java_de_calnenia_ptt_MultiNative_nSnapshot(JNIEnv *env, jclass type) {
    Text t = {0};
    pthread_mutex_lock(&lock);
    tick();
    add(&t, "{\"modes\":[");
    for (int i = 0; i < MODES; i++) {
        Mode *m = &modes[i];
        add(&t, "%s{\"name\":", i ? "," : "");
        addString(&t, NAMES[i]);
        add(&t, ",\"active\":%s,\"tx\":%s,\"rx\":%s,\"status\":", m->active ? "true" : "false", m->tx ? "true" : "false", m->rx ? "true" : "false");
        addString(&t, m->status);
        if (*m->caller) { add(&t, ",\"caller\":"); addString(&t, m->caller); }
        add(&t, ",\"time\":");
        addString(&t, m->time);
        add(&t, ",\"error\":");
        addString(&t, m->error);
        add(&t, ",\"detail\":");
        addString(&t, morseMode == i ? "73" : m->link);
        add(&t, ",\"level\":");
        addFixed(&t, m->level, 4);
        add(&t, "}");
    }
    add(&t, "],\"selected\":%d,\"audioReady\":%s,\"muted\":%s,\"scan\":%s,\"underruns\":%lld,\"directory\":%d,\"gps\":{\"on\":%s,\"lat\":",
        selected, audioReady ? "true" : "false", muted ? "true" : "false", scan ? "true" : "false", underruns, directory, gpsOn ? "true" : "false");
    addFixed(&t, gpsLat, 6);
    add(&t, ",\"lon\":");
    addFixed(&t, gpsLon, 6);
    add(&t, ",\"accuracy\":");
    addFixed(&t, gpsAccuracy, 1);
    add(&t, "}}");
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, t.text);
    free(t.text);
    return result;
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nCapture(JNIEnv *env, jclass type, jshortArray pcm) {
    jsize count = (*env)->GetArrayLength(env, pcm);
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (!samples) return;
    pthread_mutex_lock(&lock);
    if (pttMode >= 0) {
        modes[pttMode].level = peak(samples, count);
        parrotWrite(&parrot, samples, count);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
}

/* Replays the parrot at the volume (silent when muted), otherwise silence. A replay buffer the
 * recording could fill only in part counts as an underrun. */
JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nPlayback(JNIEnv *env, jclass type, jshortArray pcm) {
    jsize count = (*env)->GetArrayLength(env, pcm);
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (!samples) return;
    memset(samples, 0, count * sizeof *samples);
    pthread_mutex_lock(&lock);
    if (replayMode >= 0 && pttMode < 0) {
        Mode *m = &modes[replayMode];
        int n = parrotRead(&parrot, samples, count, muted ? 0.0 : volume / 100.0);
        m->rx = 1;
        m->level = peak(samples, n);
        snprintf(m->caller, sizeof m->caller, "%s", callsign);
        stamp(m);
        if (n < count) underruns++;
        if (parrot.position >= parrot.length) {
            m->rx = 0;
            m->level = 0;
            replayMode = -1;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, 0);
}

JNIEXPORT jboolean JNICALL Java_de_calnenia_ptt_MultiNative_nPtt(JNIEnv *env, jclass type, jboolean on) {
    jboolean result = JNI_TRUE;
    pthread_mutex_lock(&lock);
    tick();
    if (on) {
        if (stopping || !audioReady || !modes[selected].active || modes[selected].tx) {
            result = JNI_FALSE;
        } else {
            Mode *m = &modes[selected];
            if (replayMode >= 0) modes[replayMode].rx = 0;
            replayMode = -1;
            parrot.length = parrot.position = 0;
            pttMode = selected;
            m->tx = 1;
            m->rx = 0;
            m->error[0] = 0;
            snprintf(m->caller, sizeof m->caller, "%s", callsign);
            stamp(m);
        }
    } else if (pttMode >= 0) {
        modes[pttMode].tx = 0;
        modes[pttMode].level = 0;
        replayMode = parrot.length > 0 ? pttMode : -1;
        parrot.position = 0;
        pttMode = -1;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

static void stopAll(void) {
    for (int i = 0; i < MODES; i++) if (modes[i].active) unlinkMode(i);
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nRequestStop(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    stopping = 1;
    stopAll();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nStopAll(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    stopAll();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nMute(JNIEnv *env, jclass type, jboolean on) {
    pthread_mutex_lock(&lock);
    muted = on;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nGps(JNIEnv *env, jclass type, jboolean on, jdouble lat, jdouble lon, jdouble accuracy) {
    pthread_mutex_lock(&lock);
    gpsOn = on;
    gpsLat = lat;
    gpsLon = lon;
    gpsAccuracy = accuracy;
    pthread_mutex_unlock(&lock);
}

/* Without audio a held PTT ends, and nothing is left to replay. */
JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nAudioReady(JNIEnv *env, jclass type, jboolean on) {
    pthread_mutex_lock(&lock);
    audioReady = on;
    if (!on) {
        if (pttMode >= 0) modes[pttMode].tx = 0;
        if (replayMode >= 0) modes[replayMode].rx = 0;
        pttMode = replayMode = -1;
    }
    pthread_mutex_unlock(&lock);
}

/* Counts the entries of RadioID.csv in the folder (header line excluded); 0 when it is absent. */
JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nDirectory(JNIEnv *env, jclass type) {
    char path[1100];
    pthread_mutex_lock(&lock);
    snprintf(path, sizeof path, "%s/RadioID.csv", folder);
    pthread_mutex_unlock(&lock);
    int lines = 0, c, last = '\n';
    FILE *f = fopen(path, "r");
    if (f) {
        while ((c = fgetc(f)) != EOF) if ((last = c) == '\n') lines++;
        if (last != '\n') lines++;
        fclose(f);
    }
    pthread_mutex_lock(&lock);
    directory = lines > 0 ? lines - 1 : 0;
    pthread_mutex_unlock(&lock);
}

typedef struct { long tg, port; char host[128]; } Host;

static int byTalkgroup(const void *a, const void *b) {
    long x = ((const Host *)a)->tg, y = ((const Host *)b)->tg;
    return (x > y) - (x < y);
}

/* Reads "TG host port" lines of a host file in the folder ('#' starts a comment), sorted by TG.
 * With tg >= 0 it gives "host port" of the first line for that TG. "" when there is none. */
static jstring hosts(JNIEnv *env, const char *name, long tg) {
    char path[1100], line[512];
    pthread_mutex_lock(&lock);
    snprintf(path, sizeof path, "%s/%s", folder, name);
    pthread_mutex_unlock(&lock);
    Host *list = NULL;
    size_t count = 0;
    FILE *f = fopen(path, "r");
    if (f) {
        Host h;
        while (fgets(line, sizeof line, f)) {
            if (line[0] == '#' || sscanf(line, "%ld %127s %ld", &h.tg, h.host, &h.port) != 3) continue;
            if (tg >= 0 && h.tg != tg) continue;
            list = realloc(list, (count + 1) * sizeof *list);
            list[count++] = h;
        }
        fclose(f);
    }
    qsort(list, count, sizeof *list, byTalkgroup);
    Text t = {0};
    add(&t, "");
    if (tg >= 0 && count) add(&t, "%s %ld", list[0].host, list[0].port);
    else for (size_t i = 0; tg < 0 && i < count; i++) add(&t, "%ld %s %ld\n", list[i].tg, list[i].host, list[i].port);
    jstring result = (*env)->NewStringUTF(env, t.text);
    free(t.text);
    free(list);
    return result;
}

JNIEXPORT jstring JNICALL Java_de_calnenia_ptt_MultiNative_nNxdnHosts(JNIEnv *env, jclass type) { return hosts(env, "NXDNHosts.txt", -1); }
JNIEXPORT jstring JNICALL Java_de_calnenia_ptt_MultiNative_nP25Hosts(JNIEnv *env, jclass type) { return hosts(env, "P25Hosts.txt", -1); }
JNIEXPORT jstring JNICALL Java_de_calnenia_ptt_MultiNative_nResolveNxdn(JNIEnv *env, jclass type, jint tg) { return tg < 0 ? (*env)->NewStringUTF(env, "") : hosts(env, "NXDNHosts.txt", tg); }

/* Sends "73" on the selected mode: tx for the Morse length. Without a link it sets the error. */
JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nMorse(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    tick();
    Mode *m = &modes[selected];
    if (!m->active || stopping) {
        snprintf(m->error, sizeof m->error, "73: keine sendebereite Verbindung");
    } else if (!m->tx) {
        m->tx = 1;
        m->error[0] = 0;
        morseMode = selected;
        morseUntil = nowMillis() + morseMillis();
        stamp(m);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nScan(JNIEnv *env, jclass type, jboolean on) {
    pthread_mutex_lock(&lock);
    scan = on;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nSelect(JNIEnv *env, jclass type, jint mode) {
    pthread_mutex_lock(&lock);
    if (mode >= 0 && mode < MODES) selected = mode;
    pthread_mutex_unlock(&lock);
}

/* Links or unlinks a mode; false when it cannot link (no callsign, stopping, no such mode). */
JNIEXPORT jboolean JNICALL Java_de_calnenia_ptt_MultiNative_nToggle(JNIEnv *env, jclass type, jint mode) {
    if (mode < 0 || mode >= MODES) return JNI_FALSE;
    jboolean result = JNI_TRUE;
    pthread_mutex_lock(&lock);
    tick();
    if (modes[mode].active) {
        unlinkMode(mode);
        stamp(&modes[mode]);
    } else if (stopping) {
        result = JNI_FALSE;
    } else if (!*callsign) {
        snprintf(modes[mode].error, sizeof modes[mode].error, "Ungültiger Wert: callsign");
        result = JNI_FALSE;
    } else {
        linkMode(mode);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* Re-links an active mode to what the config now names (M17: reflector and module). */
JNIEXPORT void JNICALL Java_de_calnenia_ptt_MultiNative_nRetune(JNIEnv *env, jclass type, jint mode) {
    pthread_mutex_lock(&lock);
    if (mode >= 0 && mode < MODES && modes[mode].active && !stopping) linkMode(mode);
    pthread_mutex_unlock(&lock);
}

/* Records one second of a 1 kHz tone into a parrot of its own, replays it at unity gain and
 * compares the result with the unquantised tone. */
JNIEXPORT jstring JNICALL Java_de_calnenia_ptt_MultiNative_nSelfTest(JNIEnv *env, jclass type) {
    static const double TWO_PI = 6.283185307179586;
    jshort *in = malloc(2 * RATE * sizeof *in), *out = in + RATE, store[RATE];
    Parrot test = {store, RATE, 0, 0};
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (int i = 0; i < RATE; i++) in[i] = (jshort)lround(8000 * sin(TWO_PI * 1000 * i / RATE));
    int written = parrotWrite(&test, in, RATE);
    int replayed = parrotRead(&test, out, RATE, 1.0);
    clock_gettime(CLOCK_MONOTONIC, &end);
    double signal = 0, noise = 0;
    for (int i = 0; i < RATE; i++) {
        double ideal = 8000 * sin(TWO_PI * 1000 * i / RATE);
        signal += ideal * ideal;
        noise += (out[i] - ideal) * (out[i] - ideal);
    }
    free(in);
    double snr = noise > 0 ? 10 * log10(signal / noise) : 999;
    double ms = (end.tv_sec - start.tv_sec) * 1e3 + (end.tv_nsec - start.tv_nsec) / 1e6;
    Text t = {0};
    add(&t, "Parrot round trip: 1000 Hz, %d samples in, %d out\nSNR: ", written, replayed);
    addFixed(&t, snr, 1);
    add(&t, " dB\nTime: ");
    addFixed(&t, ms, 3);
    add(&t, " ms\n%s", replayed == RATE && snr > 40 ? "OK" : "FAILED");
    jstring result = (*env)->NewStringUTF(env, t.text);
    free(t.text);
    return result;
}
