/* Stand-in for the game's native library: it implements FiveAdCocos2dxPlugin's native callbacks
 * and records each with its ad's id, for game.NativeCallbacks.take() to read. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char received[16384];
static size_t used;

static void record(const char *name, jlong id, const char *reason) {
    pthread_mutex_lock(&lock);
    used += snprintf(received + used, sizeof received - used, "%s %lld%s\n", name, (long long) id, reason);
    if (used >= sizeof received) {
        used = sizeof received - 1;
    }
    pthread_mutex_unlock(&lock);
}

#define CALLBACK(name) \
    JNIEXPORT void JNICALL Java_com_elvovia_ad_cocos2dx_FiveAdCocos2dxPlugin_##name(JNIEnv *env, jclass cls, jlong id) { \
        record(#name, id, ""); \
    }

CALLBACK(onFiveAdLoad)
CALLBACK(onFiveAdClick)
CALLBACK(onFiveAdClose)
CALLBACK(onFiveAdStart)
CALLBACK(onFiveAdPause)
CALLBACK(onFiveAdResume)
CALLBACK(onFiveAdViewThrough)
CALLBACK(onFiveAdReplay)

JNIEXPORT void JNICALL Java_com_elvovia_ad_cocos2dx_FiveAdCocos2dxPlugin_onFiveAdError(JNIEnv *env, jclass cls, jlong id, jint reason) {
    char text[16];
    snprintf(text, sizeof text, " %d", (int) reason);
    record("onFiveAdError", id, text);
}

JNIEXPORT jstring JNICALL Java_game_NativeCallbacks_take(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    received[used] = '\0';
    jstring text = (*env)->NewStringUTF(env, received);
    used = 0;
    pthread_mutex_unlock(&lock);
    return text;
}
