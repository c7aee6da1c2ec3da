/*
 * Shared by the native stand-ins (renderers/encoders that can't be had here): a 16-bit PCM WAV
 * writer and a table of open handles that fit in the Java int the callers keep.
 */
#ifndef STANDIN_WAV_H
#define STANDIN_WAV_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    FILE *f;
    int channels, rate;
    long data_bytes;
    long frames;
    char in[1024];
    char out[1024];
    int effect;
} wav_t;

#define MAX_HANDLES 64
static wav_t *handles[MAX_HANDLES];

static int handle_new(void) {
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!handles[i]) {
            handles[i] = calloc(1, sizeof(wav_t));
            return i + 1;
        }
    return 0;
}

static wav_t *handle_get(int h) {
    return h > 0 && h <= MAX_HANDLES ? handles[h - 1] : NULL;
}

static void put32(unsigned char *p, unsigned v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void wav_header(wav_t *w) {
    unsigned char h[44];
    memcpy(h, "RIFF", 4); put32(h + 4, 36 + w->data_bytes); memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16); h[20] = 1; h[21] = 0; h[22] = w->channels; h[23] = 0;
    put32(h + 24, w->rate); put32(h + 28, w->rate * w->channels * 2);
    h[32] = w->channels * 2; h[33] = 0; h[34] = 16; h[35] = 0;
    memcpy(h + 36, "data", 4); put32(h + 40, w->data_bytes);
    fseek(w->f, 0, SEEK_SET);
    fwrite(h, 1, 44, w->f);
    fseek(w->f, 0, SEEK_END);
}

/* Opens path for writing and writes a header for an empty sound; 0 on failure. */
static int wav_open(wav_t *w, const char *path, int channels, int rate) {
    w->f = fopen(path, "wb");
    if (!w->f)
        return 0;
    w->channels = channels > 0 ? channels : 1;
    w->rate = rate > 0 ? rate : 44100;
    w->data_bytes = 0;
    wav_header(w);
    return 1;
}

static void wav_write(wav_t *w, const void *pcm, long bytes) {
    fwrite(pcm, 1, bytes, w->f);
    w->data_bytes += bytes;
}

/* Writes silence of the given length. */
static void wav_silence(wav_t *w, long millis) {
    long bytes = (long) w->rate * w->channels * 2 * millis / 1000;
    char zero[4096] = {0};
    while (bytes > 0) {
        long n = bytes < (long) sizeof zero ? bytes : (long) sizeof zero;
        wav_write(w, zero, n);
        bytes -= n;
    }
}

static void wav_close(wav_t *w) {
    if (w->f) {
        wav_header(w);
        fclose(w->f);
        w->f = NULL;
    }
}

static void handle_free(int h) {
    wav_t *w = handle_get(h);
    if (w) {
        wav_close(w);
        free(w);
        handles[h - 1] = NULL;
    }
}

/* Copies a whole file; 0 on success. */
static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (!in)
        return -1;
    FILE *out = fopen(to, "wb");
    if (!out) {
        fclose(in);
        return -2;
    }
    char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0)
        fwrite(buf, 1, n, out);
    fclose(in);
    return fclose(out) == 0 ? 0 : -3;
}

/* A Java string as a C string in buf (empty for null). */
static const char *cstr(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

#endif
