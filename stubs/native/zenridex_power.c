/* Stand-in for the terminal's GPIO driver behind PowerUtil: each call prints what it switched
 * and returns 0. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_zenridex_tps550_api_util_PowerUtil_TPS537psamReset(JNIEnv *env, jclass cls, jint slot) {
    fprintf(stderr, "gpio: PSAM %d reset\n", slot);
    fflush(stderr);
    return 0;
}
