/*
 * Stand-in for Unity's native bridge, libNatCamProfessional (Unity is the host and is not
 * rebuilt here). Each native of NatCamProfessional hands its value on as the bridge would,
 * here by logging it through android.util.Log, called over JNI, so the host can see it.
 */
#include <jni.h>
#include <stdio.h>

static void log_to_unity(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Unity");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcamprofessional_NatCamProfessional_UpdateFastReadContext(
        JNIEnv *env, jclass clazz, jlong fastReadContext) {
    char message[64];
    snprintf(message, sizeof message, "UpdateFastReadContext %lld", (long long) fastReadContext);
    log_to_unity(env, message);
}

JNIEXPORT void JNICALL Java_com_pelmeria_natcamprofessional_NatCamProfessional_UpdateSave(
        JNIEnv *env, jclass clazz, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char message[4096];
    snprintf(message, sizeof message, "UpdateSave %s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    log_to_unity(env, message);
}
