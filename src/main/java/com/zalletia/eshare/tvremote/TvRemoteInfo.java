/*
 * Parses the receiver's app-info reply. isValid checks the declared length against what has
 * arrived, parseTools adds one ToolItem per entry, and parseDeviceInfo skips those entries to
 * reach the device name. Payload, host address and device name are static and volatile, so every
 * instance and thread sees the last values set. Both parsers start after the 4-byte length; a
 * truncated payload makes them throw.
 */
package com.zalletia.eshare.tvremote;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The receiver's reply to GETAPPINFOSEVNET, big-endian: int whole length (these 4 bytes
 * included), int tool count, per tool an int length and UTF-8 label, an int length and UTF-8
 * package name, an int length and the icon's image bytes, then an int length and the UTF-8 device
 * name. The last payload and the receiver it came from are kept for the process, so a later
 * screen reuses them for the same receiver.
 */
public class TvRemoteInfo {

    public static class ToolItem {
        public final String label;
        public final String packageName;
        public final byte[] icon;

        ToolItem(String label, String packageName, byte[] icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
    }

    private static volatile byte[] payload;
    private static volatile byte[] hostAddress;
    private static volatile String deviceName;

    public final ArrayList<ToolItem> tools = new ArrayList<ToolItem>();

    /** The length declared at offset, or 4 while its bytes have not all arrived. */
    public static int readLength(byte[] data, int offset) {
        if (data.length < offset + 4) {
            return 4;
        }
        // Bytes 00 00 00 2A give 42; each byte is masked so that a byte such as 0x80 is not
        // sign-extended.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public boolean isValid(byte[] data) {
        // Eight bytes hold the length and the tool count; 30 bytes received of a declared 42 is
        // not valid yet.
        return data.length >= 8 && readLength(data, 0) == data.length;
    }

    /** Adds the payload's tools to tools. */
    public void parseTools(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data, 4, data.length - 4);
        int count = in.getInt();
        // Entries are appended, so parsing twice into one instance lists each tool twice.
        for (int i = 0; i < count; i++) {
            String label = new String(field(in), UTF_8);
            String packageName = new String(field(in), UTF_8);
            tools.add(new ToolItem(label, packageName, field(in)));
        }
    }

    /** Reads the device name after the tools and keeps the payload for the process. */
    public void parseDeviceInfo(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data, 4, data.length - 4);
        int count = in.getInt();
        // Each tool has three fields, so with 2 tools six fields are skipped to reach the name.
        for (int i = 0; i < count * 3; i++) {
            field(in);
        }
        deviceName = new String(field(in), UTF_8);
        // Stored only after the name has parsed; a payload that throws part way leaves the
        // previous one in place.
        payload = data;
    }

    /** One length-prefixed field. */
    private static byte[] field(ByteBuffer in) {
        // A length longer than the bytes left throws BufferUnderflowException, and a negative one
        // NegativeArraySizeException.
        byte[] value = new byte[in.getInt()];
        in.get(value);
        return value;
    }

    public void setHostAddress(byte[] address) {
        // Static, so the address set on one instance is what getDeviceIp returns on any other.
        hostAddress = address;
    }

    public byte[] getDeviceIp() {
        return hostAddress;
    }

    public byte[] getPayload() {
        return payload;
    }
}
