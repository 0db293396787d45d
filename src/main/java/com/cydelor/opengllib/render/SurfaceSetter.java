/*
 * Render-thread task that gives the owner's EGL core a target: with a Surface it releases the
 * current surface and creates one for it, otherwise an offscreen one.
 */
package com.cydelor.opengllib.render;

import android.view.Surface;

class SurfaceSetter implements Runnable {
    final Surface surface;
    final GlRenderThread owner;

    SurfaceSetter(GlRenderThread owner, Surface surface) {
        this.owner = owner;
        this.surface = surface;
    }

    @Override
    public void run() {
        if (this.surface != null) {
            this.owner.eglCore.releaseSurface();
            this.owner.eglCore.createSurface(0, 0, this.surface);
        } else {
            this.owner.eglCore.createOffscreenSurface();
        }
    }
}
