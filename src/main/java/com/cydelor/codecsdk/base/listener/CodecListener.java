/*
 * Callbacks a codec reports through, passing itself as T with a float progress, on completion, or
 * with a CodecError.
 */
package com.cydelor.codecsdk.base.listener;

import com.cydelor.codecsdk.base.errors.CodecError;

public interface CodecListener<T> {
    void onProgress(T codec, float progress);
    void onComplete(T codec);
    void onError(T codec, CodecError error);
}
