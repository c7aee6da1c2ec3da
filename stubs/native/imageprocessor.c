/*
 * Stand-in for the native ImageProcessor library behind com.draviria.lib.image.ImageProcessor,
 * doing its pixel work for real on ARGB ints: gray (luma, alpha kept), merge (the second picture
 * drawn over the first by its alpha) and mergeRotate (the same, the second turned by an angle in
 * degrees about the centre, nearest pixel).
 */
#include <jni.h>
#include <math.h>

#define FN(name) Java_com_draviria_lib_image_ImageProcessor_##name

static jint over(jint dst, jint src) {
    unsigned a = ((unsigned) src >> 24) & 0xff;
    if (a == 255)
        return src;
    if (a == 0)
        return dst;
    unsigned da = ((unsigned) dst >> 24) & 0xff;
    unsigned out = 0;
    for (int shift = 0; shift < 24; shift += 8) {
        unsigned s = ((unsigned) src >> shift) & 0xff, d = ((unsigned) dst >> shift) & 0xff;
        out |= ((s * a + d * (255 - a)) / 255) << shift;
    }
    return (jint) (out | ((a + da * (255 - a) / 255) << 24));
}

static jintArray result(JNIEnv *env, jint *pixels, int count) {
    jintArray r = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, r, 0, count, pixels);
    return r;
}

JNIEXPORT jintArray JNICALL FN(gray)(JNIEnv *env, jclass c, jintArray buffer, jint w, jint h) {
    int n = w * h;
    if (n <= 0 || (*env)->GetArrayLength(env, buffer) < n)
        return NULL;
    jint *p = (*env)->GetIntArrayElements(env, buffer, NULL);
    for (int i = 0; i < n; i++) {
        unsigned v = (unsigned) p[i];
        unsigned y = (((v >> 16) & 0xff) * 299 + ((v >> 8) & 0xff) * 587 + (v & 0xff) * 114) / 1000;
        p[i] = (jint) ((v & 0xff000000u) | (y << 16) | (y << 8) | y);
    }
    jintArray r = result(env, p, n);
    (*env)->ReleaseIntArrayElements(env, buffer, p, JNI_ABORT);
    return r;
}

JNIEXPORT jintArray JNICALL FN(mergeRotate)(JNIEnv *env, jclass c, jintArray base, jintArray overlay, jdouble angle,
        jint w, jint h) {
    int n = w * h;
    if (n <= 0 || (*env)->GetArrayLength(env, base) < n || (*env)->GetArrayLength(env, overlay) < n)
        return NULL;
    jint *dst = (*env)->GetIntArrayElements(env, base, NULL);
    jint *src = (*env)->GetIntArrayElements(env, overlay, NULL);
    double rad = angle * M_PI / 180, cs = cos(rad), sn = sin(rad);
    double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            /* the source pixel that the turn brings to (x, y) */
            double dx = x - cx, dy = y - cy;
            long sx = lround(cx + dx * cs + dy * sn), sy = lround(cy - dx * sn + dy * cs);
            if (sx >= 0 && sx < w && sy >= 0 && sy < h)
                dst[y * w + x] = over(dst[y * w + x], src[sy * w + sx]);
        }
    jintArray r = result(env, dst, n);
    (*env)->ReleaseIntArrayElements(env, base, dst, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, overlay, src, JNI_ABORT);
    return r;
}

JNIEXPORT jintArray JNICALL FN(merge)(JNIEnv *env, jclass c, jintArray base, jintArray overlay, jint w, jint h) {
    return FN(mergeRotate)(env, c, base, overlay, 0.0, w, h);
}
