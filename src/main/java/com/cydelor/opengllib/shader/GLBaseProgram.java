package com.cydelor.opengllib.shader;

import android.opengl.GLES20;

/**
 * A linked GL program and the calls the renderers make on it; a program id of 0 (link failed)
 * makes use and the setters harmless.
 */
public class GLBaseProgram {

    /**
     * 0 until a subclass links a program, and 0 again after release.
     */
    protected int programId;

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public void unuse() {
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    /**
     * Returns -1 for a name the program does not use, and GL ignores setters given -1.
     */
    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(programId, name);
    }

    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(programId, name);
    }

    public void setUniformInt(int location, int value) {
        GLES20.glUniform1i(location, value);
    }

    /**
     * Reads count * 16 floats from offset 0.
     */
    public void setMatrix(int location, int count, boolean transpose, float[] matrix) {
        GLES20.glUniformMatrix4fv(location, count, transpose, matrix, 0);
    }
}
