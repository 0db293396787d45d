package com.cydelor.codecsdk.base.listener;

import com.cydelor.codecsdk.base.bean.VideoFrame;

/**
 * Delivers a result together with the video frame it was produced from.
 */
public interface ResultListener<T> {
    /**
     * Callback for a result and its frame. <br/>
     * <p>
     * 接收结果的回调.
     *
     * @param result 结果
     */
    void deliver(T result, VideoFrame frame);
}
