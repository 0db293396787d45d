/* Stand-in for the device's GPU (Robolectric's GLES20 draws nothing): a shadow handing each GLES20 call
   the app makes to Debian's Mesa through stubs/native/gl. Buffers go by address when direct, else copied. */
package standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

@Implements(GLES20.class)
public class MesaGles20 {
    static {
        System.loadLibrary("MesaGl");
    }

    /** The client-side vertex arrays, kept until the draw reads them. */
    private static final Buffer[] vertexArrays = new Buffer[32];

    @Implementation protected static native void glActiveTexture(int texture);
    @Implementation protected static native void glAttachShader(int program, int shader);
    @Implementation protected static native void glBindFramebuffer(int target, int framebuffer);
    @Implementation protected static native void glBindRenderbuffer(int target, int renderbuffer);
    @Implementation protected static native void glBindTexture(int target, int texture);
    @Implementation protected static native void glBlendFunc(int sfactor, int dfactor);
    @Implementation protected static native int glCheckFramebufferStatus(int target);
    @Implementation protected static native void glClear(int mask);
    @Implementation protected static native void glClearColor(float red, float green, float blue, float alpha);
    @Implementation protected static native void glCompileShader(int shader);
    @Implementation protected static native void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset,
                                                                     int x, int y, int width, int height);
    @Implementation protected static native int glCreateProgram();
    @Implementation protected static native int glCreateShader(int type);
    @Implementation protected static native void glDeleteFramebuffers(int n, int[] framebuffers, int offset);
    @Implementation protected static native void glDeleteProgram(int program);
    @Implementation protected static native void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset);
    @Implementation protected static native void glDeleteShader(int shader);
    @Implementation protected static native void glDeleteTextures(int n, int[] textures, int offset);
    @Implementation protected static native void glDisable(int cap);
    @Implementation protected static native void glDisableVertexAttribArray(int index);
    @Implementation protected static native void glDrawArrays(int mode, int first, int count);
    @Implementation protected static native void glEnable(int cap);
    @Implementation protected static native void glEnableVertexAttribArray(int index);
    @Implementation protected static native void glFramebufferRenderbuffer(int target, int attachment,
                                                                           int renderbuffertarget, int renderbuffer);
    @Implementation protected static native void glFramebufferTexture2D(int target, int attachment, int textarget,
                                                                        int texture, int level);
    @Implementation protected static native void glGenFramebuffers(int n, int[] framebuffers, int offset);
    @Implementation protected static native void glGenRenderbuffers(int n, int[] renderbuffers, int offset);
    @Implementation protected static native void glGenTextures(int n, int[] textures, int offset);
    @Implementation protected static native int glGetAttribLocation(int program, String name);
    @Implementation protected static native int glGetError();
    @Implementation protected static native void glGetIntegerv(int pname, int[] params, int offset);
    @Implementation protected static native String glGetProgramInfoLog(int program);
    @Implementation protected static native void glGetProgramiv(int program, int pname, int[] params, int offset);
    @Implementation protected static native String glGetShaderInfoLog(int shader);
    @Implementation protected static native void glGetShaderiv(int shader, int pname, int[] params, int offset);
    @Implementation protected static native int glGetUniformLocation(int program, String name);
    @Implementation protected static native boolean glIsEnabled(int cap);
    @Implementation protected static native boolean glIsTexture(int texture);
    @Implementation protected static native void glLinkProgram(int program);
    @Implementation protected static native void glPixelStorei(int pname, int param);
    @Implementation protected static native void glRenderbufferStorage(int target, int internalformat, int width,
                                                                       int height);
    @Implementation protected static native void glShaderSource(int shader, String string);
    @Implementation protected static native void glTexParameterf(int target, int pname, float param);
    @Implementation protected static native void glTexParameteri(int target, int pname, int param);
    @Implementation protected static native void glUniform1f(int location, float x);
    @Implementation protected static native void glUniform1fv(int location, int count, float[] v, int offset);
    @Implementation protected static native void glUniform1i(int location, int x);
    @Implementation protected static native void glUniformMatrix4fv(int location, int count, boolean transpose,
                                                                    float[] value, int offset);
    @Implementation protected static native void glUseProgram(int program);
    @Implementation protected static native void glViewport(int x, int y, int width, int height);

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        Buffer target = direct(pixels);
        nReadPixels(x, y, width, height, format, type, target, byteOffset(target));
        // In this stub a heap ShortBuffer or FloatBuffer is never filled, since only byte and int
        // buffers get the pixels copied back, unlike Android, which writes the pixels into the
        // backing array of any buffer.
        if (target != pixels && pixels instanceof ByteBuffer) {
            ((ByteBuffer) pixels).duplicate().put((ByteBuffer) target);
        } else if (target != pixels && pixels instanceof IntBuffer) {
            ((IntBuffer) pixels).duplicate().put(((ByteBuffer) target).order(ByteOrder.nativeOrder()).asIntBuffer());
        }
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        Buffer source = direct(pixels);
        nTexImage2D(target, level, internalformat, width, height, border, format, type, source, byteOffset(source));
    }

    @Implementation
    protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
                                          int format, int type, Buffer pixels) {
        Buffer source = direct(pixels);
        nTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, source, byteOffset(source));
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
                                                Buffer ptr) {
        // Android's GLES20 throws IllegalArgumentException for a buffer that is not direct, while
        // this stub copies it into a direct one; an index of 32 or more throws
        // ArrayIndexOutOfBoundsException here before GL sees it, where Android passes it on and GL
        // reports GL_INVALID_VALUE.
        vertexArrays[index] = direct(ptr);
        nVertexAttribPointer(index, size, type, normalized, stride, vertexArrays[index],
                byteOffset(vertexArrays[index]));
    }

    private static int elementSize(Buffer buffer) {
        // Char, long and double buffers are all sized as 4 bytes here, and direct() throws
        // ClassCastException on a heap buffer of such a kind, where Android reads any buffer by
        // its own element size.
        return buffer instanceof ByteBuffer ? 1 : buffer instanceof ShortBuffer ? 2 : 4;
    }

    private static int byteOffset(Buffer buffer) {
        return buffer == null ? 0 : buffer.position() * elementSize(buffer);
    }

    /** The buffer itself when it is direct, else a direct copy of its remaining elements. */
    private static Buffer direct(Buffer buffer) {
        if (buffer == null || buffer.isDirect()) {
            return buffer;
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(buffer.remaining() * elementSize(buffer)).order(ByteOrder.nativeOrder());
        if (buffer instanceof ByteBuffer) {
            copy.put(((ByteBuffer) buffer).duplicate());
        } else if (buffer instanceof ShortBuffer) {
            copy.asShortBuffer().put(((ShortBuffer) buffer).duplicate());
        } else if (buffer instanceof IntBuffer) {
            copy.asIntBuffer().put(((IntBuffer) buffer).duplicate());
        } else {
            copy.asFloatBuffer().put(((FloatBuffer) buffer).duplicate());
        }
        return copy.rewind();
    }

    private static native void nReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels,
                                           int offset);

    private static native void nTexImage2D(int target, int level, int internalformat, int width, int height,
                                           int border, int format, int type, Buffer pixels, int offset);

    private static native void nTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
                                              int format, int type, Buffer pixels, int offset);

    private static native void nVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
                                                    Buffer ptr, int offset);
}
