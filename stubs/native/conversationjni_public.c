/*
 * Stand-in for libconversationjni_public.so, the native dialog engine behind
 * com.alibaba.ty.conv.NativeConversation, together with the cloud dialog service it talks to.
 * It implements the native_* methods the SDK calls with JNI and reports back through NativeConversation's
 * private on...Callback_ methods, synchronously on the calling thread.
 *
 * - connect(params JSON): reads mode, chain_mode, apikey, upstream/downstream sample_rate and
 *   dialog_id; reports connection changed, EVENT_CONVERSATION_CONNECTED and (WebSocket chain)
 *   EVENT_CONVERSATION_STARTED with state LISTENING. In the RTC chain the start comes with the
 *   data-channel "Started" message passed to get_response. The WebSocket chain refuses an empty
 *   apikey with a terminating EVENT_CONVERSATION_FAILED.
 * - send_audio_data: 16-bit mono PCM in 20 ms frames; each frame goes to onConvDataSendCallback_
 *   with its level. A user turn is found by frame energy (100 ms of voice, ended by 600 ms of
 *   silence), in push2talk between START_HUMAN_SPEECH and STOP_HUMAN_SPEECH.
 * - Voice interrupt: in a duplex mode (duplex, kws_duplex), a voice onset while RESPONDING gives
 *   EVENT_VOICE_INTERRUPT_ACCEPTED, state LISTENING, and begins the new sentence.
 * - What the user said and the reply come from the turns file named by the system property
 *   conv.turns (one turn a line:
 *   user text TAB reply text TAB optional commands JSON TAB optional agent_info JSON). Without a
 *   line for a turn, the user text says what was measured and the reply repeats it.
 * - Keyword spotting: when the coming turn's user text holds a word of the connect params'
 *   key_words_spotting_attributes.word_list, EVENT_KEYWORD_SPOTTED with that word comes before
 *   the sentence begins; the list's first word is tagged main_keyword, the others other_keyword.
 * - The reply: EVENT_DATA_OUTPUT_STARTED, state RESPONDING, EVENT_RESPONDING_DETAIL (extra_info
 *   holds the commands and agent_info strings), a tone as
 *   long as the reply text at the downstream sample rate via onConvDataReceivedCallback_,
 *   EVENT_DATA_OUTPUT_COMPLETED; PLAYER_STOPPED or an accepted interrupt returns to LISTENING.
 * - send_response_data (requestToRespond): a "transcript" request speaks its text, a "prompt"
 *   request says what it got (its text, the count and values of images and videos).
 * - interrupt: accepted while RESPONDING, else EVENT_INTERRUPT_DENIED.
 * - send_ref_data counts the played reference audio; get_parameter answers dialog_id, task_id,
 *   ref_bytes (that count) or a key of the connect params; get_version answers the stand-in's
 *   version, with or without a conversation.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Codes of com.alibaba.ty.conv.ConvConstants; keep both in step. */
enum { DIALOG_IDLE = 0, DIALOG_LISTENING = 1, DIALOG_THINKING = 2, DIALOG_RESPONDING = 3 };
enum {
    ACTION_START_HUMAN_SPEECH = 0, ACTION_STOP_HUMAN_SPEECH = 1, ACTION_CANCEL_HUMAN_SPEECH = 2,
    ACTION_PLAYER_STARTED = 3, ACTION_PLAYER_STOPPED = 4,
    ACTION_ENABLE_MONOLOGUE_MODE = 5, ACTION_DISABLE_MONOLOGUE_MODE = 6
};
enum {
    EVENT_CONVERSATION_CONNECTED = 0, EVENT_CONVERSATION_STARTED = 1,
    EVENT_CONVERSATION_COMPLETED = 2, EVENT_CONVERSATION_FAILED = 3,
    EVENT_SENTENCE_BEGIN = 4, EVENT_SENTENCE_END = 5,
    EVENT_HUMAN_SPEAKING_DETAIL = 6, EVENT_RESPONDING_DETAIL = 7,
    EVENT_DATA_OUTPUT_STARTED = 8, EVENT_DATA_OUTPUT_COMPLETED = 9,
    EVENT_INTERRUPT_ACCEPTED = 10, EVENT_INTERRUPT_DENIED = 11,
    EVENT_VOICE_INTERRUPT_ACCEPTED = 12, EVENT_VOICE_INTERRUPT_DENIED = 13,
    EVENT_KEYWORD_SPOTTED = 14, EVENT_OTHER_MESSAGE = 15
};
enum { STATE_TYPE_CONNECTION = 0, STATE_TYPE_DIALOG = 1 };
enum { CONNECTION_DISCONNECTED = 0, CONNECTION_CONNECTED = 1 };

/* Engine return codes (NativeConversation itself answers 55, 57 and 999999). */
#define RET_OK 0
#define ERR_NOT_CONNECTED 51
#define ERR_INVALID_STATE 52
#define ERR_INVALID_PARAM 53
/* Status of a refused connection, Constant.TYErrorKey.VoiceChat.ERROR_CODE_CONNECT_FAILED. */
#define STATUS_CONNECT_FAILED 40000004

