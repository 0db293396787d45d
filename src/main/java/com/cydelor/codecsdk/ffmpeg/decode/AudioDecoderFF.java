/*
 * Decodes an audio file through a native ffmpeg decoder and hands out the decoded bytes in frames
 * of a caller-chosen size. setDataSource opens the file, fills audioInfo and starts native
 * decoding. decodeFrame then pulls one decoded chunk from the FrameReceiver's front buffer, copies
 * it and puts it into a pool of up to 100 chunks. readFrame takes chunks from that pool and
 * re-slices them into blocks of the requested size, carrying leftover bytes in remainData between
 * calls. End of stream is reported only once the native decoder has ended and the pool is empty.
 */
package com.cydelor.codecsdk.ffmpeg.decode;

import android.content.Context;
import android.net.Uri;

import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.buffer.BoundedBuffer;
import com.cydelor.codecsdk.base.codec.AudioDecoder;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.errors.DecoderErrors;
import com.cydelor.common.utils.LogUtils;

/**
 * ffmpeg实现音频解码
 */
public class AudioDecoderFF extends AudioDecoder {

    /**
     * Created by prepareSource; before setDataSource it is null, and decodeFrame, isEof and seek
     * then treat the decoder as having nothing to decode.
     */
    private NativeDecoderHandle decoder;

    // 解码后音频数据回调持有类
    private FrameReceiver frameReceiver;

    /**
     * One frame object reused by every readFrame call; its data array is overwritten each time, so
     * a caller must finish with a returned frame before asking for the next one.
     */
    AudioFrame frame = new AudioFrame();

    /**
     * Tail of a pool chunk that did not fit into the previous frame; the next readFrame consumes
     * it before taking anything from the pool, and null means nothing is left over.
     */
    private byte[]                  remainData;
    /**
     * Set once by destroy; volatile so a readFrame running on another thread sees the change and
     * stops handing out frames.
     */
    private volatile boolean        destroyed;
    /**
     * Decoded chunks waiting for readFrame, each an independent copy; created with capacity 100 in
     * setDataSource, with decodeFrame putting chunks in and readFrame taking them out.
     */
    private BoundedBuffer<byte[]>   audioPool;

    public AudioDecoderFF(Context context) {
        super(context);
    }

    /**
     * Resolves the Uri to a file path, creates the native decoder and registers the receiver
     * before loadRes; returns true only when the native load reports 0. Decoding itself starts
     * later, in setDataSource.
     */
    private boolean prepareSource(Uri uri) {
        String filePath = app.helpers.AppHelpers.getPath(context, uri);
        decoder = new NativeDecoderHandle(context, 1);
        frameReceiver = new FrameReceiver();
        decoder.registerFrameUploader(frameReceiver);
        return decoder.loadRes(filePath);
    }

