package com.cydelor.opengllib.buffer;

import com.cydelor.opengllib.framebuffer.GLFrameBuffer;

/**
 * The offscreen target under the name the codec renderers use.
 */
public class FrameBuffer extends GLFrameBuffer {
}
