/*
 * Cuts a JPEG frame into numbered datagrams of exactly 1450 bytes and passes each one to a
 * listener as soon as it is built. encode first works out the packet count. Then, for every
 * packet, it writes the same header fields except the packet index and payload length, copies that
 * slice of the frame and zeroes the rest. All of this happens in one caller-owned buffer that the
 * next packet overwrites.
 */
package com.zalletia.escreen.debug;

import java.util.Arrays;

/**
 * Splits one JPEG frame into fixed-size datagrams. Each packet is a 40-byte big-endian header
 * (flags, timestamp, frame index, rotation, frame size, packet index, packet count, payload
 * length) followed by up to 1410 bytes of the JPEG; the unused tail is zeroed.
 */
public class FrameEncoder {
    public static final int PACKET_SIZE = 1450;
    public static final int HEADER_SIZE = 40;
    public static final int PAYLOAD_SIZE = PACKET_SIZE - HEADER_SIZE;

    public interface PacketListener {
        void onPacket(byte[] packetData);
    }

    private PacketListener packetListener;

    public void setPacketListener(PacketListener listener) {
        this.packetListener = listener;
    }

    /**
     * Fills packet (at least 1450 bytes) once per datagram and hands it to the listener, which
     * must send it before returning, as the buffer is reused.
     */
    public void encode(int flags, long timestamp, long index, int rotation, byte[] packet, byte[] frame) {
        // Ceiling division: a 3000-byte frame gives (3000 + 1409) / 1410 = 3 packets carrying
        // 1410, 1410 and 180 bytes; an empty frame gives 0, and nothing is sent.
        int count = (frame.length + PAYLOAD_SIZE - 1) / PAYLOAD_SIZE;
        for (int i = 0; i < count; i++) {
            int offset = i * PAYLOAD_SIZE;
            int length = Math.min(PAYLOAD_SIZE, frame.length - offset);
            writeInt(packet, 0, flags);
            writeLong(packet, 4, timestamp);
            writeLong(packet, 12, index);
            writeInt(packet, 20, rotation);
            writeInt(packet, 24, frame.length);
            writeInt(packet, 28, i);
            writeInt(packet, 32, count);
            writeInt(packet, 36, length);
            System.arraycopy(frame, offset, packet, HEADER_SIZE, length);
            // Without this, the tail of a short last packet would still hold bytes of the previous
            // packet.
            Arrays.fill(packet, HEADER_SIZE + length, PACKET_SIZE, (byte) 0);
            if (packetListener != null) {
                packetListener.onPacket(packet);
            }
        }
    }

    /**
     * Most significant byte first.
     */
    private static void writeInt(byte[] b, int offset, int v) {
        b[offset] = (byte) (v >> 24);
        b[offset + 1] = (byte) (v >> 16);
        b[offset + 2] = (byte) (v >> 8);
        b[offset + 3] = (byte) v;
    }

    private static void writeLong(byte[] b, int offset, long v) {
        writeInt(b, offset, (int) (v >> 32));
        writeInt(b, offset + 4, (int) v);
    }
}
