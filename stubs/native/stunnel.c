/*
 * Stand-in for the native half of StunnelService (libstunnel): instead of stunnel built into the
 * app, it runs Debian's stunnel4 on the given configuration file.
 */
#include <jni.h>
#include <signal.h>
#include <sys/prctl.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

static volatile pid_t child = 0;

static int interrupted(JNIEnv *env) {
    jclass thread = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID current = (*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;");
    jmethodID isInterrupted = (*env)->GetMethodID(env, thread, "isInterrupted", "()Z");
    jobject self = (*env)->CallStaticObjectMethod(env, thread, current);
    return (*env)->CallBooleanMethod(env, self, isInterrupted);
}

/* Runs stunnel4 on the configuration until it exits, or until the calling thread is interrupted
 * (StunnelService.close), which stops it. Returns its exit status, -1 when it could not start. */
JNIEXPORT jint JNICALL Java_link_infra_sslsockspro_service_StunnelService_beginStunnel(JNIEnv *env, jclass cls, jstring path) {
    const char *config = (*env)->GetStringUTFChars(env, path, NULL);
    pid_t pid = fork();
    if (pid == 0) {
        prctl(PR_SET_PDEATHSIG, SIGTERM);
        execlp("stunnel4", "stunnel4", config, (char *) NULL);
        _exit(127);
    }
    (*env)->ReleaseStringUTFChars(env, path, config);
    if (pid < 0) {
        return -1;
    }
    child = pid;
    int status = 0;
    while (waitpid(pid, &status, WNOHANG) == 0) {
        if (interrupted(env)) {
            kill(pid, SIGTERM);
            waitpid(pid, &status, 0);
            break;
        }
        usleep(100000);
    }
    child = 0;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* Makes a running stunnel read its configuration again. */
JNIEXPORT void JNICALL Java_link_infra_sslsockspro_service_StunnelService_reloadStunnel(JNIEnv *env, jclass cls) {
    if (child > 0) {
        kill(child, SIGHUP);
    }
}
