/* JNI entry points of com.zennomex.lxsy_camera_plugin.CameraActivity. */
#include "image_score.h"

JNIEXPORT jint JNICALL
Java_com_zennomex_lxsy_1camera_1plugin_CameraActivity_getClearness(JNIEnv *env, jobject thiz, jintArray data, jint width, jint height) {
    return image_score_pixels(env, data, width, height, image_clearness);
}

JNIEXPORT jint JNICALL
Java_com_zennomex_lxsy_1camera_1plugin_CameraActivity_preprocess(JNIEnv *env, jobject thiz, jintArray data, jint width, jint height) {
    return image_score_pixels(env, data, width, height, image_label_score);
}