#define ENGINE_VERSION "conversationjni_public stand-in 1.0"
#define LOG_INFO 4          /* android.util.Log.INFO, as onConvEventTrackCallback reads it */
#define FRAME_MS 20
#define VOICE_RMS 700.0     /* frame RMS from which a frame counts as voice */
#define ONSET_MS 100        /* voice needed before a sentence begins */
#define ONSET_GAP_MS 200    /* silence that drops a voice onset that did not reach ONSET_MS */
#define END_SILENCE_MS 600  /* silence that ends a sentence */
#define TONE_MS_PER_CHAR 60 /* synthesized speech length per character of the reply */
#define TONE_HZ 440.0
#define CHUNK_MS 100        /* synthesized PCM is handed on in chunks of this length */
#define MAX_SHOWN_VALUE 48  /* longer request values (e.g. base64 images) are cut in replies */

typedef struct {
    int connected;
    int state;
    int rtc;
    int push2talk;
    int duplex;          /* mode duplex or kws_duplex: speech may interrupt the reply */
    int down_rate;
    char *params;
    char dialog_id[40];
    char task_id[40];
    int turn_no;
    char **turns;        /* lines of the turns file */
    int turn_count;
    unsigned char *frame;
    int frame_bytes;
    int frame_fill;
    int p2t_active;      /* push2talk: between START_HUMAN_SPEECH and STOP_HUMAN_SPEECH */
    int in_sentence;
    int cand_ms, cand_voice_ms, gap_ms;
    int turn_ms, speech_ms, silence_ms, peak;
    long ref_bytes;      /* reference (played) audio received for echo cancellation */
} Conv;

/* ---------- growing strings ---------- */

typedef struct { char *s; size_t len, cap; } Buf;

static void buf_add(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = 0;
}

static void buf_str(Buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_fmt(Buf *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    buf_add(b, tmp, n < (int) sizeof tmp ? (size_t) n : sizeof tmp - 1);
}

/* Appends s as a JSON string literal. */
static void buf_json(Buf *b, const char *s) {
    buf_add(b, "\"", 1);
    for (; *s; s++) {
        unsigned char ch = (unsigned char) *s;
        if (ch == '"' || ch == '\\') {
            char esc[2] = {'\\', (char) ch};
            buf_add(b, esc, 2);
        } else if (ch < 0x20) {
            buf_fmt(b, "\\u%04x", ch);
        } else {
            buf_add(b, s, 1);
        }
    }
    buf_add(b, "\"", 1);
}

/* ---------- reading JSON text ---------- */

static const char *ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static const char *skip_string(const char *p) {
    for (p++; *p && *p != '"'; p++) {
        if (*p == '\\' && p[1]) p++;
    }
    return *p ? p + 1 : NULL;
}

/* Returns the end of the value at p, or NULL when it is not valid JSON. */
static const char *skip_value(const char *p) {
    p = ws(p);
    if (*p == '"') return skip_string(p);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                if (*p != '"' || !(p = skip_string(p))) return NULL;
                p = ws(p);
                if (*p != ':') return NULL;
                p++;
            }
            if (!(p = skip_value(p))) return NULL;
            p = ws(p);
            if (*p == ',') {
                p = ws(p + 1);
            } else {
                return *p == close ? p + 1 : NULL;
            }
        }
    }
    const char *start = p;
    while (*p && strchr("+-.0123456789eEtruefalsn", *p)) p++;
    return p > start ? p : NULL;
}

static int is_json_object(const char *s) {
    const char *end;
    return s && *ws(s) == '{' && (end = skip_value(s)) && *ws(end) == 0;
}

/* Value of key in the object at obj, or NULL. */
static const char *obj_get(const char *obj, const char *key) {
    if (!obj) return NULL;
    const char *p = ws(obj);
    if (*p != '{') return NULL;
    p = ws(p + 1);
    size_t key_len = strlen(key);
    while (*p == '"') {
        const char *name = p + 1;
        const char *end = skip_string(p);
        if (!end) return NULL;
        p = ws(end);
        if (*p != ':') return NULL;
        p = ws(p + 1);
        if ((size_t) (end - 1 - name) == key_len && strncmp(name, key, key_len) == 0) return p;
        if (!(p = skip_value(p))) return NULL;
        p = ws(p);
        if (*p != ',') break;
        p = ws(p + 1);
    }
    return NULL;
}

/* Element i of the array at arr, or NULL. */
static const char *arr_at(const char *arr, int i) {
    if (!arr) return NULL;
    const char *p = ws(arr);
    if (*p != '[') return NULL;
    p = ws(p + 1);
    if (*p == ']') return NULL;
    for (; i > 0; i--) {
        if (!(p = skip_value(p))) return NULL;
        p = ws(p);
        if (*p != ',') return NULL;
        p = ws(p + 1);
    }
    return p;
}

