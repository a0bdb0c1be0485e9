/*
 * Stand-in for the native score signer libvonkryption (the real library is not to be had).
 * vonkryption(score, key, id, mode) returns score + "." + the hex FNV-1a 32 hash of
 * key + id + mode + score, which the stand-in score server checks the same way.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_calrilin_framework_Vonkrypt_vonkryption(JNIEnv *env, jobject self,
        jstring score, jstring key, jstring id, jstring mode) {
    jstring parts[4] = {key, id, mode, score};
    uint32_t hash = 2166136261u;
    char out[64];
    for (int i = 0; i < 4; i++) {
        const char *text = (*env)->GetStringUTFChars(env, parts[i], NULL);
        for (const char *c = text; *c; c++) {
            hash = (hash ^ (unsigned char) *c) * 16777619u;
        }
        if (i == 3) {
            snprintf(out, sizeof out, "%s.%08x", text, hash);
        }
        (*env)->ReleaseStringUTFChars(env, parts[i], text);
    }
    return (*env)->NewStringUTF(env, out);
}
