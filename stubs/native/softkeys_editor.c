/*
 * Plain stand-in for the native editor library "softkeys-editor" that SmartEditor loads, an
 * on-device language model that no registry serves (see README): it loads when the model file
 * exists and hands back the text it is given.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL Java_com_dorvivio_onehelm_mobile_speech_SmartEditor_nativeLoad(
    JNIEnv *env, jclass cls, jstring modelPath, jint threads, jint contextTokens) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    if (path == NULL) return 0;
    FILE *model = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (model == NULL) return 0;
    fclose(model);
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT jbyteArray JNICALL Java_com_dorvivio_onehelm_mobile_speech_SmartEditor_nativeEdit(
    JNIEnv *env, jclass cls, jlong handle, jbyteArray utf8, jint maxEditTokens, jlong deadlineMs) {
    jsize length = (*env)->GetArrayLength(env, utf8);
    jbyteArray edited = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, utf8, NULL);
    (*env)->SetByteArrayRegion(env, edited, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, utf8, bytes, JNI_ABORT);
    return edited;
}

JNIEXPORT void JNICALL Java_com_dorvivio_onehelm_mobile_speech_SmartEditor_nativeFree(
    JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}
