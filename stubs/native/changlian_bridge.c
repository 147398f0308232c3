/*
 * Stand-in for the native core's JNI bridge (libchanglian_bridge.so): com.belvotia.NativeCore's
 * native methods, handed on to the core stand-in in changlian.c.
 */
#include <jni.h>

#include "changlian.h"

static jstring answer(JNIEnv *env, int failed, const char *error) {
    return (*env)->NewStringUTF(env, failed ? error : "");
}

static jstring query(JNIEnv *env, int (*query)(char *, size_t)) {
    char out[1024];
    if (query(out, sizeof out) != 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "core not running");
        return NULL;
    }
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_belvotia_NativeCore_preheatMihomo(JNIEnv *env, jobject self, jstring workDir,
                                                                     jstring libraryDir) {
    char error[4200];
    const char *dir = (*env)->GetStringUTFChars(env, workDir, NULL);
    int failed = changlian_preheat(dir, error, sizeof error);
    (*env)->ReleaseStringUTFChars(env, workDir, dir);
    return answer(env, failed, error);
}

JNIEXPORT jstring JNICALL Java_com_belvotia_NativeCore_startVpnBackend(JNIEnv *env, jobject self, jstring yaml,
                                                                       jint tunFd, jstring tunAddress,
                                                                       jstring libraryDir) {
    char error[256];
    const char *config = (*env)->GetStringUTFChars(env, yaml, NULL);
    const char *address = (*env)->GetStringUTFChars(env, tunAddress, NULL);
    int failed = changlian_start(config, tunFd, address, error, sizeof error);
    (*env)->ReleaseStringUTFChars(env, yaml, config);
    (*env)->ReleaseStringUTFChars(env, tunAddress, address);
    return answer(env, failed, error);
}

JNIEXPORT void JNICALL Java_com_belvotia_NativeCore_stopVpnBackend(JNIEnv *env, jobject self) {
    changlian_stop();
}

JNIEXPORT jstring JNICALL Java_com_belvotia_NativeCore_queryVpnStatus(JNIEnv *env, jobject self) {
    return query(env, changlian_status);
}

JNIEXPORT jstring JNICALL Java_com_belvotia_NativeCore_queryGuardianStatus(JNIEnv *env, jobject self) {
    return query(env, changlian_guardian);
}

JNIEXPORT void JNICALL Java_com_belvotia_NativeCore_acknowledgeGuardianReconnect(JNIEnv *env, jobject self) {
    changlian_acknowledge_reconnect();
}
