/*
 * Holds what the quad renderers share: a shader program, a quad, a texture and two 4x4 matrices.
 * Both matrices start as identity, so draws are untransformed until the matrices are set.
 */
package com.cydelor.opengllib.render2;

import android.opengl.Matrix;

import com.cydelor.opengllib.quad.QuadDrawer;
import com.cydelor.opengllib.shader.GLBaseProgram;
import com.cydelor.opengllib.texture.GlTexture;

public abstract class BaseRenderer {
    
    protected GLBaseProgram program;
    
    protected GlTexture texture;
    
    protected QuadDrawer geometry;
    
    protected float[] texMatrix = new float[16];
    protected float[] vertexMatrix = new float[16];
    
    public BaseRenderer() {
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.setIdentityM(vertexMatrix, 0);
    }
    
    public void release() {
        if (program != null) {
            program.release();
        }
    }
    
    /**
     * Keeps the given array itself, not a copy, so later edits by the caller show up on the next
     * draw.
     */
    public void setTexMatrix(float[] texMat) {
        this.texMatrix = texMat;
    }
    
    public void setVertexMatrix(float[] vertexMat) {
        this.vertexMatrix = vertexMat;
    }
    
    public void setTexture(GlTexture texture) {
        this.texture = texture;
    }
    
}
