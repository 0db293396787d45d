/* Stand-in for the device's GPU: the JNI side of the shadows standin.MesaGles20, standin.MesaEgl14 and
   standin.MesaGlUtils. Each call goes to Debian's Mesa (libEGL + libGLESv2, software llvmpipe) on its
   surfaceless platform, so no display is needed. Direct buffers come as (buffer, byte offset). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES2/gl2.h>

#define GL(name) JNICALL Java_standin_MesaGles20_##name
#define EGL(name) JNICALL Java_standin_MesaEgl14_##name
#define ARGS JNIEnv *env, jclass cls
#define AT(buffer, offset) ((buffer) ? (char *) (*env)->GetDirectBufferAddress(env, buffer) + (offset) : NULL)

void GL(glActiveTexture)(ARGS, jint a) { glActiveTexture(a); }
void GL(glAttachShader)(ARGS, jint a, jint b) { glAttachShader(a, b); }
void GL(glBindFramebuffer)(ARGS, jint a, jint b) { glBindFramebuffer(a, b); }
void GL(glBindRenderbuffer)(ARGS, jint a, jint b) { glBindRenderbuffer(a, b); }
void GL(glBindTexture)(ARGS, jint a, jint b) { glBindTexture(a, b); }
void GL(glBlendFunc)(ARGS, jint a, jint b) { glBlendFunc(a, b); }
jint GL(glCheckFramebufferStatus)(ARGS, jint a) { return glCheckFramebufferStatus(a); }
void GL(glClear)(ARGS, jint a) { glClear(a); }
void GL(glClearColor)(ARGS, jfloat r, jfloat g, jfloat b, jfloat a) { glClearColor(r, g, b, a); }
void GL(glCompileShader)(ARGS, jint a) { glCompileShader(a); }
void GL(glCopyTexSubImage2D)(ARGS, jint t, jint l, jint xo, jint yo, jint x, jint y, jint w, jint h) {
    glCopyTexSubImage2D(t, l, xo, yo, x, y, w, h);
}
jint GL(glCreateProgram)(ARGS) { return glCreateProgram(); }
jint GL(glCreateShader)(ARGS, jint a) { return glCreateShader(a); }
void GL(glDeleteProgram)(ARGS, jint a) { glDeleteProgram(a); }
void GL(glDeleteShader)(ARGS, jint a) { glDeleteShader(a); }
void GL(glDisable)(ARGS, jint a) { glDisable(a); }
void GL(glDisableVertexAttribArray)(ARGS, jint a) { glDisableVertexAttribArray(a); }
void GL(glDrawArrays)(ARGS, jint a, jint b, jint c) { glDrawArrays(a, b, c); }
void GL(glEnable)(ARGS, jint a) { glEnable(a); }
void GL(glEnableVertexAttribArray)(ARGS, jint a) { glEnableVertexAttribArray(a); }
void GL(glFramebufferRenderbuffer)(ARGS, jint a, jint b, jint c, jint d) { glFramebufferRenderbuffer(a, b, c, d); }
void GL(glFramebufferTexture2D)(ARGS, jint a, jint b, jint c, jint d, jint e) { glFramebufferTexture2D(a, b, c, d, e); }
jint GL(glGetError)(ARGS) { return glGetError(); }
jboolean GL(glIsEnabled)(ARGS, jint a) { return glIsEnabled(a); }
jboolean GL(glIsTexture)(ARGS, jint a) { return glIsTexture(a); }
void GL(glLinkProgram)(ARGS, jint a) { glLinkProgram(a); }
void GL(glPixelStorei)(ARGS, jint a, jint b) { glPixelStorei(a, b); }
void GL(glRenderbufferStorage)(ARGS, jint a, jint b, jint c, jint d) { glRenderbufferStorage(a, b, c, d); }
void GL(glTexParameterf)(ARGS, jint a, jint b, jfloat c) { glTexParameterf(a, b, c); }
void GL(glTexParameteri)(ARGS, jint a, jint b, jint c) { glTexParameteri(a, b, c); }
void GL(glUniform1f)(ARGS, jint a, jfloat b) { glUniform1f(a, b); }
void GL(glUniform1i)(ARGS, jint a, jint b) { glUniform1i(a, b); }
void GL(glUseProgram)(ARGS, jint a) { glUseProgram(a); }
void GL(glViewport)(ARGS, jint x, jint y, jint w, jint h) { glViewport(x, y, w, h); }

/* The (array, offset) forms: the array is read, and written back where GL fills it. */
#define INTS(name, call) void GL(name)(ARGS, jint n, jintArray array, jint offset) { \
    jint *p = (*env)->GetIntArrayElements(env, array, NULL); call(n, (GLuint *) p + offset); \
    (*env)->ReleaseIntArrayElements(env, array, p, 0); }
