/*
 * Forwards encoding to a concrete EncodeController from CodecFactory. When that encoder is type 1
 * and reports an error code in 1501..1600, it falls back to type 2. The inner encoder's callbacks
 * come back here and are reposted on handler to this controller's own callback and listeners.
 * Fallback happens in two steps: onError records the switch point, then the next qualifying
 * writeFrame or start runs switchEncoder. That releases the old encoder, deletes its savePath
 * output, and starts a new one with the saved param. switchLock serializes this with stop, cancel,
 * release and resume.
 */
package com.cydelor.codecsdk.base.auto;

import android.content.Context;
import android.os.Build;

import com.cydelor.codecsdk.base.bean.MediaFrame;
import com.cydelor.codecsdk.base.codec.EncodeController;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.errors.EncoderErrors;
import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.common.utils.FileUtils;
import com.cydelor.common.utils.LogUtils;

class AutoEncodeController extends EncodeController implements EncodeController.EncodeCallback, EncodeController.EncodeErrorListener {
    private EncodeController encoder;
    /**
     * Set by onError and cleared at the end of switchEncoder; writeFrame reads it on the
     * frame-writing thread.
     */
    private volatile boolean switching;
    /**
     * Inner encoder time in ms when the fallback began; -1 means no switch, and onProgress remaps
     * times near it.
     */
    private long switchPts = -1;
    /**
     * Timestamp of the latest type-1 frame; -1000000 is the "none" value used by all three pts
     * fields.
     */
    private volatile long lastAudioPts = -1000000L;

    /**
     * While either field is not -1000000, later frames of its type are dropped as dirty, and the
     * stop call for the other type is blocked.
     */
    private volatile long audioErrorPts = -1000000L;
    private volatile long videoErrorPts = -1000000L;

    private final byte[] switchLock = new byte[1];

