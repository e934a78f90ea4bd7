/* Stand-in for the terminal's GPIO driver behind FingerPrint: each call prints what it switched
 * and returns 0. */
#include <jni.h>
#include <stdio.h>

static jint report(const char *line, int channel, int status) {
    fprintf(stderr, "gpio: %s %d set to %d\n", line, channel, status);
    fflush(stderr);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenridex_tps550_api_fingerprint_FingerPrint_C1_1resetPrinter(JNIEnv *env, jclass cls, jint status) {
    return report("C1 printer reset", 0, status);
}

JNIEXPORT jint JNICALL Java_com_zenridex_tps550_api_fingerprint_FingerPrint_C1B80mmPrinterPowerControl(JNIEnv *env, jclass cls, jint status) {
    return report("C1B 80 mm printer power", 0, status);
}

JNIEXPORT jint JNICALL Java_com_zenridex_tps550_api_fingerprint_FingerPrint_TPS711LedControl(JNIEnv *env, jclass cls, jint channel, jint status) {
    return report("TPS711 line", channel, status);
}