INTS(glDeleteFramebuffers, glDeleteFramebuffers)
INTS(glDeleteRenderbuffers, glDeleteRenderbuffers)
INTS(glDeleteTextures, glDeleteTextures)
INTS(glGenFramebuffers, glGenFramebuffers)
INTS(glGenRenderbuffers, glGenRenderbuffers)
INTS(glGenTextures, glGenTextures)

void GL(glGetIntegerv)(ARGS, jint name, jintArray array, jint offset) {
    jint *p = (*env)->GetIntArrayElements(env, array, NULL);
    glGetIntegerv(name, p + offset);
    (*env)->ReleaseIntArrayElements(env, array, p, 0);
}

#define GETIV(name) void GL(name)(ARGS, jint object, jint param, jintArray array, jint offset) { \
    jint *p = (*env)->GetIntArrayElements(env, array, NULL); name(object, param, p + offset); \
    (*env)->ReleaseIntArrayElements(env, array, p, 0); }
GETIV(glGetProgramiv)
GETIV(glGetShaderiv)

void GL(glUniform1fv)(ARGS, jint location, jint count, jfloatArray array, jint offset) {
    jfloat *p = (*env)->GetFloatArrayElements(env, array, NULL);
    glUniform1fv(location, count, p + offset);
    (*env)->ReleaseFloatArrayElements(env, array, p, JNI_ABORT);
}

void GL(glUniformMatrix4fv)(ARGS, jint location, jint count, jboolean transpose, jfloatArray array, jint offset) {
    jfloat *p = (*env)->GetFloatArrayElements(env, array, NULL);
    glUniformMatrix4fv(location, count, transpose, p + offset);
    (*env)->ReleaseFloatArrayElements(env, array, p, JNI_ABORT);
}

#define BY_NAME(name) jint GL(name)(ARGS, jint program, jstring text) { \
    const char *s = (*env)->GetStringUTFChars(env, text, NULL); jint r = name(program, s); \
    (*env)->ReleaseStringUTFChars(env, text, s); return r; }
BY_NAME(glGetAttribLocation)
BY_NAME(glGetUniformLocation)

void GL(glShaderSource)(ARGS, jint shader, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    glShaderSource(shader, 1, &s, NULL);
    (*env)->ReleaseStringUTFChars(env, text, s);
}

#define INFO_LOG(name, get, log) jstring GL(name)(ARGS, jint object) { \
    GLint length = 0; get(object, GL_INFO_LOG_LENGTH, &length); \
    char *s = calloc(length + 1, 1); log(object, length + 1, NULL, s); \
    jstring r = (*env)->NewStringUTF(env, s); free(s); return r; }
INFO_LOG(glGetProgramInfoLog, glGetProgramiv, glGetProgramInfoLog)
INFO_LOG(glGetShaderInfoLog, glGetShaderiv, glGetShaderInfoLog)

void GL(nReadPixels)(ARGS, jint x, jint y, jint w, jint h, jint format, jint type, jobject buffer, jint offset) {
    glReadPixels(x, y, w, h, format, type, AT(buffer, offset));
}

void GL(nTexImage2D)(ARGS, jint target, jint level, jint internal, jint w, jint h, jint border, jint format,
                     jint type, jobject buffer, jint offset) {
    glTexImage2D(target, level, internal, w, h, border, format, type, AT(buffer, offset));
}

void GL(nTexSubImage2D)(ARGS, jint target, jint level, jint x, jint y, jint w, jint h, jint format, jint type,
                        jobject buffer, jint offset) {
    glTexSubImage2D(target, level, x, y, w, h, format, type, AT(buffer, offset));
}