static void add_utf8(Buf *b, unsigned cp) {
    char u[4];
    size_t n;
    if (cp < 0x80) { u[0] = (char) cp; n = 1; }
    else if (cp < 0x800) { u[0] = (char) (0xC0 | cp >> 6); u[1] = (char) (0x80 | (cp & 0x3F)); n = 2; }
    else if (cp < 0x10000) {
        u[0] = (char) (0xE0 | cp >> 12); u[1] = (char) (0x80 | ((cp >> 6) & 0x3F));
        u[2] = (char) (0x80 | (cp & 0x3F)); n = 3;
    } else {
        u[0] = (char) (0xF0 | cp >> 18); u[1] = (char) (0x80 | ((cp >> 12) & 0x3F));
        u[2] = (char) (0x80 | ((cp >> 6) & 0x3F)); u[3] = (char) (0x80 | (cp & 0x3F)); n = 4;
    }
    buf_add(b, u, n);
}

/* The value at v as text: a string decoded, anything else as written. Caller frees. */
static char *value_text(const char *v) {
    Buf b = {0};
    buf_add(&b, "", 0);
    if (!v) return b.s;
    v = ws(v);
    const char *end = skip_value(v);
    if (!end) return b.s;
    if (*v != '"') {
        buf_add(&b, v, end - v);
        return b.s;
    }
    for (const char *p = v + 1; p < end - 1; p++) {
        if (*p != '\\') { buf_add(&b, p, 1); continue; }
        p++;
        switch (*p) {
            case 'n': buf_add(&b, "\n", 1); break;
            case 't': buf_add(&b, "\t", 1); break;
            case 'r': buf_add(&b, "\r", 1); break;
            case 'b': buf_add(&b, "\b", 1); break;
            case 'f': buf_add(&b, "\f", 1); break;
            case 'u': {
                if (end - 1 - p <= 4) return b.s;
                unsigned cp = (unsigned) strtoul((char[]) {p[1], p[2], p[3], p[4], 0}, NULL, 16);
                p += 4;
                if (cp >= 0xD800 && cp < 0xDC00 && end - 1 - p > 6 && p[1] == '\\' && p[2] == 'u') {
                    unsigned lo = (unsigned) strtoul((char[]) {p[3], p[4], p[5], p[6], 0}, NULL, 16);
                    if (lo >= 0xDC00 && lo < 0xE000) {
                        cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                        p += 6;
                    }
                }
                add_utf8(&b, cp);
                break;
            }
            default: buf_add(&b, p, 1); break;
        }
    }
    return b.s;
}

static int value_int(const char *v, int fallback) {
    return v && (*ws(v) == '-' || (*ws(v) >= '0' && *ws(v) <= '9')) ? atoi(ws(v)) : fallback;
}

/* ---------- JNI helpers ---------- */

/* An exception thrown by a Java call (e.g. the app's callback) is printed and cleared, so the engine goes on. */
static void after_callback(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jstring new_jstring(JNIEnv *env, const char *s) {
    size_t n = strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) n, (const jbyte *) s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring str = (jstring) (*env)->NewObject(env, cls, ctor, bytes, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    return str;
}

/* UTF-8 copy of a Java string (NULL for null). Caller frees. */
static char *utf8_of(JNIEnv *env, jstring str) {
    if (!str) return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, str, get_bytes, charset);
    after_callback(env);
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *s = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) s);
    s[n] = 0;
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    return s;
}

/* The text of a Java string that holds a JSON object, or NULL when it holds none. */
static char *json_object_of(JNIEnv *env, jstring str) {
    char *s = utf8_of(env, str);
    if (is_json_object(s)) return s;
    free(s);
    return NULL;
}

static jmethodID callback_method(JNIEnv *env, jobject thiz, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return m;
}

static void report_state(JNIEnv *env, jobject thiz, Conv *c, int state) {
    c->state = state;
    (*env)->CallVoidMethod(env, thiz, callback_method(env, thiz, "onConvStateChangedCallback_", "(I)V"), state);
    after_callback(env);
}

static void report_connection(JNIEnv *env, jobject thiz, int connection) {
    (*env)->CallVoidMethod(env, thiz, callback_method(env, thiz, "onConvConnectionChangedCallback_", "(I)V"),
                           connection);
    after_callback(env);
}

static void report_log(JNIEnv *env, jobject thiz, const char *message) {
    jstring msg = new_jstring(env, message);
    (*env)->CallVoidMethod(env, thiz, callback_method(env, thiz, "onConvEventTrackCallback_", "(ILjava/lang/String;)V"),
                           LOG_INFO, msg);
    after_callback(env);
    (*env)->DeleteLocalRef(env, msg);
}

static void report_event_full(JNIEnv *env, jobject thiz, Conv *c, int type, int terminate, int status,
                              const char *response, const char *error) {
    jclass cls = (*env)->FindClass(env, "com/alibaba/ty/conv/ConvEvent");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
        "(ZIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    jstring j_response = new_jstring(env, response);
    jstring j_error = new_jstring(env, error);
    jstring j_dialog = new_jstring(env, c->dialog_id);
    jstring j_task = new_jstring(env, c->task_id);
    jobject event = (*env)->NewObject(env, cls, ctor, (jboolean) terminate, type, status,
                                      j_response, j_error, j_dialog, j_task);
    (*env)->CallVoidMethod(env, thiz,
        callback_method(env, thiz, "onConvEventCallback_", "(Lcom/alibaba/ty/conv/ConvEvent;)V"), event);
    after_callback(env);
    (*env)->DeleteLocalRef(env, event);
    (*env)->DeleteLocalRef(env, j_response);
    (*env)->DeleteLocalRef(env, j_error);
    (*env)->DeleteLocalRef(env, j_dialog);
    (*env)->DeleteLocalRef(env, j_task);
    (*env)->DeleteLocalRef(env, cls);
}

