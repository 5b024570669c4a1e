/*
 * Native part of QZhengIFManager: drives the board's PWM channel through the kernel's sysfs PWM
 * interface.
 */
#include <jni.h>
#include <stdio.h>

#define PWM_DIR "/sys/class/pwm/pwmchip0/pwm0/"

static int write_value(const char *name, long long value)
{
    FILE *file = fopen(name, "w");
    if (file == NULL) {
        return 0;
    }
    int ok = fprintf(file, "%lld", value) > 0;
    return fclose(file) == 0 && ok;
}

JNIEXPORT jboolean JNICALL
Java_com_mellavex_QZhengIFManager_set_1pwm_1duty(JNIEnv *env, jobject thiz, jint duty)
{
    long long period;
    FILE *file = fopen(PWM_DIR "period", "r");
    if (file == NULL) {
        return JNI_FALSE;
    }
    int read = fscanf(file, "%lld", &period);
    fclose(file);
    if (read != 1) {
        return JNI_FALSE;
    }
    int ok = write_value(PWM_DIR "duty_cycle", period * duty / 100);
    ok = write_value(PWM_DIR "enable", 1) && ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}
