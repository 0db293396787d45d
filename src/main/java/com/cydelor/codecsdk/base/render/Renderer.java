package com.cydelor.codecsdk.base.render;

/**
 * A renderer owning GL objects, released on its GL thread.
 */
public interface Renderer {
    void release();
}
