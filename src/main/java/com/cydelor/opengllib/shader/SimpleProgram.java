/*
 * Builds a GL program from two shader sources: compile turns each source into a shader object, the
 * constructor attaches both and links them, and only a successful link stores the program in
 * programId.
 */
package com.cydelor.opengllib.shader;

import android.opengl.GLES20;

import com.cydelor.common.utils.LogUtils;

/**
 * Compiles a vertex and a fragment shader and links them; a failure is logged and leaves program
 * id 0.
 */
public class SimpleProgram extends GLBaseProgram {

    private static final String TAG = "SimpleProgram";

    public SimpleProgram(String vertexShader, String fragmentShader) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        // Either compile returning 0 ends construction before any program object is created, so
        // programId keeps its default.
        if (vs == 0 || fs == 0) {
            return;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Deleting after linking only flags the shaders; GL keeps them while attached and frees
        // them with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (status[0] != GLES20.GL_TRUE) {
            LogUtils.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return;
        }
        programId = program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // GL_COMPILE_STATUS reads 0 (GL_FALSE) when compiling failed.
        if (status[0] == 0) {
            LogUtils.e(TAG, "compile " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
