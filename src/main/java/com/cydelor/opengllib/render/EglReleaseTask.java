/*
 * Task, posted to the render thread's queue, that releases the owner's EGL core and clears the
 * reference so a repeated run does nothing.
 */
package com.cydelor.opengllib.render;

class EglReleaseTask implements Runnable {
    final GlRenderThread owner;

    EglReleaseTask(GlRenderThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.eglCore != null) {
            this.owner.eglCore.release();
            this.owner.eglCore = null;
        }

    }
}
