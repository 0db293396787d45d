/* Stand-in for the device's GLUtils (Robolectric's uploads nothing): a bitmap's pixels, as premultiplied
   RGBA bytes like a phone's ARGB_8888 memory, go to glTexImage2D of the Mesa stand-in. */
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
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        ByteBuffer pixels = ByteBuffer.allocateDirect(argb.length * 4);
        for (int color : argb) {
            int alpha = color >>> 24;
            pixels.put((byte) ((color >> 16 & 0xff) * alpha / 255)).put((byte) ((color >> 8 & 0xff) * alpha / 255))
                    .put((byte) ((color & 0xff) * alpha / 255)).put((byte) alpha);
        }
        MesaGles20.glTexImage2D(target, level, GLES20.GL_RGBA, width, height, border, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, pixels.rewind());
    }
}
