/* JNI entry points of com.zennomex.verifyimage.VerifyImageNativePlugin. */
#include "image_score.h"

JNIEXPORT jint JNICALL
Java_com_zennomex_verifyimage_VerifyImageNativePlugin_getClearness(JNIEnv *env, jobject thiz, jintArray buf, jint width, jint height) {
    return image_score_pixels(env, buf, width, height, image_clearness);
}

JNIEXPORT jint JNICALL
Java_com_zennomex_verifyimage_VerifyImageNativePlugin_opencvPreprocess(JNIEnv *env, jobject thiz, jintArray buf, jint width, jint height) {
    return image_score_pixels(env, buf, width, height, image_label_score);
}
