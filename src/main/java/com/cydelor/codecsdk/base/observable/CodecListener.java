package com.cydelor.codecsdk.base.observable;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer of a CodecObservable: the 1 it sends on start and the -1 on stop arrive as created and
 * destroyed.
 */
public abstract class CodecListener implements Observer {

    public abstract void onCodecCreated(CodecObservable object);

    public abstract void onCodecDestroyed(CodecObservable object);

    @Override
    public void update(Observable o, Object arg) {
        if (Integer.valueOf(1).equals(arg)) {
            onCodecCreated((CodecObservable) o);
        } else if (Integer.valueOf(-1).equals(arg)) {
            onCodecDestroyed((CodecObservable) o);
        }
    }
}
