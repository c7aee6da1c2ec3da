/*
 * Stand-in for the native DravorioPhotoMovieLib behind com.dravorio.photomovie.lib.Recorder (a
 * video encoder that can't be had here). The "video" it writes is the sound track as a 16-bit
 * WAV file: video frames are checked for size and counted, not stored; audio frames and PCM
 * source files are appended. Handles are slots, so they fit the Java int.
 */
#include "wav.h"

#define FN(name) Java_com_dravorio_photomovie_lib_Recorder_##name

static int frame_bytes[MAX_HANDLES];

JNIEXPORT jint JNICALL FN(initVideo)(JNIEnv *env, jobject self, jstring out, jint width, jint height, jint fps,
        jint bitrate, jint channels, jint rate) {
    char path[1024];
    int h = handle_new();
    if (!h)
        return 0;
    if (width <= 0 || height <= 0 || !wav_open(handle_get(h), cstr(env, out, path, sizeof path), channels, rate)) {
        handle_free(h);
        return 0;
    }
    frame_bytes[h - 1] = width * height * 4;
    return h;
}

JNIEXPORT jint JNICALL FN(writeVFrame)(JNIEnv *env, jobject self, jint h, jlong delta, jbyteArray data, jint length) {
    wav_t *w = handle_get(h);
    if (!w || length < frame_bytes[h - 1] || (*env)->GetArrayLength(env, data) < length)
        return -1;
    w->frames++;
    return 0;
}

JNIEXPORT jint JNICALL FN(writeAFrame)(JNIEnv *env, jobject self, jint h, jlong delta, jbyteArray data, jint length) {
    wav_t *w = handle_get(h);
    if (!w || (*env)->GetArrayLength(env, data) < length)
        return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    wav_write(w, b, length & ~1);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL FN(writeAudioPcmSource)(JNIEnv *env, jobject self, jint h, jstring file) {
    wav_t *w = handle_get(h);
    char path[1024], buf[65536];
    size_t n;
    if (!w || !file)
        return -1;
    FILE *in = fopen(cstr(env, file, path, sizeof path), "rb");
    if (!in)
        return -2;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0)
        wav_write(w, buf, n);
    fclose(in);
    return 0;
}

JNIEXPORT jint JNICALL FN(close)(JNIEnv *env, jobject self, jint h) {
    wav_t *w = handle_get(h);
    if (!w)
        return -1;
    int frames = w->frames;
    handle_free(h);
    return frames > 0 ? 0 : -2;
}

JNIEXPORT void JNICALL FN(nativeFinalize)(JNIEnv *env, jobject self, jint h) {
    handle_free(h);
}
