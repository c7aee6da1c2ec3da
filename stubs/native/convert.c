/*
 * Stand-in for the native "convert" library behind com.renrelor.video.jniinterface.VideoConvert
 * (a video renderer that can't be had here). crop copies the source video to the destination as
 * it is; the picture-movie scene counts the pictures it is given and generate_scene_movie writes
 * the movie's sound, 2 s of silence per picture, as a WAV file at the path of its second argument
 * (its first, the pictures' paths, is not read), reporting its progress through
 * updatePhotoMovieProcessingPercent. Playback and audio engine calls do nothing.
 */
#include "wav.h"

#define FN(name) Java_com_renrelor_video_jniinterface_VideoConvert_##name

static int scene_pictures;
static int scene_number;

static const char *strip_file(const char *p) {
    return strncmp(p, "file://", 7) == 0 ? p + 7 : p;
}

JNIEXPORT void JNICALL FN(crop)(JNIEnv *env, jobject self, jstring src, jstring dest, jboolean audio) {
    char s[1024], d[1024];
    cstr(env, src, s, sizeof s);
    cstr(env, dest, d, sizeof d);
    if (copy_file(strip_file(s), strip_file(d)) != 0)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "crop failed");
}

JNIEXPORT void JNICALL FN(create_1opensl_1engine)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(destroy_1opensl_1engine)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(register)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(unregister)(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL FN(setup_1scene)(JNIEnv *env, jobject self) {
    scene_pictures = 0;
}

JNIEXPORT void JNICALL FN(add_1usr_1texture)(JNIEnv *env, jobject self, jobject bitmap) {
    if (bitmap)
        scene_pictures++;
}

JNIEXPORT void JNICALL FN(add_1env_1texture)(JNIEnv *env, jobject self, jobject bitmap) {}
JNIEXPORT void JNICALL FN(setup_1viewport_1size)(JNIEnv *env, jobject self, jint w, jint h) {}

JNIEXPORT void JNICALL FN(choose_1scene)(JNIEnv *env, jobject self, jint scene) {
    scene_number = scene;
}

JNIEXPORT void JNICALL FN(play_1scene)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL FN(generate_1scene_1movie)(JNIEnv *env, jobject self, jstring picInfo, jstring imgPath) {
    char out[1024];
    wav_t w = {0};
    cstr(env, imgPath, out, sizeof out);
    jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
            "updatePhotoMovieProcessingPercent", "(F)V");
    (*env)->CallVoidMethod(env, self, progress, 0.0f);
    if (!wav_open(&w, strip_file(out), 1, 44100))
        return;
    wav_silence(&w, 2000L * (scene_pictures > 0 ? scene_pictures : 1));
    wav_close(&w);
    (*env)->CallVoidMethod(env, self, progress, 100.0f);
}

JNIEXPORT void JNICALL FN(destroy_1scene)(JNIEnv *env, jobject self) {
    scene_pictures = 0;
}

JNIEXPORT void JNICALL FN(resigned_1active)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(became_1active)(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL FN(setup_1audio_1url)(JNIEnv *env, jclass c, jobject assets, jstring url) {
    return 0;
}

JNIEXPORT jint JNICALL FN(set_1player_1status)(JNIEnv *env, jclass c, jboolean playing) {
    return 0;
}
