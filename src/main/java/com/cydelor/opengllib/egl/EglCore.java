/*
 * Sets up EGL on the default display: an RGBA8888 config usable for pbuffer, window and recordable
 * surfaces, a GL ES 2 or 3 context, and then one window or pbuffer surface. create never throws; a
 * failed step is logged and leaves config null or the context at EGL_NO_CONTEXT, which
 * createSurface and makeCurrent check. release undoes the setup in reverse, first unbinding and
 * destroying the surface, then destroying the context.
 */
package com.cydelor.opengllib.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.cydelor.common.utils.LogUtils;

/**
 * One EGL context with at most one surface. The context shares objects with the context current
 * on the creating thread, if any, and is not made current by create, so it can be created on one
 * thread and used on another. Failures are logged, never thrown: makeCurrent then returns false.
 */
public final class EglCore {

    private static final String TAG = "EglCore";
    /**
     * Requested so the config can render into surfaces that feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private EGLConfig config;

    private EglCore() {
    }

    public static EglCore create(int glVersion) {
        EglCore core = new EglCore();
        core.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes to version[0] and the minor to version[1]. On failure the
        // returned core has no config, so createSurface returns early and makeCurrent returns
        // false.
        if (core.display == null || !EGL14.eglInitialize(core.display, version, 0, version, 1)) {
            LogUtils.e(TAG, "eglInitialize failed");
            return core;
        }
        // A glVersion of 3 or more asks for an ES 3 capable config, and anything lower asks for ES
        // 2.
        int renderable = glVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(core.display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            LogUtils.e(TAG, "eglChooseConfig failed");
            return core;
        }
        core.config = configs[0];
        // With nothing current this is EGL_NO_CONTEXT, and the null test covers a null return too;
        // either way the new context shares nothing.
        EGLContext shared = EGL14.eglGetCurrentContext();
        // The client version is at least 2: a glVersion of 1 gives 2, and 3 gives 3.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, Math.max(2, glVersion), EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(core.display, core.config,
                shared != null ? shared : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
            LogUtils.e(TAG, "eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        } else {
            core.context = context;
        }
        return core;
    }

    public boolean makeCurrent() {
        if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
            return false;
        }
        // Before createSurface, draw and read are both EGL_NO_SURFACE, so the context is bound
        // without a surface.
        return EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    /**
     * A window surface on the given Surface, or a w x h pbuffer when it is null.
     */
    public void createSurface(int width, int height, Surface window) {
        if (config == null) {
            return;
        }
        if (window != null) {
            surface = EGL14.eglCreateWindowSurface(display, config, window, new int[]{EGL14.EGL_NONE}, 0);
        } else {
            // Sizes below 1 are raised to 1, so 0 x 0 gives a 1 x 1 pbuffer.
            int[] attributes = {EGL14.EGL_WIDTH, Math.max(1, width), EGL14.EGL_HEIGHT, Math.max(1, height), EGL14.EGL_NONE};
            surface = EGL14.eglCreatePbufferSurface(display, config, attributes, 0);
        }
        // A null result is stored as EGL_NO_SURFACE, the value releaseSurface checks for.
        if (surface == null) {
            LogUtils.e(TAG, "eglCreateSurface failed");
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    public void createOffscreenSurface() {
        createSurface(1, 1, null);
    }

    /**
     * Shows what was drawn on a window surface, stamped with the given time (for an encoder's input
     * surface).
     */
    public boolean swapBuffers(long presentationTimeNs) {
        // The timestamp is set before the swap so it applies to the frame this swap queues.
        EGLExt.eglPresentationTimeANDROID(display, surface, presentationTimeNs);
        return EGL14.eglSwapBuffers(display, surface);
    }

    public void releaseSurface() {
        if (surface != null && !surface.equals(EGL14.EGL_NO_SURFACE)) {
            // The context is unbound first, so the surface is no longer current when it is
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
        }
        surface = EGL14.EGL_NO_SURFACE;
    }

    public void release() {
        releaseSurface();
        if (context != null && !context.equals(EGL14.EGL_NO_CONTEXT)) {
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
        context = EGL14.EGL_NO_CONTEXT;
    }
}
