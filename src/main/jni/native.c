/*
 * AdableNative's library: the debug checks, and the ad ids. The real ids are not to be had
 * here, so each id call returns an empty string.
 */
#include <jni.h>

#define FLAG_DEBUGGABLE 2

/* Calls context's method name, which takes no argument and returns an object of signature. */
static jobject callContext(JNIEnv *env, jobject context, const char *name, const char *signature) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), name, signature);
    return (*env)->CallObjectMethod(env, context, method);
}

JNIEXPORT jstring JNICALL
Java_me_lam_luckynumber_AdableNative_getPublisherId(JNIEnv *env, jclass clazz, jobject context) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_me_lam_luckynumber_AdableNative_getBannerAdUnitId(JNIEnv *env, jclass clazz, jobject context) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_me_lam_luckynumber_AdableNative_getInterstitialAdUnitId(JNIEnv *env, jclass clazz,
                                                              jobject context) {
    return (*env)->NewStringUTF(env, "");
}

/* True when context.getApplicationInfo().flags holds ApplicationInfo.FLAG_DEBUGGABLE. */
JNIEXPORT jboolean JNICALL
Java_me_lam_luckynumber_AdableNative_isDebug(JNIEnv *env, jclass clazz, jobject context) {
    jobject info = callContext(env, context, "getApplicationInfo", "()Landroid/content/pm/ApplicationInfo;");
    jfieldID flags = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "flags", "I");
    return ((*env)->GetIntField(env, info, flags) & FLAG_DEBUGGABLE) != 0;
}

/* True when Settings.Global "adb_enabled" is 1. */
JNIEXPORT jboolean JNICALL
Java_me_lam_luckynumber_AdableNative_isDebugDevice(JNIEnv *env, jclass clazz, jobject context) {
    jobject resolver = callContext(env, context, "getContentResolver", "()Landroid/content/ContentResolver;");
    jclass global = (*env)->FindClass(env, "android/provider/Settings$Global");
    jmethodID getInt = (*env)->GetStaticMethodID(env, global, "getInt",
                                                 "(Landroid/content/ContentResolver;Ljava/lang/String;I)I");
    jstring name = (*env)->NewStringUTF(env, "adb_enabled");
    return (*env)->CallStaticIntMethod(env, global, getInt, resolver, name, 0) == 1;
}
