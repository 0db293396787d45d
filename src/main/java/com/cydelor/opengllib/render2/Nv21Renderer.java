/*
 * Draws an NV21 frame as RGB from two textures, full-size luma and interleaved VU chroma. It
 * samples both at the same texcoord and applies a 3x4 matrix in the fragment shader. Callers set
 * texY and texVU, optionally set a different matrix, run createProgram on the GL thread, then call
 * draw for each frame. The matrices inherited from BaseRenderer place the quad and transform the
 * texcoords.
 */
package com.cydelor.opengllib.render2;

import android.opengl.GLES20;

import com.cydelor.colorspacelib.matrix.YCrCbToRgbMatrices;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.opengllib.quad.QuadDrawer;
import com.cydelor.opengllib.shader.SimpleProgram;
import com.cydelor.opengllib.texture.GlTexture;

/**
 * Description:
 *      NV21 Image Type
 */

public class Nv21Renderer extends BaseRenderer {
    protected GlTexture texY;
    /**
     * This is the chroma texture; the shader takes V from the first component of each texel and U
     * from the fourth.
     */
    protected GlTexture texVU;
    /**
     * YUV -> RGB conversion matrix
     */
    protected float[] colorSpace = YCrCbToRgbMatrices.BT601_LIMITED;

    public Nv21Renderer() {
        geometry = new QuadDrawer();
    }

    public void draw() {
        // If either texture has id 0, the draw is skipped with a log. Both textures must be set
        // first, or this line throws a NullPointerException.
        if ((texY.getTextureId() == 0) || (texVU.getTextureId() == 0)) {
            LogUtils.e("GLNV21Render", "texture id is 0");
            return;
        }
        program.use();

        //绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texY.getTextureId());
        // Y goes on unit 0 and VU on unit 1, and each sampler uniform is set to its unit number.
        program.setUniformInt(program.getUniformLocation("sTexY"), 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texVU.getTextureId());
        program.setUniformInt(program.getUniformLocation("sTexVU"), 1);

        //设置YUV -> RGB转换矩阵到SHADER中
        GLES20.glUniform1fv(program.getUniformLocation("uColorSpace"), colorSpace.length, colorSpace, 0);
        app.helpers.AppHelpers.checkGlError("setUniform1fv");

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
     * Builds the quad buffers and then the program; a GL context must be current, and this must
     * run before draw.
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

        // uColorSpace is read as three rows of four. Entries 0-2, 4-6 and 8-10 weight Y, U and V
        // for red, green and blue, while entries 3, 7 and 11 are the offsets subtracted from Y, U
        // and V. Alpha is forced to 1.0, so the output is opaque.
        String fragmentShader =
            "precision mediump float;" +
                "varying mediump vec2 v_texcoord;" +
                "uniform sampler2D sTexY;" +
                "uniform sampler2D sTexVU;" +
                "uniform float uColorSpace[12];" +
                "void main()" +
                "{" +
                "mediump vec4 vecY = texture2D(sTexY, v_texcoord);" +
                "mediump vec4 vecVU = texture2D(sTexVU, v_texcoord);" +
                "mediump float Y = vecY[0];" +
                "mediump float V = vecVU[0];" +
                "mediump float U = vecVU[3];" +
                // rgbColor.r = uColorSpace[0] * (YUV.Y - uColorSpace[3]) + uColorSpace[1] * (YUV.U -uColorSpace[7]) + uColorSpace[2] * (YUV.V - uColorSpace[11])
                "gl_FragColor[0] = uColorSpace[0] * (Y - uColorSpace[3]) + uColorSpace[1] * (U - uColorSpace[7]) + uColorSpace[2] * (V - uColorSpace[11]);" +
                // rgbColor.g = uColorSpace[4] * (YUV.Y - uColorSpace[3]) + uColorSpace[5] * (YUV.U -uColorSpace[7]) + uColorSpace[6] * (YUV.V - uColorSpace[11])
                "gl_FragColor[1] = uColorSpace[4] * (Y - uColorSpace[3]) + uColorSpace[5] * (U - uColorSpace[7]) + uColorSpace[6] * (V - uColorSpace[11]);" +
                // rgbColor.b = uColorSpace[8] * (YUV.Y - uColorSpace[3]) + uColorSpace[9] * (YUV.U -uColorSpace[7]) + uColorSpace[10] * (YUV.V - uColorSpace[11])
                "gl_FragColor[2] = uColorSpace[8] * (Y - uColorSpace[3]) + uColorSpace[9] * (U - uColorSpace[7]) + uColorSpace[10] * (V - uColorSpace[11]);" +
                "gl_FragColor[3] = 1.0;" +
                "}";
        geometry.initBuffers();
        program = new SimpleProgram(vertexShader, fragmentShader);
    }

    /**
     * Replaces the matrix used on the next draw. Its length is passed as the uniform count, and
     * the shader declares 12 floats.
     */
    public void setColorSpace(float[] colorSpace) {
        this.colorSpace = colorSpace;
    }

    public void setTexVU(GlTexture texVU) {
        this.texVU = texVU;
    }

    public void setTexY(GlTexture texY) {
        this.texY = texY;
    }

}
