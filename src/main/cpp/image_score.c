#include "image_score.h"

#include <math.h>
#include <stdlib.h>

/* Luma of an ARGB pixel, 0..255. */
static int grey(int32_t pixel) {
    int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
    return (r * 299 + g * 587 + b * 114) / 1000;
}

static unsigned char *to_grey(const int32_t *argb, int count) {
    unsigned char *out = malloc((size_t) count);
    if (out == NULL) return NULL;
    for (int i = 0; i < count; i++) out[i] = (unsigned char) grey(argb[i]);
    return out;
}

int image_clearness(const int32_t *argb, int width, int height) {
    if (width < 3 || height < 3) return 0;
    unsigned char *g = to_grey(argb, width * height);
    if (g == NULL) return 0;
    double sum = 0, sum_sq = 0;
    long n = 0;
    for (int y = 1; y < height - 1; y++) {
        for (int x = 1; x < width - 1; x++) {
            int i = y * width + x;
            int lap = 4 * g[i] - g[i - 1] - g[i + 1] - g[i - width] - g[i + width];
            sum += lap;
            sum_sq += (double) lap * lap;
            n++;
        }
    }
    free(g);
    double mean = sum / n;
    double variance = sum_sq / n - mean * mean;
    return (int) sqrt(variance > 0 ? variance : 0);
}

/*
 * The grey image is cut at the middle of its darkest and lightest values. Too little contrast, or
 * more dark than light (no lighter ground), scores 0. Otherwise the score is the number of
 * dark/light edges along the rows per thousand pixels, at least 1: print has many of them.
 */
int image_label_score(const int32_t *argb, int width, int height) {
    int count = width * height;
    if (count == 0) return 0;
    unsigned char *g = to_grey(argb, count);
    if (g == NULL) return 0;
    int lo = 255, hi = 0;
    for (int i = 0; i < count; i++) {
        if (g[i] < lo) lo = g[i];
        if (g[i] > hi) hi = g[i];
    }
    int score = 0;
    if (hi - lo >= 64) {
        int cut = (lo + hi) / 2;
        long dark = 0, edges = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (g[i] < cut) dark++;
                if (x > 0 && (g[i] < cut) != (g[i - 1] < cut)) edges++;
            }
        }
        if (dark * 2 < count) score = (int) (edges * 1000 / count) + 1;
    }
    free(g);
    return score;
}

jint image_score_pixels(JNIEnv *env, jintArray buf, jint width, jint height, image_scorer scorer) {
    jint *pixels = (*env)->GetIntArrayElements(env, buf, NULL);
    jint result = scorer((const int32_t *) pixels, width, height);
    (*env)->ReleaseIntArrayElements(env, buf, pixels, JNI_ABORT);
    return result;
}
