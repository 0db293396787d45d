package com.cydelor.codecsdk.base.listener3;

/**
 * 视频处理进度回调
 *
 */
public interface TranscodeListener {
}