/* Starts a response: {"header":{event,dialog_id,task_id},"payload": */
static void buf_header(Buf *b, Conv *c, const char *name) {
    buf_str(b, "{\"header\":{\"event\":");
    buf_json(b, name);
    buf_str(b, ",\"dialog_id\":");
    buf_json(b, c->dialog_id);
    buf_str(b, ",\"task_id\":");
    buf_json(b, c->task_id);
    buf_str(b, "},\"payload\":");
}

/* An event whose response is {"header":{event,dialog_id,task_id},"payload":{"output":{output}}}. */
static void report_event(JNIEnv *env, jobject thiz, Conv *c, int type, const char *name, const char *output) {
    Buf b = {0};
    buf_header(&b, c, name);
    buf_str(&b, "{\"output\":");
    buf_str(&b, output ? output : "{}");
    buf_str(&b, "}}");
    report_event_full(env, thiz, c, type, 0, 0, b.s, "");
    free(b.s);
}

/* ---------- turns file ---------- */

static void free_turns(Conv *c) {
    for (int i = 0; i < c->turn_count; i++) free(c->turns[i]);
    free(c->turns);
    c->turns = NULL;
    c->turn_count = 0;
}

/* Path from the system property conv.turns. */
static char *turns_path(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "conv.turns");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    after_callback(env);
    char *path = utf8_of(env, value);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    if (value) (*env)->DeleteLocalRef(env, value);
    if (path && !*path) {
        free(path);
        path = NULL;
    }
    return path;
}

/* Loads the non-empty lines of the turns file; returns the path used, or NULL. */
static char *load_turns(JNIEnv *env, Conv *c) {
    free_turns(c);
    char *path = turns_path(env);
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return path;
    Buf line = {0};
    int ch;
    do {
        ch = fgetc(f);
        if (ch != '\n' && ch != EOF) {
            char cc = (char) ch;
            buf_add(&line, &cc, 1);
            continue;
        }
        if (line.len > 0 && line.s[line.len - 1] == '\r') line.s[--line.len] = 0;
        if (line.len > 0) {
            c->turns = realloc(c->turns, sizeof(char *) * (c->turn_count + 1));
            c->turns[c->turn_count++] = strdup(line.s);
        }
        line.len = 0;
    } while (ch != EOF);
    free(line.s);
    fclose(f);
    return path;
}

/* Field i (0 user, 1 reply, 2 commands, 3 agent_info) of a turns line. Caller frees. */
static char *turn_field(const char *line, int i) {
    for (; i > 0 && line; i--) {
        line = strchr(line, '\t');
        if (line) line++;
    }
    if (!line) return strdup("");
    const char *end = strchr(line, '\t');
    return strndup(line, end ? (size_t) (end - line) : strlen(line));
}

/* ---------- the dialog ---------- */

static void reset_detection(Conv *c) {
    c->in_sentence = 0;
    c->cand_ms = c->cand_voice_ms = c->gap_ms = 0;
    c->turn_ms = c->speech_ms = c->silence_ms = c->peak = 0;
}

static int utf8_chars(const char *s) {
    int n = 0;
    for (; *s; s++) {
        if (((unsigned char) *s & 0xC0) != 0x80) n++;
    }
    return n;
}

