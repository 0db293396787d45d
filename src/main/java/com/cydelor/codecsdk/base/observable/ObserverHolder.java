package com.cydelor.codecsdk.base.observable;

/**
 * Base for objects that own a CodecObservable, passing listener registration and start/stop
 * notifications on to it; each call does nothing while the observable is null, including after
 * clearObservers.
 */
public abstract class ObserverHolder {
    protected CodecObservable observable;
    public void addListener(CodecListener listener) {
        if (observable != null && listener != null) {
            observable.addObserver(listener);
        }
    }

    public void notifyStart() {
        if (observable != null) {
            observable.notifyStarted();
        }
    }

    public void notifyStop() {
        if (observable != null) {
            observable.notifyStopped();
        }
    }

    public void clearObservers () {
        if (observable != null) {
            observable.deleteObservers();
        }
        observable = null;
    }
}
