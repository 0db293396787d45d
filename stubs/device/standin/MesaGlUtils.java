/* Stand-in for the device's GLUtils (Robolectric's uploads nothing): a bitmap's pixels, premultiplied RGBA
   as on the phone, go to glTexImage2D of the Mesa stand-in. */
package standin;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(GLUtils.class)
public class MesaGlUtils {

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocateDirect(rgba.getByteCount());
        rgba.copyPixelsToBuffer(pixels);
        MesaGles20.glTexImage2D(target, level, GLES20.GL_RGBA, rgba.getWidth(), rgba.getHeight(), border,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels.rewind());
    }
}
