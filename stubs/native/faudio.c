/*
 * Stand-in for the native "faudio" library behind com.obvalin.faudio.AudioRecorder and
 * AudioConvert (an audio encoder that can't be had here). The recorder writes the PCM it is given
 * as a 16-bit WAV file (no denoising); the converter copies its input to its output (voice
 * effects 0 and 1 are accepted and not applied).
 */
#include "wav.h"

#define REC(name) Java_com_obvalin_faudio_AudioRecorder_##name
#define CONV(name) Java_com_obvalin_faudio_AudioConvert_##name

JNIEXPORT jint JNICALL REC(nativeGetClass)(JNIEnv *env, jclass c) {
    return handle_new();
}

JNIEXPORT jint JNICALL REC(nativeInit)(JNIEnv *env, jclass c, jint p, jstring file, jint rate, jint layout,
        jint channels, jint format, jint bitrate, jint denoise) {
    wav_t *w = handle_get(p);
    char path[1024];
    if (!w)
        return -1;
    return wav_open(w, cstr(env, file, path, sizeof path), channels, rate) ? 0 : -2;
}

JNIEXPORT jint JNICALL REC(nativePutData)(JNIEnv *env, jclass c, jint p, jshortArray data, jint count) {
    wav_t *w = handle_get(p);
    if (!w || !w->f)
        return -1;
    jshort *s = (*env)->GetShortArrayElements(env, data, NULL);
    wav_write(w, s, (long) count * 2);
    (*env)->ReleaseShortArrayElements(env, data, s, JNI_ABORT);
    return 0;
}

JNIEXPORT void JNICALL REC(nativeFree)(JNIEnv *env, jclass c, jint p) {
    handle_free(p);
}

JNIEXPORT jint JNICALL CONV(nativeGetClass)(JNIEnv *env, jclass c) {
    return handle_new();
}

JNIEXPORT jint JNICALL CONV(nativeInit)(JNIEnv *env, jclass c, jint p, jstring in, jstring out) {
    wav_t *w = handle_get(p);
    if (!w)
        return -1;
    cstr(env, in, w->in, sizeof w->in);
    cstr(env, out, w->out, sizeof w->out);
    return 0;
}

JNIEXPORT jint JNICALL CONV(nativeAddEffect)(JNIEnv *env, jclass c, jint p, jint effect) {
    wav_t *w = handle_get(p);
    if (!w || effect < 0 || effect > 1)
        return -1;
    w->effect = effect;
    return 0;
}

JNIEXPORT jint JNICALL CONV(nativeConvert)(JNIEnv *env, jclass c, jint p) {
    wav_t *w = handle_get(p);
    return w ? copy_file(w->in, w->out) : -1;
}

JNIEXPORT void JNICALL CONV(nativeSetOutPutAudioFormat)(JNIEnv *env, jclass c, jint p, jint rate, jint layout,
        jint channels, jint format, jint bitrate) {}

JNIEXPORT void JNICALL CONV(nativeFree)(JNIEnv *env, jclass c, jint p) {
    handle_free(p);
}
