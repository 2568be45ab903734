/*
 * Stand-in for the app's native library "Notnolib". The real library gives the address of the game's
 * content server; this one gives <server>/<versionCode>/manifest.json, where <server> is the Java
 * system property "unpackdata.server" (a content server on this machine), or null when it is not set.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_an1_unpackdata_MainActivity_yrjrgpenkjzp(JNIEnv *env, jobject self, jlong versionCode)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "unpackdata.server");
    jstring server = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if (server == NULL) return NULL;

    const char *base = (*env)->GetStringUTFChars(env, server, NULL);
    char url[2048];
    snprintf(url, sizeof url, "%s/%lld/manifest.json", base, (long long) versionCode);
    (*env)->ReleaseStringUTFChars(env, server, base);
    return (*env)->NewStringUTF(env, url);
}
