/*
 * Forwards each packet from a video encoder to EncodeController.handlePacket for its controller,
 * where eof, timing and muxing are handled.
 */
package com.cydelor.codecsdk.base.codec;

import com.cydelor.codecsdk.base.bean.Packet;

class VideoEncoderPacketAdapter implements BaseVideoEncoder.PacketListener {
    final EncodeController controller;

    VideoEncoderPacketAdapter(EncodeController controller) {
        this.controller = controller;
    }

    public void onPacket(Object encoder, Packet packet) {
        EncodeController.handlePacket(this.controller, packet);
    }
}
