/*
 * Stand-in for libm17-fargan.so, the Codec2/FARGAN voice codec library that the real multimode
 * engine links against. MultiNative loads it before libmultimode.so; the plain engine stand-in
 * (multimode.c) needs no codec, so this library only has to exist and load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
