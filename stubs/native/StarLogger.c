/*
 * STAND-IN for the maker's native logger (libStarLogger.so), which can't be had. Written from its callers in
 * this tree (com/starmicronics/starlogger/StarLogger.kt, stario10/StarIO10Logger.kt, internal/log/SourceLogger.kt);
 * the pom builds it into ${native.dir}.
 *
 * JNI natives of the Kotlin object com.starmicronics.starlogger.StarLogger (instance methods):
 *   initFromJni(directoryPath)  remembers the folder (StarIO10Logger passes <app storage>/logs); writes nothing.
 *   setHeaderFromJni(header)    remembers the header (environment information plus any added text).
 *   logFromJni(message)         appends "YYYY-MM-DD HH:MM:SS.mmm <message>\n" (local time) to
 *                               <folder>/StarIO10_YYYYMMDD.log, one file per day, making the folder if needed.
 *                               A file that is new (absent or empty) first gets the header, once, at its top.
 * Nothing is written before the first line, and a line before initFromJni is dropped. One mutex makes each call
 * whole, so lines from several threads never mix.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *directory;
static char *header;

static char *copy(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void make_dirs(const char *path) {
    char *p = strdup(path);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0775); *s = '/'; }
    mkdir(p, 0775);
    free(p);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_initFromJni(JNIEnv *env, jobject self, jstring path) {
    (void)self;
    char *d = copy(env, path);
    pthread_mutex_lock(&lock);
    free(directory);
    directory = d;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_setHeaderFromJni(JNIEnv *env, jobject self, jstring text) {
    (void)self;
    char *h = copy(env, text);
    pthread_mutex_lock(&lock);
    free(header);
    header = h;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_starmicronics_starlogger_StarLogger_logFromJni(JNIEnv *env, jobject self, jstring message) {
    (void)self;
    char *m = copy(env, message);
    struct timeval tv;
    gettimeofday(&tv, NULL);
    struct tm t;
    localtime_r(&tv.tv_sec, &t);

    pthread_mutex_lock(&lock);
    if (directory) {
        make_dirs(directory);
        size_t n = strlen(directory) + 32;
        char *name = malloc(n);
        snprintf(name, n, "%s/StarIO10_%04d%02d%02d.log", directory, t.tm_year + 1900, t.tm_mon + 1, t.tm_mday);
        FILE *f = fopen(name, "a");
        if (f) {
            fseek(f, 0, SEEK_END);
            if (ftell(f) == 0 && header && *header)
                fprintf(f, "%s%s", header, header[strlen(header) - 1] == '\n' ? "" : "\n");
            fprintf(f, "%04d-%02d-%02d %02d:%02d:%02d.%03d %s\n", t.tm_year + 1900, t.tm_mon + 1, t.tm_mday,
                    t.tm_hour, t.tm_min, t.tm_sec, (int)(tv.tv_usec / 1000), m);
            fclose(f);
        }
        free(name);
    }
    pthread_mutex_unlock(&lock);
    free(m);
}
