/*
 * Decoder that copies each decoded Image into an NV21 byte array and publishes it through two
 * VideoFrame buffers used in turn. outputFrame writes into the buffer at bufferIndex, then flips
 * the index, so readFrame and getDurationUs see the frame just written while the next write goes
 * to the other buffer. setDataSource allocates both buffers at the video size rounded down to a
 * multiple of 4.
 */
package com.cydelor.codecsdk.mediacodec.decode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;

import com.cydelor.codecsdk.base.bean.MediaFrame;
import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.observable.CodecObservable;
import com.cydelor.codecsdk.mediacodec.buffer.OutputBuffer;
import com.cydelor.common.utils.LogUtils;

import java.nio.ByteBuffer;

final class ImageNv21VideoDecoder extends AbstractMediaCodecDecoder {

    private final VideoFrame[] frameBuffers = new VideoFrame[2];
    /**
     * Slot to write next; the current frame is the one at 1 − bufferIndex.
     */
    private volatile int bufferIndex = 0;

    public ImageNv21VideoDecoder(Context context) {
        super(context);

        observable = CodecObservable.create("Decode-MediaCodec");
        observable.setCodec(this);
    }

    @Override
    public void setHardwareDecode(boolean hardwareDecode) {
        super.setHardwareDecode(hardwareDecode);
        observable.setLocation(this.hardwareDecode ? "B-同步" : "B-异步");
    }

