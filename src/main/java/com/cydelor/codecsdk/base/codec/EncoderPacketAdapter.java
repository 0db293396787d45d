package com.cydelor.codecsdk.base.codec;

import com.cydelor.codecsdk.base.bean.Packet;

/**
 * Routes audio encoder packets into the same handler as video, so both tracks share one muxer
 * path.
 */
class EncoderPacketAdapter implements BaseEncoder.PacketListener {
    final EncodeController controller;

    EncoderPacketAdapter(EncodeController controller) {
        this.controller = controller;
    }

    public void onPacket(Object encoder, Packet packet) {
        EncodeController.handlePacket(this.controller, packet);
    }
}
