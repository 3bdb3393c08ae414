/*
 * native-lib: the base URLs that AppController reads (u1: the API endpoint, u2: the base of the
 * image files, u3: the server's root). They are made from WALLPAPERS_SERVER, a build setting
 * (pom.xml's wallpapers.server, this machine by default).
 */
#include <jni.h>

#ifndef WALLPAPERS_SERVER
#define WALLPAPERS_SERVER "http://127.0.0.1:8089"
#endif

JNIEXPORT jstring JNICALL Java_com_kv_hdwallpapers_AppController_u1(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, WALLPAPERS_SERVER "/api.php");
}

JNIEXPORT jstring JNICALL Java_com_kv_hdwallpapers_AppController_u2(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, WALLPAPERS_SERVER "/pages");
}

JNIEXPORT jstring JNICALL Java_com_kv_hdwallpapers_AppController_u3(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, WALLPAPERS_SERVER "/");
}
