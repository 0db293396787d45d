/*
 * Draws an ordinary 2D texture onto the quad through the inherited vertex and texture-coordinate
 * matrices. It mirrors OesRenderer, but with a sampler2D and the GL_TEXTURE_2D target.
 */
package com.cydelor.opengllib.render2;

import android.opengl.GLES20;

import com.cydelor.opengllib.quad.QuadDrawer;
import com.cydelor.opengllib.shader.SimpleProgram;

public class Texture2dRenderer extends BaseRenderer {


    public Texture2dRenderer() {
        geometry = new QuadDrawer();
    }

    public void draw() {
        // Skips the draw without a log when the texture is unset or its id is 0.
        if (texture == null || texture.getTextureId() == 0) {
            return;
        }
        program.use();
        //绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        program.setUniformInt(program.getUniformLocation("u_texture"), 0);
        program.setMatrix(program.getUniformLocation("uMatVex"), 1, false, vertexMatrix);
        program.setMatrix(program.getUniformLocation("uMatTex"), 1, false, texMatrix);
        //设置属性参数值
        geometry.setPositionLocation(program.getAttribLocation("a_position"));
        geometry.setTexCoordLocation(program.getAttribLocation("a_texcoord"));
        //绘制
        geometry.draw();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        program.unuse();
    }

    /**
     * Must run with a GL context current before draw. Here the program is built before the quad
     * buffers, the reverse of the other renderers, and draw needs both.
     */
    public void createProgram() {
        String vertexShader = " attribute vec4 a_position;" +
            "attribute vec4 a_texcoord;" +
            "uniform mat4 uMatVex;" +
            "uniform mat4 uMatTex;" +
            "varying vec2 v_texcoord;" +
            "void main() {" +
            "   gl_Position = uMatVex*a_position;" +
            "   v_texcoord = (uMatTex*a_texcoord).xy;" +
            "}";
        // Requests highp floats in the fragment stage, where OesRenderer uses mediump.
        String fragmentShader = " precision highp float;" +
            "varying vec2 v_texcoord;" +
            "uniform sampler2D u_texture;" +
            "void main() {" +
            "   gl_FragColor = texture2D(u_texture, v_texcoord);" +
            "}";
        program = new SimpleProgram(vertexShader, fragmentShader);
        geometry.initBuffers();
    }

}