void GL(nVertexAttribPointer)(ARGS, jint index, jint size, jint type, jboolean normalized, jint stride,
                              jobject buffer, jint offset) {
    glVertexAttribPointer(index, size, type, normalized, stride, AT(buffer, offset));
}

/* EGL: the Java side wraps these handles in Android's EGL objects. */
jlong EGL(nGetDisplay)(ARGS) {
    return (jlong) (intptr_t) eglGetPlatformDisplay(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL);
}

jboolean EGL(nInitialize)(ARGS, jlong display, jintArray version) {
    EGLint v[2] = {0, 0};
    jboolean ok = eglInitialize((EGLDisplay) (intptr_t) display, v, v + 1);
    (*env)->SetIntArrayRegion(env, version, 0, 2, v);
    return ok;
}

jint EGL(nChooseConfig)(ARGS, jlong display, jintArray attributes, jlongArray configs) {
    jint *a = (*env)->GetIntArrayElements(env, attributes, NULL);
    jsize size = (*env)->GetArrayLength(env, configs);
    EGLConfig *found = calloc(size + 1, sizeof(EGLConfig));
    EGLint count = 0;
    if (!eglChooseConfig((EGLDisplay) (intptr_t) display, a, found, size, &count)) count = -1;
    for (EGLint i = 0; i < count; i++) {
        jlong handle = (jlong) (intptr_t) found[i];
        (*env)->SetLongArrayRegion(env, configs, i, 1, &handle);
    }
    free(found);
    (*env)->ReleaseIntArrayElements(env, attributes, a, JNI_ABORT);
    return count;
}

jlong EGL(nCreateContext)(ARGS, jlong display, jlong config, jlong shared, jintArray attributes) {
    jint *a = (*env)->GetIntArrayElements(env, attributes, NULL);
    eglBindAPI(EGL_OPENGL_ES_API);
    EGLContext context = eglCreateContext((EGLDisplay) (intptr_t) display, (EGLConfig) (intptr_t) config,
                                          (EGLContext) (intptr_t) shared, a);
    (*env)->ReleaseIntArrayElements(env, attributes, a, JNI_ABORT);
    return (jlong) (intptr_t) context;
}

jlong EGL(nCreatePbufferSurface)(ARGS, jlong display, jlong config, jintArray attributes) {
    jint *a = (*env)->GetIntArrayElements(env, attributes, NULL);
    EGLSurface surface = eglCreatePbufferSurface((EGLDisplay) (intptr_t) display, (EGLConfig) (intptr_t) config, a);
    (*env)->ReleaseIntArrayElements(env, attributes, a, JNI_ABORT);
    return (jlong) (intptr_t) surface;
}

jlong EGL(nCreateWindowSurface)(ARGS, jlong display, jlong config) {
    return (jlong) (intptr_t) eglCreateWindowSurface((EGLDisplay) (intptr_t) display, (EGLConfig) (intptr_t) config,
                                                     0, NULL);
}

jboolean EGL(nMakeCurrent)(ARGS, jlong display, jlong draw, jlong read, jlong context) {
    return eglMakeCurrent((EGLDisplay) (intptr_t) display, (EGLSurface) (intptr_t) draw,
                          (EGLSurface) (intptr_t) read, (EGLContext) (intptr_t) context);
}

jlong EGL(nGetCurrentContext)(ARGS) { return (jlong) (intptr_t) eglGetCurrentContext(); }

jboolean EGL(nSwapBuffers)(ARGS, jlong display, jlong surface) {
    return eglSwapBuffers((EGLDisplay) (intptr_t) display, (EGLSurface) (intptr_t) surface);
}

jboolean EGL(nDestroySurface)(ARGS, jlong display, jlong surface) {
    return eglDestroySurface((EGLDisplay) (intptr_t) display, (EGLSurface) (intptr_t) surface);
}

jboolean EGL(nDestroyContext)(ARGS, jlong display, jlong context) {
    return eglDestroyContext((EGLDisplay) (intptr_t) display, (EGLContext) (intptr_t) context);
}

jboolean EGL(eglReleaseThread)(ARGS) { return eglReleaseThread(); }
jint EGL(eglGetError)(ARGS) { return eglGetError(); }
