/*
 * Double buffer for decoded frames: one array is the back buffer being written and the other is
 * the front buffer being read, and swapBuffer exchanges their roles. initFrame or initNv21Frame
 * must size the arrays before any buffer getter is called.
 */
package com.cydelor.codecsdk.ffmpeg.decode;

class FrameReceiver {
    private static final String TAG = "FrameReceiver";
    private byte[][] buffers;
    private int width;
    private int height;
    private int currentBackBufferIndex = 0;
    private boolean hasBuffer = false;
    private boolean hasDestroy = false;

    void destroy() {
        // Only a receiver that has swapped at least once is marked destroyed; after that,
        // getBackDirectBuffer returns null.
        if (!hasBuffer) {
            return;
        }
        hasDestroy = true;
    }

    final byte[] getCurrentFrontBuffer() {
        // The front is whichever array is not at the back: with back index 0, swapBuffer makes it
        // 1 and the front becomes buffers[0].
        return buffers[1 - currentBackBufferIndex];
    }

    byte[] getBackBuffer() {
        return buffers[currentBackBufferIndex];
    }

    byte[] getBackDirectBuffer() {
        if (hasDestroy) {
            return null;
        }

        return buffers[currentBackBufferIndex];
    }

    final boolean hasBuffer() {
        return hasBuffer;
    }

    void initFrame(int frameSize) {
        buffers = new byte[][]{new byte[frameSize], new byte[frameSize]};
    }

    void initNv21Frame(int width, int height) {
        this.width = width;
        this.height = height;
        // For example, 1280x720 gives 1280*720*3/2 = 1382400 bytes per buffer.
        buffers = new byte[][]{
                new byte[width * height * 3 / 2],    // y + uv/2 + uv/2
                new byte[width * height * 3 / 2]     // y + uv/2 + uv/2
        };
    }

    void swapBuffer() {
        currentBackBufferIndex = 1 - currentBackBufferIndex;
        hasBuffer = true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