/* Speaks text: the output events and a tone as long as the text, then waits for PLAYER_STOPPED. */
static void respond(JNIEnv *env, jobject thiz, Conv *c, const char *text, const char *commands,
                    const char *agent_info) {
    report_event(env, thiz, c, EVENT_DATA_OUTPUT_STARTED, "output-started", NULL);
    report_state(env, thiz, c, DIALOG_RESPONDING);

    Buf out = {0};
    buf_str(&out, "{\"text\":");
    buf_json(&out, text);
    buf_str(&out, ",\"finished\":true");
    int has_commands = commands && *commands, has_agent = agent_info && *agent_info;
    if (has_commands || has_agent) {
        Buf extra = {0};
        if (has_commands) {
            buf_str(&extra, "{\"commands\":");
            buf_json(&extra, commands);
        }
        if (has_agent) {
            buf_str(&extra, has_commands ? ",\"agent_info\":" : "{\"agent_info\":");
            buf_json(&extra, agent_info);
        }
        buf_str(&extra, "}");
        buf_str(&out, ",\"extra_info\":");
        buf_json(&out, extra.s);
        free(extra.s);
    }
    buf_str(&out, "}");
    report_event(env, thiz, c, EVENT_RESPONDING_DETAIL, "responding-content", out.s);
    free(out.s);

    int total_ms = utf8_chars(text) * TONE_MS_PER_CHAR;
    long total = (long) c->down_rate * total_ms / 1000;
    long chunk = (long) c->down_rate * CHUNK_MS / 1000;
    jmethodID on_data = callback_method(env, thiz, "onConvDataReceivedCallback_", "([B)I");
    unsigned char *le = malloc((size_t) chunk * 2);
    long fade = c->down_rate / 100;
    /* An interrupt or disconnect from inside a callback stops the speech. */
    for (long done = 0; done < total && c->state == DIALOG_RESPONDING; done += chunk) {
        long n = total - done < chunk ? total - done : chunk;
        for (long i = 0; i < n; i++) {
            long k = done + i;
            double gain = k < fade ? (double) k / fade : (total - k < fade ? (double) (total - k) / fade : 1.0);
            short x = (short) (8000.0 * gain * sin(2.0 * M_PI * TONE_HZ * k / c->down_rate));
            le[2 * i] = (unsigned char) (x & 0xFF);
            le[2 * i + 1] = (unsigned char) ((x >> 8) & 0xFF);
        }
        jbyteArray bytes = (*env)->NewByteArray(env, (jsize) (n * 2));
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) (n * 2), (const jbyte *) le);
        (*env)->CallIntMethod(env, thiz, on_data, bytes);
        after_callback(env);
        (*env)->DeleteLocalRef(env, bytes);
    }
    free(le);
    if (c->state != DIALOG_RESPONDING) return;

    Buf perf = {0};
    buf_fmt(&perf, "{\"text_chars\":%d,\"audio_ms\":%d,\"sample_rate\":%d}", utf8_chars(text), total_ms,
            c->down_rate);
    Buf resp = {0};
    buf_header(&resp, c, "output-completed");
    buf_json(&resp, perf.s);
    buf_str(&resp, "}");
    report_event_full(env, thiz, c, EVENT_DATA_OUTPUT_COMPLETED, 0, 0, resp.s, "");
    free(perf.s);
    free(resp.s);
}

/* Level 0..100 of a peak sample, the rule of ConvUtils.getVoiceVolume(short[]). */
static int level_of(int peak) { return peak >> 7 > 100 ? 100 : peak >> 7; }

/* A user turn ended: what was heard, then the answer from the turns file or the measurement. */
static void finish_turn(JNIEnv *env, jobject thiz, Conv *c) {
    int turn_ms = c->turn_ms;
    int level = level_of(c->peak);
    reset_detection(c);
    c->p2t_active = 0;
    int turn = ++c->turn_no;
    char *user, *reply, *commands, *agent_info;
    if (turn <= c->turn_count) {
        user = turn_field(c->turns[turn - 1], 0);
        reply = turn_field(c->turns[turn - 1], 1);
        commands = turn_field(c->turns[turn - 1], 2);
        agent_info = turn_field(c->turns[turn - 1], 3);
    } else {
        char heard[128];
        snprintf(heard, sizeof heard, "turn %d, %d ms of speech, level %d", turn, turn_ms, level);
        user = strdup(heard);
        Buf b = {0};
        buf_fmt(&b, "I heard %s.", heard);
        reply = b.s;
        commands = strdup("");
        agent_info = strdup("");
    }
    Buf out = {0};
    buf_str(&out, "{\"text\":");
    buf_json(&out, user);
    buf_str(&out, ",\"finished\":true}");
    report_event(env, thiz, c, EVENT_HUMAN_SPEAKING_DETAIL, "speech-content", out.s);
    free(out.s);
    report_event(env, thiz, c, EVENT_SENTENCE_END, "sentence-end", NULL);
    report_state(env, thiz, c, DIALOG_THINKING);
    respond(env, thiz, c, reply, commands, agent_info);
    free(user);
    free(reply);
    free(commands);
    free(agent_info);
}

/* The first word of the connect params' word list that the user text holds is reported spotted. */
static void spot_keyword(JNIEnv *env, jobject thiz, Conv *c, const char *user) {
    const char *words = obj_get(obj_get(c->params, "key_words_spotting_attributes"), "word_list");
    const char *item;
    for (int i = 0; (item = arr_at(words, i)); i++) {
        char *word = value_text(item);
        if (*word && strstr(user, word)) {
            Buf out = {0};
            buf_str(&out, "{\"keyword_str\":");
            buf_json(&out, word);
            buf_str(&out, i == 0 ? ",\"keyword_tag\":\"main_keyword\"}" : ",\"keyword_tag\":\"other_keyword\"}");
            report_event(env, thiz, c, EVENT_KEYWORD_SPOTTED, "keyword-spotted", out.s);
            free(out.s);
            free(word);
            return;
        }
        free(word);
    }
}

static void begin_sentence(JNIEnv *env, jobject thiz, Conv *c) {
    c->in_sentence = 1;
    char *user = c->turn_no < c->turn_count ? turn_field(c->turns[c->turn_no], 0) : NULL;
    if (user) spot_keyword(env, thiz, c, user);
    free(user);
    report_event(env, thiz, c, EVENT_SENTENCE_BEGIN, "sentence-begin", NULL);
}

