package com.cydelor.codecsdk.base.observable;

/**
 * A codec that CodecManager keeps track of, handed to it through its CodecObservable.
 */
public interface ManagedCodec {
}
