/* Stand-in for the device's EGL (Robolectric's hands out objects that draw nothing): a shadow handing each
   EGL14 call the app makes to Debian's Mesa through stubs/native/gl. The default display is Mesa's
   surfaceless one, and Android's EGL objects wrap Mesa's handles. */
package standin;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@Implements(EGL14.class)
public class MesaEgl14 {
    static {
        System.loadLibrary("MesaGl");
    }

    /** Android's EGL_RECORDABLE_ANDROID, which Mesa does not know. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    @Implementation
    protected static EGLDisplay eglGetDisplay(int displayId) {
        return wrap(EGLDisplay.class, displayId == EGL14.EGL_DEFAULT_DISPLAY ? nGetDisplay() : 0, EGL14.EGL_NO_DISPLAY);
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay display, int[] major, int majorOffset, int[] minor,
                                           int minorOffset) {
        int[] version = new int[2];
        boolean ok = nInitialize(handle(display), version);
        // A null major or minor array throws NullPointerException here, after the display has been
        // initialized, and a bad offset throws ArrayIndexOutOfBoundsException, where Android's
        // EGL14 throws IllegalArgumentException before calling EGL.
        major[majorOffset] = version[0];
        minor[minorOffset] = version[1];
        return ok;
    }

    /** Android-only attributes are dropped, and so is the window bit: a surfaceless display has only pbuffers. */
    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay display, int[] attributes, int attributesOffset,
                                             EGLConfig[] configs, int configsOffset, int configSize,
                                             int[] numConfig, int numConfigOffset) {
        int[] kept = new int[attributes.length - attributesOffset];
        int size = 0;
        for (int i = attributesOffset; i < attributes.length && attributes[i] != EGL14.EGL_NONE; i += 2) {
            if (attributes[i] != EGL_RECORDABLE_ANDROID) {
                kept[size++] = attributes[i];
                kept[size++] = attributes[i] == EGL14.EGL_SURFACE_TYPE
                        ? attributes[i + 1] & ~EGL14.EGL_WINDOW_BIT : attributes[i + 1];
            }
        }
        kept[size] = EGL14.EGL_NONE;
        long[] handles = new long[configSize];
        int count = nChooseConfig(handle(display), kept, handles);
        for (int i = 0; i < count; i++) {
            configs[configsOffset + i] = wrap(EGLConfig.class, handles[i], null);
        }
        numConfig[numConfigOffset] = Math.max(count, 0);
        return count >= 0;
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shared,
                                                 int[] attributes, int offset) {
        return wrap(EGLContext.class, nCreateContext(handle(display), handle(config), handle(shared),
                Arrays.copyOfRange(attributes, offset, attributes.length)), EGL14.EGL_NO_CONTEXT);
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes,
                                                        int offset) {
        return wrap(EGLSurface.class, nCreatePbufferSurface(handle(display), handle(config),
                Arrays.copyOfRange(attributes, offset, attributes.length)), EGL14.EGL_NO_SURFACE);
    }

    /** As on the phone, only a valid Surface is taken; this device has no window for it, so EGL refuses it. */
    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attributes, int offset) {
        // Only a Surface passes in this stub; Android's EGL14 also takes a SurfaceView,
        // SurfaceHolder or SurfaceTexture and gets the Surface from it, so those objects throw
        // here where Android would accept them.
        if (!(window instanceof Surface) || !((Surface) window).isValid()) {
            throw new IllegalArgumentException("Make sure the SurfaceView or associated SurfaceHolder has a valid Surface");
        }
        return wrap(EGLSurface.class, nCreateWindowSurface(handle(display), handle(config)), EGL14.EGL_NO_SURFACE);
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return nMakeCurrent(handle(display), handle(draw), handle(read), handle(context));
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        return wrap(EGLContext.class, nGetCurrentContext(), EGL14.EGL_NO_CONTEXT);
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return nSwapBuffers(handle(display), handle(surface));
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return nDestroySurface(handle(display), handle(surface));
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return nDestroyContext(handle(display), handle(context));
    }

    @Implementation protected static native boolean eglReleaseThread();
    @Implementation protected static native int eglGetError();

    private static long handle(EGLObjectHandle object) {
        return object == null ? 0 : object.getNativeHandle();
    }

    /** Android's object for a Mesa handle; EGL's "no object" for 0. */
    private static <T> T wrap(Class<T> type, long handle, T none) {
        return handle == 0 ? none : ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }

    private static native long nGetDisplay();
    private static native boolean nInitialize(long display, int[] version);
    private static native int nChooseConfig(long display, int[] attributes, long[] configs);
    private static native long nCreateContext(long display, long config, long shared, int[] attributes);
    private static native long nCreatePbufferSurface(long display, long config, int[] attributes);
    private static native long nCreateWindowSurface(long display, long config);
    private static native boolean nMakeCurrent(long display, long draw, long read, long context);
    private static native long nGetCurrentContext();
    private static native boolean nSwapBuffers(long display, long surface);
    private static native boolean nDestroySurface(long display, long surface);
    private static native boolean nDestroyContext(long display, long context);
}
