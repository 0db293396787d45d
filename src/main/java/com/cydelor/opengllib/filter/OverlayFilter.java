package com.cydelor.opengllib.filter;

import com.cydelor.opengllib.render2.Texture2dRenderer;

/**
 * Draws a 2D texture such as an overlay bitmap: the Texture2dRenderer under the names the codec
 * renderers call.
 */
public class OverlayFilter extends Texture2dRenderer {

    public void init() {
        createProgram();
    }

    public void setMatrix(float[] matrix) {
        setVertexMatrix(matrix);
    }
}