    @Override
    protected void outputFrame(OutputBuffer outputBuffer, boolean safe) {
        VideoFrame frame = null;
        // The slot is null until setDataSource fills it, and in that case nothing is output.
        if (frameBuffers != null & frameBuffers.length == 2) {
            frame = frameBuffers[bufferIndex];
        }
        if (frame == null) {
            return;
        }

        boolean hasFrame = false;
        Image image = outputBuffer.getImage();
        if (image != null) {
            int origWidth = image.getCropRect().width();
            int origHeight = image.getCropRect().height();
            // Capped at the video info size and rounded down to a multiple of 4, e.g. 1082 becomes
            // 1080.
            int realWidth = Math.min(origWidth, videoInfo.width) / 4 * 4;
            int realHeight = Math.min(origHeight, videoInfo.height) / 4 * 4;
            frame.resize(realWidth, realHeight);
            frame.setStride(videoInfo.rotation);
            frame.setTimestamp(outputBuffer.getPts());

            long start = System.currentTimeMillis();
            Rect cropRect = image.getCropRect();
            int sourceFormat = image.getFormat();
            final int nWidth = cropRect.width();
            final int nHeight = cropRect.height();
            final Image.Plane[] planes = image.getPlanes();
            // Alloc datas.
            final int nLen = nWidth * nHeight * ImageFormat.getBitsPerPixel(sourceFormat) / 8;
            byte[] retData = new byte[nLen];
            byte[] pTemp = new byte[planes[0].getRowStride()];
            // Planes beyond V keep the previous plane's output offset and stride.
            int dstOffset = 0;
            int srcPixelStride = 1;
            for (int i = 0, z = planes.length; i < z; ++i) {
                switch (i) {
                    case 0: // Y
                        dstOffset = 0;
                        srcPixelStride = 1;
                        break;
                    case 1: // U
                        // Chroma is written interleaved after the Y block, with V in even slots
                        // from w·h and U in odd slots from w·h + 1, the VU order of NV21.
                        dstOffset = nWidth * nHeight + 1;
                        srcPixelStride = 2;
                        break;
                    case 2: // V
                        dstOffset = nWidth * nHeight;
                        srcPixelStride = 2;
                        break;
                }
                ByteBuffer buffer = planes[i].getBuffer();
                final int rowStride = planes[i].getRowStride();
                final int pixelStride = planes[i].getPixelStride();
                // Chroma planes are half size in each direction, so 1920×1080 gives 960×540
                // samples.
                final int nWidthFactorChannel = nWidth >> (i == 0 ? 0 : 1);
                final int nHeightFactorChannel = nHeight >> (i == 0 ? 0 : 1);
                int srcOffset = ((cropRect.top >> (i == 0 ? 0 : 1)) * rowStride)
                        + ((cropRect.left >> (i == 0 ? 0 : 1)) * pixelStride);
                buffer.position(srcOffset);

                for (int rowIndex = 0; rowIndex < nHeightFactorChannel; ++rowIndex) {
                    int nLineStride;
                    // Packed Y rows are bulk-copied. Otherwise each row is read into pTemp, and
                    // every pixelStride-th byte is written at the output's own stride.
                    if (pixelStride == 1 && srcPixelStride == 1) {
                        buffer.get(retData, dstOffset, nWidthFactorChannel);
                        dstOffset += nWidthFactorChannel;
                        nLineStride = nWidthFactorChannel;
                    } else {
                        nLineStride = ((nWidthFactorChannel - 1) * pixelStride) + 1;
                        buffer.get(pTemp, 0, nLineStride);
                        int nPTemp = 0;
                        for (int nCount = 0; nCount < nWidthFactorChannel; ++nCount, nPTemp += pixelStride) {
                            retData[dstOffset] = pTemp[nPTemp];
                            dstOffset += srcPixelStride;
                        }
                    }
                    // Skips the rest of the row stride to reach the next row; the last row needs
                    // no skip.
                    if (rowIndex < nHeightFactorChannel - 1) {
                        buffer.position(buffer.position() + rowStride - nLineStride);
                    }
                }
            }

            // resize
            if (realWidth > 0 && realHeight > 0 && origWidth > 0 && origHeight > 0 && (realWidth != origWidth || realHeight != origHeight)) {
                int realSize = realWidth * realHeight;
                byte[] newData = new byte[realSize * 3 / 2];
                int copyWidth = Math.min(origWidth, realWidth);
                int copyHeight = Math.min(origHeight, realHeight);
                int copyOffset = 0;
                int outOffset = 0;
                for (int i = 0; i < copyHeight; i++) {
                    System.arraycopy(retData, copyOffset, newData, outOffset, copyWidth);
                    copyOffset += origWidth;
                    outOffset += realWidth;
                }
                copyOffset = origWidth * origHeight;
                outOffset = realSize;
                for (int i = 0; i < copyHeight / 2; i++) {
                    System.arraycopy(retData, copyOffset, newData, outOffset, copyWidth);
                    copyOffset += origWidth;
                    outOffset += realWidth;
                }
                retData = newData;
            }

            long end = System.currentTimeMillis();
            LogUtils.i("VideoDecoderMCB", "image to nv21, cost time:" + (end - start));
            frame.setData(retData);
            // getDurationUs reads the timestamp only from frames with this flag set.
            frame.setEof(true);
            frame.setColorSpace(0);

            // The Image is closed after copying, and the OutputBuffer is released below whether or
            // not it had an image.
            image.close();

            hasFrame = true;
        }

        if (hasFrame) {
            // After a write to slot 0, bufferIndex becomes 1 and getCurrentBuffer returns slot 0.
            bufferIndex = 1 - bufferIndex;
        }

        outputBuffer.release(true);

        // Init frames arrive with safe false, so they are stored but not notified.
        if (hasFrame && safe) {
            notifyFrame(getCurrentBuffer());
        }
    }

    @Override
    public VideoFrame readFrame() {
        return getCurrentBuffer();
    }

    @Override
    public void setDataSource(Uri uri) {
        super.setDataSource(uri);
        // Allocated after super.setDataSource, because videoInfo is set there.
        int width = videoInfo.width / 4 * 4;
        int height = videoInfo.height / 4 * 4;
        frameBuffers[0] = new VideoFrame(width, height, 3);
        frameBuffers[1] = new VideoFrame(width, height, 3);
    }

    @Override
    protected long getDurationUs() {
        MediaFrame buffer = getCurrentBuffer();
        if (buffer != null && buffer.isEof()) {
            return buffer.getTimestamp();
        }
        return -100L;
    }

    private VideoFrame getCurrentBuffer() {
        VideoFrame buffer = null;
        if (frameBuffers != null & frameBuffers.length == 2) {
            buffer = frameBuffers[1 - bufferIndex];
        }
        return buffer;
    }
}