    AutoEncodeController(Context context, int mediaType) {
        super(context);
        encoderType = mediaType;
        // Below API 23 the requested type is replaced by 2, so the fallback path never applies
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            encoderType = 2;
        }
        EncodeController controller = CodecFactory.createEncodeController(this.context, encoderType);
        controller.setCallback(this);
        controller.setErrorListener(this);
        encoder = controller;
    }

    /**
     * Every dispatch method reposts on handler, so listeners run on that handler's thread rather
     * than the encoder's.
     */
    private void dispatchCancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AutoEncodeController.this.notifyCancelled();
            }
        });
    }

    private void dispatchError(CodecError e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(AutoEncodeController.this, e);
                }
            }
        });
    }

    private void dispatchEvent(CodecError e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onStatus(AutoEncodeController.this, e);
                }
            }
        });
    }

    private void dispatchFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AutoEncodeController.this.notifyFinished();
            }
        });
    }

    private void dispatchProgress(long time) {
        // Progress is raised to at least 1.
        final long progress = Math.max(1, time);
        handler.post(new Runnable() {
            @Override
            public void run() {
                AutoEncodeController.this.notifyProgress(progress);
            }
        });
    }

    private void dispatchStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AutoEncodeController.this.notifyStarted();
            }
        });
    }

    /**
     * Runs under switchLock so stop, cancel and release do not see a half-switched encoder.
     */
    private void switchEncoder() {
        // The inner encoder's param is saved first, because the same param restarts the new
        // encoder.
        synchronized (switchLock) {
            // 1. save the current param and release the old encoder.
            EncodeParam savedParam = encoder.getParam();
            this.param = savedParam;
            encoder.resume();
            encoder.release();
            // Detaching the callback stops the old encoder from reporting into this controller
            // after its release.
            encoder.setCallback(null);
            // The failed encoder's output is deleted before the new encoder starts writing with
            // the same param.
            FileUtils.deleteRecursively(param.savePath);
            // 2. create other encoder.
            EncodeController newEncoder = CodecFactory.createEncodeController(context, encoderType);
            newEncoder.setCallback(this);
            newEncoder.setErrorListener(this);
            encoder = newEncoder;
            // 3. start the new encoder with the saved param.
            encoder.start(savedParam);
            switching = false;
        }
    }

    @Override
    public void stopAudio() {
        synchronized (switchLock) {
            if (cancelled) {
                return;
            }
            // Forwarded only while no type-1 error timestamp is pending.
            if (encoder != null && videoErrorPts == -1000000L) {
                encoder.stopAudio();
            }
        }
    }

    @Override
    public void stopVideo() {
        synchronized (switchLock) {
            if (cancelled) {
                return;
            }
            // Forwarded only while no type-2 error timestamp is pending.
            if (encoder != null && audioErrorPts == -1000000L) {
                encoder.stopVideo();
            }
        }
    }

    @Override
    public void onProgress(EncodeController producer, long time) {
        long base = 0;
        // After a switch, times below switchPts+1000 are squeezed into [switchPts, switchPts+1000)
        // so progress does not fall back. E.g. switchPts 5000, time 3000: 3000*1000/6000 + 5000 =
        // 5500; time 7000 passes through unchanged.
        if (switchPts > 0 && time < switchPts + 1000L) {
            base = time * 1000 / (switchPts + 1000L) + switchPts;
        } else {
            base = time;
        }
        dispatchProgress(base);
    }

    @Override
    public void onError(EncodeController controller, CodecError status) {
        int errorCode = status.code;
        // Only type 1 with a code in 1501..1600 falls back, reported as a status event; everything
        // else goes to the error callback.
        boolean inSwitchRange = errorCode >= 1501 && errorCode <= 1600;
        if (encoderType == 1 && inSwitchRange) {
            synchronized (switchLock) {
                switching = true;
                encoderType = 2;
                switchPts = controller.getTimeMs();
                // Type-1 frames newer than the last one seen before the error will be treated as
                // dirty.
                videoErrorPts = lastAudioPts;
            }
            dispatchEvent(EncoderErrors.mediaCodecVideoFallback);
        } else {
            dispatchError(status);
        }
    }

    @Override
    public void onStatus(Object producer, CodecError status) {
        if (errorListener != null) {
            errorListener.onStatus(AutoEncodeController.this, status);
        }
    }

    @Override
    public void onCancel(EncodeController controller) {
        dispatchCancel();
    }

    @Override
    public void onFinish(EncodeController controller) {
        dispatchFinish();
    }

    @Override
    public void onStart(EncodeController controller) {
        dispatchStart();
    }

    @Override
    public boolean writeFrame(MediaFrame frame) {
        // A type-2 frame triggers the swap whenever switching is set; a type-1 frame triggers it
        // only once the inner encoder reports no video. The triggering frame is not written and
        // false is returned.
        boolean doSwap = false;
        long errorPts = -1000000L;
        if (frame.getType() == 2) {
            doSwap = switching;
            errorPts = audioErrorPts;
        } else if (frame.getType() == 1) {
            lastAudioPts = frame.getTimestamp();
            final boolean videoEncoding = encoder != null && encoder.hasVideo();
            if (switching && !videoEncoding) {
                doSwap = true;
            }
            errorPts = videoErrorPts;
        }
        // check switch.
        if (doSwap) {
            LogUtils.v("EncodeControllerAuto", "<shift>, frame type: " + frame.getType());
            switchEncoder();
            return false;
        }
        // check failed dirty frame.
        boolean dirty = false;
        // Example: videoErrorPts 4000. A type-1 frame at 4200 is dropped; one at 3900 clears the
        // field and is written.
        if (errorPts != -1000000L) {
            if (frame.getTimestamp() <= errorPts) {
                if (frame.getType() == 2) {
                    audioErrorPts = -1000000L;
                } else if (frame.getType() == 1) {
                    videoErrorPts = -1000000L;
                }
            } else {
                dirty = true;
                LogUtils.v("EncodeControllerAuto", "<shift> dirty frame, type: " + frame.getType() + ", pts: " + frame.getTimestamp() + ", errorPts: " + errorPts);
            }
        }
        if (!dirty && encoder != null) {
            encoder.writeFrame(frame);
        }
        return true;
    }

    @Override
    public void cancel() {
        synchronized (switchLock) {
            if (cancelled) {
                return;
            }
            if (encoder != null) {
                LogUtils.i("EncodeControllerAuto", "video muxer cancel ");
                encoder.cancel();
            }
        }
    }

    @Override
    public void release() {
        synchronized (switchLock) {
            if (encoder != null) {
                LogUtils.i("EncodeControllerAuto", "destroy");
                encoder.release();
                encoder = null;
            }
        }
    }

    @Override
    public int getEncoderType() {
        return encoderType;
    }

    @Override
    public void pause() {
        if (encoder != null) {
            encoder.pause();
        }
    }

    @Override
    public void resume() {
        synchronized (switchLock) {
            if (encoder != null) {
                encoder.resume();
            }
        }
    }

    @Override
    public boolean hasVideo() {
        return encoder != null && encoder.hasVideo();
    }

    @Override
    public void start(EncodeParam param) {
        LogUtils.d("EncodeControllerAuto", "prepare: " + param.savePath);
        if (encoder != null) {
            encoder.start(param);
            if (switching) {
                // A fallback recorded before start is carried out at once, restarting with the
                // param just started.
                switchEncoder();
            }
        }
    }
}
