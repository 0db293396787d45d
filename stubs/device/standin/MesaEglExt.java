/* Stand-in for the device's EGL extension: presentation times only matter to an encoder's input surface,
   which this device has none of, so the call is accepted. */
package standin;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class MesaEglExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
        return true;
    }
}