    /**
     * Any exception from take is printed and turned into null, which readFrame treats as no more
     * data being available.
     */
    private byte[] pollPoolData() {
        byte[] data = null;
        try {
            data = audioPool.take();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public boolean decodeFrame() {
        // Returns false only when no native frame could be dequeued; a chunk that gets discarded
        // below still returns true, so the caller keeps decoding.
        boolean hasFrame = false;
        if (decoder != null) {
            hasFrame = decoder.dequeueFrame();
        }
        if (!hasFrame) {
            return false;
        }

        byte[] data = frameReceiver.getCurrentFrontBuffer();
        LogUtils.i("AudioDecoderFF2", "mAudioFrameReceiver: " + decoder.getCurrentPos() + " " + this.hashCode());

        boolean discard = false;
        // Keeps only chunks whose byte size is a multiple of 1024 or 1152: 4096 bytes passes (4 x
        // 1024), 2304 passes (2 x 1152), and 3000 fails both and is dropped.
        if (data.length % 1024 != 0 && data.length % 1152 != 0) {
            discard = true;
            LogUtils.w("AudioDecoderFF2", "discard audio data size: " + data.length);
        }
        if (discard) {
            return true;
        }
        // 复制一份Buffer
        byte[] buffer = new byte[data.length];
        // The front buffer is a fixed array in the FrameReceiver that later frames write into
        // again, so the pool gets a private copy.
        System.arraycopy(data, 0, buffer, 0, data.length);

        LogUtils.d("AudioDecoderFF2", "pool put data: " + data.length + " " + (audioPool != null ? audioPool.size() : 0));
        // Without a pool, because setDataSource failed or was never called, the copy is simply
        // dropped.
        if (audioPool != null) {
            try {
                audioPool.put(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public void destroy() {
        // Teardown runs only once because of the destroyed flag; it closes the pool, then frees
        // the native decoder, then marks the receiver destroyed.
        if (destroyed) {
            return;
        }
        destroyed = true;

        if (audioPool != null) {
            audioPool.close();
        }
        if (decoder != null) {
            decoder.release();
        }
        if (frameReceiver != null) {
            frameReceiver.destroy();
        }
    }

    @Override
    public void release() {
        // Only closes the pool; the native decoder stays alive until destroy.
        LogUtils.i("AudioDecoderFF2", "audio decoder destroyQueue : ");
        if (audioPool != null) {
            audioPool.close();
        }
    }

    @Override
    public AudioFrame readFrame(int frameSize) {
        // The shared array is reallocated only when it is missing or the requested size changed,
        // so repeated calls with one size reuse the same bytes.
        if (frame.data == null) {
            frame.data = new byte[frameSize];
        }
        if (frame.data.length != frameSize) {
            frame.data = new byte[frameSize];
        }
        frame.setValid(true);

        byte[] data = frame.data;
        boolean result = false;

        // After destroy nothing more is read, even though the frame was already prepared above.
        if (destroyed)  return null;

        // Single-pass loop: a break leaves result false and yields null, while falling through to
        // the end marks success.
        do {
            int dstLen = data.length;
            // With no leftover, the frame is filled from fresh pool chunks, and the three branches
            // depend on how the chunk size compares with dstLen.
            if (remainData == null) {
                byte[] tmpData = pollPoolData();
                if (tmpData == null) {
                    break;
                }
                LogUtils.d("AudioDecoderFF2", "pool get data: " + data.length + " size: " + (audioPool == null ? 0 : audioPool.size()) + " take length: " + tmpData.length);
                if (dstLen == tmpData.length) {
                    System.arraycopy(tmpData, 0, data, 0, data.length);
                    LogUtils.i("AudioDecoderFF2", "pool get dstLen == data.length 直接取走");
                } else if (dstLen < tmpData.length) {
                    // A chunk larger than the frame fills it with its first dstLen bytes, and the
                    // rest becomes remainData; for example, a 2304-byte chunk for a 2048-byte
                    // frame leaves 256 bytes.
                    System.arraycopy(tmpData, 0, data,0, data.length);
                    int remainSize = tmpData.length - data.length;
                    remainData = new byte[remainSize];
                    System.arraycopy(tmpData, data.length, remainData,0, remainSize);
                    LogUtils.i("AudioDecoderFF2", "pool get dstLen < data.length remainSize: " + remainData.length);
                } else {
                    LogUtils.i("AudioDecoderFF2", "pool get dstLen > data.length ");
                    // A chunk smaller than the frame means chunks are taken until the running
                    // total reaches dstLen. With dstLen 4096 and 1152-byte chunks, totals 1152,
                    // 2304 and 3456 are copied whole. At 4608, remainLen is 512, so the last 512
                    // bytes of that chunk become remainData and its first 640 bytes (4096 - 3456)
                    // finish the frame.
                    int index = 0;
                    int totalLen = tmpData.length;
                    int loopCount = 0;
                    System.arraycopy(tmpData, 0, data,index, tmpData.length);
                    index += tmpData.length;
                    while (true) {
                        tmpData = pollPoolData();
                        loopCount++;
                        if (tmpData == null) {
                            // The pool ran dry mid-frame, so no frame is returned and the bytes
                            // already gathered are not kept.
                            return null;
                        }
                        totalLen += tmpData.length;
                        if (totalLen < dstLen) {
                            System.arraycopy(tmpData, 0, data, index, tmpData.length);
                            index += tmpData.length;
                        } else {
                            int remainLen = totalLen - dstLen;
                            if (remainLen > 0) {
                                remainData = new byte[remainLen];
                                int size = tmpData.length - remainLen;
                                System.arraycopy(tmpData, size, remainData, 0, remainLen);
                            }
                            LogUtils.i("AudioDecoderFF2", "pool get dstLen > data.length loop counts:  " + loopCount + " remainLen: " + (remainData != null ? remainData.length : 0));
                            System.arraycopy(tmpData, 0, data, index, dstLen - index);
                            break;
                        }
                    }
                }
            } else {
                // Leftover bytes are used first; if they exactly match the frame size, they are
                // consumed and cleared.
                if (remainData.length == dstLen) {
                    LogUtils.i("AudioDecoderFF2", "pool get  has remainData mRemainData.length == dstLen:  " + remainData.length);
                    System.arraycopy(remainData, 0, data, 0, remainData.length);
                    remainData = null;
                } else if (remainData.length > dstLen) {
                    // A leftover larger than the frame gives the frame its first dstLen bytes, and
                    // the remainder moves into a new, shorter remainData.
                    System.arraycopy(remainData, 0, data, 0, dstLen);
                    byte[] t = new byte[remainData.length - dstLen];
                    System.arraycopy(remainData, dstLen, t, 0, t.length);
                    remainData = t;
                } else {
                    // A leftover shorter than the frame starts the frame, and chunks are then
                    // appended as in the no-leftover case; a total that lands exactly on dstLen
                    // leaves no remainder.
                    System.arraycopy(remainData, 0, data, 0, remainData.length);
                    int index = remainData.length;
                    int loopCount = 0;
                    int totalLen = remainData.length;
                    while (true) {
                        byte[] tmpData = pollPoolData();
                        if (tmpData == null) {
                            return null;
                        }
                        loopCount++;
                        totalLen += tmpData.length;
                        if (totalLen < dstLen) {
                            System.arraycopy(tmpData, 0, data, index, tmpData.length);
                            index += tmpData.length;
                        } else {
                            int remainLen = totalLen - dstLen;
                            if (remainLen > 0) {
                                remainData = null;
                                remainData = new byte[remainLen];
                                int size = tmpData.length - remainLen;
                                System.arraycopy(tmpData, size, remainData, 0, remainLen);
                                LogUtils.i("AudioDecoderFF2", "pool get dstLen > data.length loop counts:  " + loopCount + " remainLen: " + remainData.length);
                            } else {
                                remainData = null;
                            }
                            System.arraycopy(tmpData, 0, data, index, dstLen - index);
                            break;
                        }
                    }
                }
            }
            result = true;
        } while (false);

        if (!result) {
            return null;
        }

        // Eof combines the native end flag with an empty pool, so chunks still queued after
        // decoding ends keep eof false.
        boolean isEnd = false;
        if (decoder != null) {
            isEnd = decoder.isEnd();
        }
        boolean poolEmpty = false;
        if (audioPool != null) {
            poolEmpty = audioPool.isEmpty();
        }
        LogUtils.d("AudioDecoderFF2", "getAudioFrame: " + isEnd + " " + audioPool.isEmpty());
        //全部解码完成且buffer缓存数据已经全部取完
        if (isEnd && poolEmpty) {
            frame.setEof(true);
        } else {
            frame.setEof(false);
        }
        return frame;
    }

    @Override
    public boolean isEof() {
        // Same rule as the eof flag in readFrame: true only when the native decoder has ended and
        // the pool is empty; with no decoder or no pool it is false.
        boolean result = false;
        if (decoder != null) {
            result = decoder.isEnd();
        }
        boolean poolEmpty = false;
        if (audioPool != null) {
            poolEmpty = audioPool.isEmpty();
        }
        if (result && poolEmpty) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void setDataSource(Uri uri) {
        LogUtils.i("AudioDecoderFF2", "LOAD LOAD");
        // On success, the stream properties come from the native decoder and the 100-chunk pool is
        // created before native decoding starts; on failure, none of these fields are set.
        boolean result = prepareSource(uri);
        if (result) {
            audioInfo.path = app.helpers.AppHelpers.getPath(this.context, uri);
            audioInfo.duration = this.decoder.getAudioDuration();
            audioInfo.channels = this.decoder.getChannelCount();
            audioInfo.sampleRate = this.decoder.getSampleRate();
            audioInfo.bitrate = this.decoder.getBitRate();
            audioPool = new BoundedBuffer<>(100);
            this.decoder.startDecode();
            this.decoder.getChannelCount();
        } else {
            CodecError err = DecoderErrors.ffmpegAudioInit;
        }
    }

    @Override
    public void seek(long seekPositionUs) {
        // Seeks the native decoder, flushes it and empties the pool so chunks decoded before the
        // seek are not read afterwards; the microsecond value is widened to the float that seek
        // takes.
        if (decoder != null) {
            decoder.seek(seekPositionUs);
            decoder.flush();
            if (audioPool != null) {
                audioPool.clear();
            }
        }

    }
}
