/*
 * Carries a codec's type label, the place it was created and a weak reference to the codec, and
 * broadcasts start and stop events to registered observers through java.util.Observable.
 * CodecManager's listener reads the type to decide whether to count and track the codec. It reads
 * the reference to register it, and that reference stays null until setCodec is called.
 */
package com.cydelor.codecsdk.base.observable;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class CodecObservable extends Observable {
    private String codecType = "None";
    private String location = "";
    /**
     * Held weakly so registering a codec with the manager does not keep the codec alive.
     */
    private WeakReference<ManagedCodec> codecRef;

    private CodecObservable (String type, String location) {
        codecType = type;
        this.location = location;
    }

    public static CodecObservable create (String type) {
        return new CodecObservable(type, "default");
    }

    public static CodecObservable createWithLocation(String type, String location) {
        return new CodecObservable(type, location);
    }

    public WeakReference<ManagedCodec> getCodecRef() {
        return codecRef;
    }

    public String getLocation() {
        return location;
    }

    /**
     * setChanged must come first because Observable.notifyObservers does nothing unless the
     * changed flag is set, and it clears the flag after delivering 1 here or -1 for a stop.
     */
    public void notifyStarted () {
        setChanged();
        notifyObservers(Integer.valueOf(1));
    }

    public void notifyStopped () {
        setChanged();
        notifyObservers(Integer.valueOf(-1));
    }

    public String getCodecType() {
        return codecType;
    }

    public void setCodec(ManagedCodec codec) {
        this.codecRef = new WeakReference<>(codec);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public static boolean isMediaCodec(String codecType) {
        return TextUtils.equals(codecType, "Decode-MediaCodec") ||
                TextUtils.equals(codecType, "Encode-MediaCodec");
    }
}
