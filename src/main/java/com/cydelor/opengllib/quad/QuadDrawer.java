/*
 * Draws four vertices as a triangle strip covering the viewport, with 2D positions and texture
 * coordinates fed to attribute locations the caller takes from its shader. initBuffers, or else
 * the first draw, copies the arrays into buffers, so flipTexCoords changes only draws made after
 * it.
 */
package com.cydelor.opengllib.quad;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A full-viewport quad drawn as a triangle strip; texture coordinates run 0..1 from the bottom-left
 * corner unless flipped.
 */
public class QuadDrawer {

    /**
     * Strip order is bottom-left, bottom-right, top-left, top-right, so the two triangles cover
     * the square.
     */
    private final float[] positions = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private final float[] texCoords = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private int positionLocation = -1;
    private int texCoordLocation = -1;

    /**
     * Turns the texture coordinates upside down; it must come before initBuffers.
     */
    public void flipTexCoords() {
        // Odd indices hold v, so v values 0, 0, 1, 1 become 1, 1, 0, 0.
        for (int i = 1; i < texCoords.length; i += 2) {
            texCoords[i] = 1f - texCoords[i];
        }
    }

    public void initBuffers() {
        positionBuffer = toBuffer(positions);
        texCoordBuffer = toBuffer(texCoords);
    }

    public void setPositionLocation(int location) {
        positionLocation = location;
    }

    public void setTexCoordLocation(int location) {
        texCoordLocation = location;
    }

    public void draw() {
        if (positionBuffer == null) {
            initBuffers();
        }
        enable(positionLocation, positionBuffer);
        enable(texCoordLocation, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (positionLocation >= 0) {
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
        if (texCoordLocation >= 0) {
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
    }

    private static void enable(int location, FloatBuffer buffer) {
        if (location >= 0) {
            // glVertexAttribPointer reads from the buffer's current position, so it is reset to 0;
            // the stride of 8 bytes is two floats.
            buffer.position(0);
            GLES20.glEnableVertexAttribArray(location);
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 8, buffer);
        }
    }

    private static FloatBuffer toBuffer(float[] values) {
        // A direct buffer in native byte order at 4 bytes per float, so GL can read it from client
        // memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
