/*
 * Owns one UDP socket and one packet buffer. send turns a frame into datagrams through
 * FrameEncoder, whose listener sends each packet to the fixed address before the next one is
 * built.
 */
package com.zalletia.escreen.debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends JPEG frames as FrameEncoder datagrams to the receiver's port 48689 (the phone's mirror and
 * live camera).
 */
public class FrameSender {
    private final FrameEncoder encoder = new FrameEncoder();
    /**
     * Shared by every send call, so calls to send must not overlap.
     */
    private final byte[] packetBuffer = new byte[FrameEncoder.PACKET_SIZE];
    private final InetAddress remoteAddress;
    private final DatagramSocket udpSocket;

    public FrameSender(String deviceIp) throws IOException {
        // Resolves the name once; an unknown host makes the constructor fail with an IOException.
        remoteAddress = InetAddress.getByName(deviceIp);
        udpSocket = new DatagramSocket();
        encoder.setPacketListener(new FrameEncoder.PacketListener() {
            @Override
            public void onPacket(byte[] packetData) {
                try {
                    udpSocket.send(new DatagramPacket(packetData, FrameEncoder.PACKET_SIZE, remoteAddress, 48689));
                } catch (Exception e) {
                    // A lost datagram only drops its frame.
                }
            }
        });
    }

    public void send(long frameIndex, int rotation, byte[] jpeg) {
        // Flags are always 0, and the timestamp is the wall clock in milliseconds.
        encoder.encode(0, System.currentTimeMillis(), frameIndex, rotation, packetBuffer, jpeg);
    }

    public void close() {
        udpSocket.close();
    }
}
