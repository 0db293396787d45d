package com.cydelor.codecsdk.base.listener;

import com.cydelor.codecsdk.base.errors.CodecError;

/**
 * Receives an asynchronous result; the error argument carries the failure, if any, alongside the
 * result.
 */
public interface ResultCallback<T> {
    /**
     * Callback for a result. <br/>
     * <p>
     * 接收结果的回调.
     *
     * @param result 结果
     * @param e      异常（如果有）
     */
    void onError(T result, CodecError e);
}
