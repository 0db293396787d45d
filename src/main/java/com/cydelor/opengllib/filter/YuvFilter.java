package com.cydelor.opengllib.filter;

import com.cydelor.opengllib.render2.Nv21Renderer;
import com.cydelor.opengllib.texture.GlTexture;

/**
 * Draws a Y texture plus an interleaved V,U texture through a YUV to RGB matrix: the Nv21Renderer
 * under the names the codec renderers call.
 */
public class YuvFilter extends Nv21Renderer {

    public void init() {
        createProgram();
    }

    public void setMatrix(float[] matrix) {
        setVertexMatrix(matrix);
    }

    public void setYTexture(GlTexture texture) {
        setTexY(texture);
    }

    public void setUvTexture(GlTexture texture) {
        setTexVU(texture);
    }

    public void setYuvToRgbMatrix(float[] matrix) {
        setColorSpace(matrix);
    }
}
