/* Stand-in for the terminal's battery driver library: the battery type is the first character
 * of the environment variable ZENRIDEX_BATTERY_TYPE, 0 when it is not set. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jchar JNICALL Java_com_zenridex_demo_battery_BatteryTpye_getBattery_1type(JNIEnv *env, jclass cls) {
    const char *type = getenv("ZENRIDEX_BATTERY_TYPE");
    return type == NULL ? 0 : (jchar) type[0];
}
