#ifndef IMAGE_SCORE_H
#define IMAGE_SCORE_H

#include <jni.h>
#include <stdint.h>

/* Both take ARGB pixels as Bitmap.getPixels fills them: width * height, stride = width. */

/* Sharpness: the standard deviation of the 3x3 Laplacian of the grey image. */
int image_clearness(const int32_t *argb, int width, int height);

/* Label score: positive when dark marks (text, a code) stand on a lighter ground, else 0. */
int image_label_score(const int32_t *argb, int width, int height);

typedef int (*image_scorer)(const int32_t *argb, int width, int height);

/* Runs a scorer on a Java int[] of pixels. */
jint image_score_pixels(JNIEnv *env, jintArray buf, jint width, jint height, image_scorer scorer);

#endif
