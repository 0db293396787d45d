/*
 * Forwards each packet from an audio encoder to EncodeController.handlePacket for the controller
 * this adapter was built with.
 */
package com.cydelor.codecsdk.base.codec;

import com.cydelor.codecsdk.base.bean.Packet;

class AudioEncoderPacketAdapter implements BaseEncoder.PacketListener {
    final EncodeController controller;

    AudioEncoderPacketAdapter(EncodeController controller) {
        this.controller = controller;
    }

    public void onPacket(Object encoder, Packet packet) {
        EncodeController.handlePacket(this.controller, packet);
    }
}
