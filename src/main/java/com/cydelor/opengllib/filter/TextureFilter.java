package com.cydelor.opengllib.filter;

import com.cydelor.opengllib.render2.OesRenderer;

/**
 * Draws an external (OES) texture: the OesRenderer under the names the codec renderers call.
 */
public class TextureFilter extends OesRenderer {

    public void init() {
        createProgram();
    }

    public void setMatrix(float[] matrix) {
        setVertexMatrix(matrix);
    }

    public void setTextureMatrix(float[] matrix) {
        setTexMatrix(matrix);
    }
}
