/* Stand-in for libHairTracker, the native hair segmentation behind com.cydelor.rttracker.HairTracker.
 * No hair model is served, so this is a plain stand-in: init gives a handle, track finds no hair,
 * the mask is empty (0 x 0) and the hair rect is zeros. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    jboolean deflicker;
} Hair;

JNIEXPORT jlong JNICALL Java_com_cydelor_rttracker_HairTracker_init(JNIEnv *env, jclass cls, jobject context) {
    return (jlong) (intptr_t) calloc(1, sizeof(Hair));
}

JNIEXPORT void JNICALL Java_com_cydelor_rttracker_HairTracker_setDeflicker(JNIEnv *env, jclass cls, jlong handle, jboolean open) {
    ((Hair *) (intptr_t) handle)->deflicker = open;
}

JNIEXPORT void JNICALL Java_com_cydelor_rttracker_HairTracker_track(JNIEnv *env, jclass cls, jlong handle, jbyteArray image,
        jint width, jint height, jobject faceRect, jint imageOrientation, jint faceOrientation, jboolean mirror) {
}

JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_HairTracker_getMaskWidth(JNIEnv *env, jclass cls, jlong handle) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_HairTracker_getMaskHeight(JNIEnv *env, jclass cls, jlong handle) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_cydelor_rttracker_HairTracker_getHairRect(JNIEnv *env, jclass cls, jlong handle, jfloatArray res) {
    jfloat zeros[4] = {0};
    jsize n = (*env)->GetArrayLength(env, res);
    (*env)->SetFloatArrayRegion(env, res, 0, n < 4 ? n : 4, zeros);
}

/* The mask is 0 x 0, so nothing is written. */
JNIEXPORT void JNICALL Java_com_cydelor_rttracker_HairTracker_getFaceMask(JNIEnv *env, jclass cls, jlong handle, jbyteArray res) {
}

JNIEXPORT void JNICALL Java_com_cydelor_rttracker_HairTracker_uninit(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}
