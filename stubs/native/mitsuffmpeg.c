/* Stands in for the native libmitsuffmpeg that ffmpeg/Controller loads: naRun runs Debian's ffmpeg and hands each line it prints to Controller.callbackJni2Java. */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static jobject controller;

JNIEXPORT void JNICALL Java_com_galratix_galratixLib_ffmpeg_Controller_naInit(JNIEnv *env, jobject thiz)
{
    if (controller != NULL) (*env)->DeleteGlobalRef(env, controller);
    controller = (*env)->NewGlobalRef(env, thiz);
}

static void emit(JNIEnv *env, jmethodID callback, const char *line)
{
    jstring message = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, controller, callback, message);
    (*env)->DeleteLocalRef(env, message);
}

/* args[0] is a program name; the rest are ffmpeg's arguments. Progress lines end in '\r', the others in '\n'. */
JNIEXPORT void JNICALL Java_com_galratix_galratixLib_ffmpeg_Controller_naRun(JNIEnv *env, jclass clazz, jobjectArray args)
{
    jsize n = (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 2, sizeof(char *));
    argv[0] = strdup("ffmpeg");
    for (jsize i = 1; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }

    int out[2];
    pipe(out);
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", 0, 0);
    posix_spawn_file_actions_adddup2(&actions, out[1], 1);
    posix_spawn_file_actions_adddup2(&actions, out[1], 2);
    posix_spawn_file_actions_addclose(&actions, out[0]);
    posix_spawn_file_actions_addclose(&actions, out[1]);
    pid_t pid;
    int failed = posix_spawnp(&pid, "ffmpeg", &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(out[1]);

    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, controller), "callbackJni2Java", "(Ljava/lang/String;)V");
    char line[4096], buf[4096];
    size_t len = 0;
    ssize_t got;
    while (!failed && (got = read(out[0], buf, sizeof buf)) > 0) {
        for (ssize_t i = 0; i < got; i++) {
            if (buf[i] == '\n' || buf[i] == '\r' || len == sizeof line - 1) {
                line[len] = 0;
                if (len > 0) emit(env, callback, line);
                len = 0;
                if (buf[i] == '\n' || buf[i] == '\r') continue;
            }
            line[len++] = buf[i];
        }
    }
    if (len > 0) {
        line[len] = 0;
        emit(env, callback, line);
    }
    close(out[0]);
    if (!failed) waitpid(pid, NULL, 0);
    for (char **a = argv; *a; a++) free(*a);
    free(argv);
}
