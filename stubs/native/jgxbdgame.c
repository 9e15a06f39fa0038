/* Stand-in for the game's native library libjgxbdgame: the game itself is not here. setJavaObject
   keeps the platform it is handed; what reaches the native methods is logged through
   android.util.Log (tag jgxbdgame), as native code logs on Android. */
#include <jni.h>
#include <stdio.h>

static jobject platform = NULL;

static void logLine(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "jgxbdgame"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_zennobex_android_bdgame_BDGamePlatform_setJavaObject(JNIEnv *env, jobject thiz)
{
	if (platform != NULL) {
		(*env)->DeleteGlobalRef(env, platform);
	}
	platform = (*env)->NewGlobalRef(env, thiz);
	logLine(env, "setJavaObject");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_bdgame_BDGamePlatform_nativeOnLoginDone(JNIEnv *env, jobject thiz, jint login)
{
	char text[64];
	snprintf(text, sizeof text, "nativeOnLoginDone %d", (int) login);
	logLine(env, text);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_bdgame_BDGamePlatform_nativeOnPayDone(JNIEnv *env, jobject thiz, jint status,
		jstring productId, jstring orderId, jstring userData)
{
	jstring strings[3] = { productId, orderId, userData };
	const char *chars[3];
	char text[1024];
	int i;
	for (i = 0; i < 3; i++) {
		chars[i] = strings[i] != NULL ? (*env)->GetStringUTFChars(env, strings[i], NULL) : "null";
	}
	snprintf(text, sizeof text, "nativeOnPayDone %d %s %s %s", (int) status, chars[0], chars[1], chars[2]);
	for (i = 0; i < 3; i++) {
		if (strings[i] != NULL) {
			(*env)->ReleaseStringUTFChars(env, strings[i], chars[i]);
		}
	}
	logLine(env, text);
}
