/*
 * Stand-in for libspeex3.so, the second JNI library that com.torsavio.cloud.AVCodec loads with
 * System.loadLibrary("speex3"). AVCodec.Speex declares echo-cancelling and noise-suppression
 * natives, but AVCodec.CreateSpeex has no caller, so none of them is ever reached: the library
 * only has to load, and it defines nothing.
 */
#include <jni.h>