/* One 20 ms frame: its level goes out, and the turn detection moves on. */
static void process_frame(JNIEnv *env, jobject thiz, Conv *c, const unsigned char *bytes) {
    int samples = c->frame_bytes / 2;
    double sum = 0;
    int peak = 0;
    for (int i = 0; i < samples; i++) {
        int x = (short) (bytes[2 * i] | bytes[2 * i + 1] << 8);
        sum += (double) x * x;
        if (abs(x) > peak) peak = abs(x);
    }
    int voiced = sqrt(sum / samples) >= VOICE_RMS;
    int level = level_of(peak);

    jbyteArray arr = (*env)->NewByteArray(env, c->frame_bytes);
    (*env)->SetByteArrayRegion(env, arr, 0, c->frame_bytes, (const jbyte *) bytes);
    (*env)->CallIntMethod(env, thiz, callback_method(env, thiz, "onConvDataSendCallback_", "([BIII)I"),
                          arr, FRAME_MS, level, c->speech_ms);
    after_callback(env);
    (*env)->DeleteLocalRef(env, arr);

    if (c->state != DIALOG_LISTENING && !(c->duplex && c->state == DIALOG_RESPONDING)) return;
    if (c->push2talk) {
        if (c->p2t_active) {
            c->turn_ms += FRAME_MS;
            if (voiced) c->speech_ms += FRAME_MS;
            if (peak > c->peak) c->peak = peak;
        }
        return;
    }
    if (!c->in_sentence) {
        if (!voiced && c->cand_ms == 0) return;
        if (peak > c->peak) c->peak = peak;
        c->cand_ms += FRAME_MS;
        if (voiced) {
            c->cand_voice_ms += FRAME_MS;
            c->gap_ms = 0;
        } else if ((c->gap_ms += FRAME_MS) >= ONSET_GAP_MS) {
            reset_detection(c);
            return;
        }
        if (c->cand_voice_ms >= ONSET_MS) {
            c->turn_ms = c->cand_ms;
            c->speech_ms = c->cand_voice_ms;
            c->silence_ms = c->gap_ms;
            if (c->state == DIALOG_RESPONDING) {
                report_event(env, thiz, c, EVENT_VOICE_INTERRUPT_ACCEPTED, "voice-interrupt-accepted", NULL);
                report_state(env, thiz, c, DIALOG_LISTENING);
            }
            begin_sentence(env, thiz, c);
        }
        return;
    }
    if (voiced) {
        c->turn_ms += c->silence_ms + FRAME_MS;
        c->speech_ms += FRAME_MS;
        c->silence_ms = 0;
        if (peak > c->peak) c->peak = peak;
    } else if ((c->silence_ms += FRAME_MS) >= END_SILENCE_MS) {
        finish_turn(env, thiz, c);
    }
}

/* A request value as text, cut after MAX_SHOWN_VALUE characters. */
static void show_value(Buf *b, const char *v) {
    char *t = value_text(v);
    buf_fmt(b, " %.*s%s", MAX_SHOWN_VALUE, t, strlen(t) > MAX_SHOWN_VALUE ? "..." : "");
    free(t);
}

static void describe_items(Buf *b, const char *arr, const char *what) {
    int n = 0;
    while (arr_at(arr, n)) n++;
    if (n == 0) return;
    buf_fmt(b, ", %d %s%s:", n, what, n == 1 ? "" : "s");
    for (int i = 0; i < n; i++) {
        const char *item = ws(arr_at(arr, i));
        buf_str(b, i ? ";" : "");
        if (*item != '{') {
            show_value(b, item);
            continue;
        }
        /* The member values of an item object, in order. */
        const char *p = ws(item + 1);
        while (*p == '"') {
            p = ws(skip_string(p));
            p = ws(p + 1);
            show_value(b, p);
            p = ws(skip_value(p));
            if (*p == ',') p = ws(p + 1);
        }
    }
}

static Conv *conv_of(jlong ptr) { return (Conv *) (intptr_t) ptr; }

/* ---------- native methods of com.alibaba.ty.conv.NativeConversation ---------- */

