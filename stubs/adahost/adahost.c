/*
 * Stand-in for the native (Ada) host behind com.solsadex.junon.impl.Log4jAdaAppender:
 * implements the appender's five native methods by printing "[ADA <LEVEL>] <line>" to stdout.
 *
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *            -o libadahost.so stubs/adahost/adahost.c
 * Load it with System.load("/abs/path/libadahost.so") before logging through the appender.
 */

#include <jni.h>
#include <stdio.h>

/* The text is JNI "modified UTF-8"; it equals UTF-8 for characters outside NUL and supplementary planes. */
static void print_line(JNIEnv *env, const char *level, jstring message)
{
    const char *text;

    if (message == NULL) {
        printf("[ADA %s] (null)\n", level);
        fflush(stdout);
        return;
    }
    text = (*env)->GetStringUTFChars(env, message, NULL);
    if (text == NULL) {
        return; /* OutOfMemoryError is pending in Java */
    }
    printf("[ADA %s] %s\n", level, text);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL
Java_com_solsadex_junon_impl_Log4jAdaAppender_appendInfoNative(JNIEnv *env, jobject self, jstring message)
{
    (void) self;
    print_line(env, "INFO", message);
}

JNIEXPORT void JNICALL
Java_com_solsadex_junon_impl_Log4jAdaAppender_appendWarnNative(JNIEnv *env, jobject self, jstring message)
{
    (void) self;
    print_line(env, "WARN", message);
}

JNIEXPORT void JNICALL
Java_com_solsadex_junon_impl_Log4jAdaAppender_appendErrorNative(JNIEnv *env, jobject self, jstring message)
{
    (void) self;
    print_line(env, "ERROR", message);
}

JNIEXPORT void JNICALL
Java_com_solsadex_junon_impl_Log4jAdaAppender_appendDebugNative(JNIEnv *env, jobject self, jstring message)
{
    (void) self;
    print_line(env, "DEBUG", message);
}

JNIEXPORT void JNICALL
Java_com_solsadex_junon_impl_Log4jAdaAppender_appendFatalNative(JNIEnv *env, jobject self, jstring message)
{
    (void) self;
    print_line(env, "FATAL", message);
}
