/*
 * Holds one received message as raw bytes, the same array it was given.
 */
package net.socket.command;

/**
 * One message the receiver sends to the phone: the command code as text, then a blank line.
 */
public class CommandPacket {
    private final byte[] data;

    public CommandPacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
