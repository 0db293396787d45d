/*
 * Draws an external OES texture onto the quad, changed only by the inherited vertex and
 * texture-coordinate matrices. createProgram must run on the GL thread before draw.
 */
package com.cydelor.opengllib.render2;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.cydelor.opengllib.quad.QuadDrawer;
import com.cydelor.opengllib.shader.SimpleProgram;

/**
 * Description: renders an external OES texture.
 */

public class OesRenderer extends BaseRenderer {


    public OesRenderer() {
        geometry = new QuadDrawer();
    }

    /**
     * With no texture, or a texture id of 0, the draw is a silent no-op.
     */
    public void draw() {
        if (texture == null || texture.getTextureId() == 0) {
            return;
        }
        program.use();
        //绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // External textures bind to GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D, and the
        // sampler in the shader is samplerExternalOES to match.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.getTextureId());
        program.setUniformInt(program.getUniformLocation("u_texture"), 0);
        program.setMatrix(program.getUniformLocation("uMatVex"), 1, false, vertexMatrix);
        program.setMatrix(program.getUniformLocation("uMatTex"), 1, false, texMatrix);
        //设置属性参数值
        geometry.setPositionLocation(program.getAttribLocation("a_position"));
        geometry.setTexCoordLocation(program.getAttribLocation("a_texcoord"));
        //绘制
        geometry.draw();
        // Unbinds from the same external target on unit 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        program.unuse();
    }

    public void createProgram() {
        geometry.initBuffers();
        String vertexShader = " attribute vec4 a_position;" +
            "attribute vec4 a_texcoord;" +
            "uniform mat4 uMatVex;" +
            "uniform mat4 uMatTex;" +
            "varying vec2 v_texcoord;" +
            "void main() {" +
            "   gl_Position = uMatVex*a_position;" +
            "   v_texcoord = (uMatTex*a_texcoord).xy;" +
            "}";
        // The extension directive must sit on its own line, hence the newline; the rest of the
        // source can run together on one line.
        String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;" +
            "varying vec2 v_texcoord;" +
            "uniform samplerExternalOES u_texture;" +
            "void main() {" +
            "  gl_FragColor = texture2D(u_texture, v_texcoord);" +
            "}";
        program = new SimpleProgram(vertexShader, fragmentShader);
    }

}