JNIEXPORT jlong JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1create_1conversation(JNIEnv *env, jobject thiz) {
    Conv *c = calloc(1, sizeof(Conv));
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1destroy_1conversation(JNIEnv *env, jobject thiz, jlong ptr) {
    Conv *c = conv_of(ptr);
    free_turns(c);
    free(c->params);
    free(c->frame);
    free(c);
    return RET_OK;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1connect(JNIEnv *env, jobject thiz, jlong ptr, jstring url) {
    Conv *c = conv_of(ptr);
    char *params = utf8_of(env, url);
    int up_rate = value_int(obj_get(obj_get(params, "upstream"), "sample_rate"), 16000);
    int down_rate = value_int(obj_get(obj_get(params, "downstream"), "sample_rate"), 16000);
    if (!is_json_object(params) || up_rate < 1000 || down_rate < 1000) {
        free(params);
        return ERR_INVALID_PARAM;
    }
    free(c->params);
    c->params = params;
    c->down_rate = down_rate;
    char *chain = value_text(obj_get(params, "chain_mode"));
    char *mode = value_text(obj_get(params, "mode"));
    char *apikey = value_text(obj_get(params, "apikey"));
    char *dialog = value_text(obj_get(params, "dialog_id"));
    c->rtc = strcmp(chain, "rtc") == 0;
    c->push2talk = strcmp(mode, "push2talk") == 0;
    c->duplex = !*mode || strcmp(mode, "duplex") == 0 || strcmp(mode, "kws_duplex") == 0;
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    unsigned long long stamp = (unsigned long long) now.tv_sec * 1000000000ULL + now.tv_nsec;
    if (*dialog) {
        snprintf(c->dialog_id, sizeof c->dialog_id, "%s", dialog);
    } else {
        snprintf(c->dialog_id, sizeof c->dialog_id, "dlg-%llx", stamp);
    }
    snprintf(c->task_id, sizeof c->task_id, "task-%llx", stamp ^ (unsigned long long) ptr);
    int refused = !c->rtc && !*apikey;
    free(dialog);
    free(apikey);

    if (refused) {
        free(chain);
        free(mode);
        report_event_full(env, thiz, c, EVENT_CONVERSATION_FAILED, 1, STATUS_CONNECT_FAILED,
                          "{\"header\":{\"event\":\"task-failed\"},\"payload\":{}}", "apikey is empty");
        return STATUS_CONNECT_FAILED;
    }

    char *path = load_turns(env, c);
    free(c->frame);
    c->frame_bytes = up_rate * FRAME_MS / 1000 * 2;
    c->frame = malloc((size_t) c->frame_bytes);
    c->frame_fill = 0;
    c->turn_no = 0;
    c->p2t_active = 0;
    c->state = DIALOG_IDLE;
    reset_detection(c);
    c->connected = 1;

    Buf log = {0};
    buf_fmt(&log, "connect: chain_mode=%s mode=%s upstream=%d Hz downstream=%d Hz turns=%d",
            c->rtc ? "rtc" : "ws", *mode ? mode : "duplex", up_rate, c->down_rate, c->turn_count);
    if (path) buf_fmt(&log, " from %s", path);
    report_log(env, thiz, log.s);
    free(log.s);
    free(path);
    free(chain);
    free(mode);

    report_connection(env, thiz, CONNECTION_CONNECTED);
    report_event(env, thiz, c, EVENT_CONVERSATION_CONNECTED, "task-connected", NULL);
    if (!c->rtc) {
        report_event(env, thiz, c, EVENT_CONVERSATION_STARTED, "task-started", NULL);
        report_state(env, thiz, c, DIALOG_LISTENING);
    }
    return RET_OK;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1disconnect(JNIEnv *env, jobject thiz, jlong ptr) {
    Conv *c = conv_of(ptr);
    if (!c->connected) return ERR_NOT_CONNECTED;
    c->connected = 0;
    reset_detection(c);
    report_state(env, thiz, c, DIALOG_IDLE);
    report_connection(env, thiz, CONNECTION_DISCONNECTED);
    return RET_OK;
}

JNIEXPORT jstring JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1get_1parameter(JNIEnv *env, jobject thiz, jlong ptr,
                                                                  jstring state) {
    Conv *c = conv_of(ptr);
    char *key = utf8_of(env, state);
    char *value;
    if (key && strcmp(key, "dialog_id") == 0) {
        value = strdup(c->dialog_id);
    } else if (key && strcmp(key, "task_id") == 0) {
        value = strdup(c->task_id);
    } else if (key && strcmp(key, "ref_bytes") == 0) {
        value = malloc(24);
        snprintf(value, 24, "%ld", c->ref_bytes);
    } else {
        value = value_text(key && c->params ? obj_get(c->params, key) : NULL);
    }
    jstring result = new_jstring(env, value);
    free(key);
    free(value);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1get_1response(JNIEnv *env, jobject thiz, jlong ptr,
                                                                 jstring query) {
    Conv *c = conv_of(ptr);
    if (!c->connected) return ERR_NOT_CONNECTED;
    char *msg = json_object_of(env, query);
    if (!msg) return ERR_INVALID_PARAM;
    char *event = value_text(obj_get(obj_get(obj_get(msg, "payload"), "output"), "event"));
    /* The RTC data channel's "Started" starts the dialog; the SDK moves itself to LISTENING. */
    if (strcmp(event, "Started") == 0) {
        if (c->state == DIALOG_IDLE) c->state = DIALOG_LISTENING;
        report_event(env, thiz, c, EVENT_CONVERSATION_STARTED, "task-started", NULL);
    }
    free(event);
    free(msg);
    return RET_OK;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1get_1state(JNIEnv *env, jobject thiz, jlong ptr, jint type) {
    Conv *c = conv_of(ptr);
    if (type == STATE_TYPE_CONNECTION) return c->connected ? CONNECTION_CONNECTED : CONNECTION_DISCONNECTED;
    if (type == STATE_TYPE_DIALOG) return c->state;
    return ERR_INVALID_PARAM;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1send_1response_1data(JNIEnv *env, jobject thiz, jlong ptr,
                                                                        jstring data) {
    Conv *c = conv_of(ptr);
    if (!c->connected) return ERR_NOT_CONNECTED;
    char *req = json_object_of(env, data);
    if (!req) return ERR_INVALID_PARAM;
    char *type = value_text(obj_get(req, "type"));
    char *text = value_text(obj_get(req, "text"));
    const char *params = obj_get(req, "parameters");
    int ret = RET_OK;
    Buf reply = {0};
    if (strcmp(type, "transcript") == 0) {
        buf_str(&reply, text);
    } else if (strcmp(type, "prompt") == 0) {
        if (*text) {
            buf_str(&reply, "prompt \"");
            buf_str(&reply, text);
            buf_str(&reply, "\"");
        } else {
            buf_str(&reply, "prompt without text");
        }
        describe_items(&reply, obj_get(params, "images"), "image");
        describe_items(&reply, obj_get(obj_get(params, "biz_params"), "videos"), "video");
    } else {
        ret = ERR_INVALID_PARAM;
    }
    if (ret == RET_OK) {
        reset_detection(c);
        c->p2t_active = 0;
        report_state(env, thiz, c, DIALOG_THINKING);
        respond(env, thiz, c, reply.s, NULL, NULL);
    }
    free(reply.s);
    free(type);
    free(text);
    free(req);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1send_1ref_1data(JNIEnv *env, jobject thiz, jlong ptr,
                                                                   jbyteArray data, jint length) {
    Conv *c = conv_of(ptr);
    if (!c->connected) return ERR_NOT_CONNECTED;
    c->ref_bytes += length;
    return RET_OK;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1send_1audio_1data(JNIEnv *env, jobject thiz, jlong ptr,
                                                                     jbyteArray data, jint length) {
    Conv *c = conv_of(ptr);
    if (!c->connected) return ERR_NOT_CONNECTED;
    if (!data) return ERR_INVALID_PARAM;
    jsize n = (*env)->GetArrayLength(env, data);
    if (length < n) n = length < 0 ? 0 : length;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (jsize i = 0; i < n && c->connected;) {
        jsize take = c->frame_bytes - c->frame_fill;
        if (take > n - i) take = n - i;
        memcpy(c->frame + c->frame_fill, bytes + i, (size_t) take);
        c->frame_fill += take;
        i += take;
        if (c->frame_fill == c->frame_bytes) {
            c->frame_fill = 0;
            process_frame(env, thiz, c, c->frame);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return RET_OK;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1set_1action(JNIEnv *env, jobject thiz, jlong ptr, jint action,
                                                               jbyteArray data, jint length) {
    Conv *c = conv_of(ptr);
    if (!c->connected) return ERR_NOT_CONNECTED;
    switch (action) {
        case ACTION_START_HUMAN_SPEECH:
            if (!c->push2talk || c->p2t_active || c->state != DIALOG_LISTENING) return ERR_INVALID_STATE;
            reset_detection(c);
            c->p2t_active = 1;
            begin_sentence(env, thiz, c);
            return RET_OK;
        case ACTION_STOP_HUMAN_SPEECH:
            if (!c->p2t_active) return ERR_INVALID_STATE;
            finish_turn(env, thiz, c);
            return RET_OK;
        case ACTION_CANCEL_HUMAN_SPEECH:
            if (!c->p2t_active) return ERR_INVALID_STATE;
            c->p2t_active = 0;
            reset_detection(c);
            return RET_OK;
        case ACTION_PLAYER_STOPPED:
            if (c->state == DIALOG_RESPONDING) report_state(env, thiz, c, DIALOG_LISTENING);
            return RET_OK;
        /* Accepted; nothing the stand-in computes depends on them. */
        case ACTION_PLAYER_STARTED:
        case ACTION_ENABLE_MONOLOGUE_MODE:
        case ACTION_DISABLE_MONOLOGUE_MODE:
            return RET_OK;
        default:
            return ERR_INVALID_PARAM;
    }
}

JNIEXPORT jstring JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1get_1version(JNIEnv *env, jobject thiz, jlong ptr) {
    return new_jstring(env, ENGINE_VERSION);
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1update_1message(JNIEnv *env, jobject thiz, jlong ptr,
                                                                   jstring query) {
    Conv *c = conv_of(ptr);
    if (!c->connected) return ERR_NOT_CONNECTED;
    char *msg = json_object_of(env, query);
    if (!msg) return ERR_INVALID_PARAM;
    free(msg);
    return RET_OK;
}

JNIEXPORT jint JNICALL
Java_com_alibaba_ty_conv_NativeConversation_native_1interrupt(JNIEnv *env, jobject thiz, jlong ptr) {
    Conv *c = conv_of(ptr);
    if (!c->connected) return ERR_NOT_CONNECTED;
    if (c->state != DIALOG_RESPONDING) {
        char why[64];
        snprintf(why, sizeof why, "nothing to interrupt in dialog state %d", c->state);
        report_event_full(env, thiz, c, EVENT_INTERRUPT_DENIED, 0, ERR_INVALID_STATE,
                          "{\"header\":{\"event\":\"interrupt-denied\"},\"payload\":{}}", why);
        return ERR_INVALID_STATE;
    }
    report_event(env, thiz, c, EVENT_INTERRUPT_ACCEPTED, "interrupt-accepted", NULL);
    report_state(env, thiz, c, DIALOG_LISTENING);
    return RET_OK;
}
