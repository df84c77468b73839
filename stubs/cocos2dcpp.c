/* Stand-in for the game's native Cocos2d-x library (libcocos2dcpp.so): the load and the JNI symbols
   that the Java code calls. The engine itself is not in this project. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_base_VideoView_nativeNotifyVideoPlaybackEnd(JNIEnv *env, jclass cls) {
	fprintf(stderr, "cocos2dcpp: video playback ended\n");
}
