/*
 * Decodes the packet's bytes with the platform charset and parses the text before the first CRLF.
 */
package net.socket.command;

/**
 * Reads the command code from the first line of a packet, e.g. "1536\r\n\r\n" gives 1536.
 */
public class CommandParser {
    private final CommandPacket packet;

    public CommandParser(CommandPacket packet) {
        this.packet = packet;
    }

    /**
     * -1 when the first line is no number.
     */
    public int getCommandCode() {
        String text = new String(packet.getData());
        int end = text.indexOf("\r\n");
        try {
            // With no CRLF the whole text is parsed, and spaces around the number are trimmed: "
            // 12 \r\n" gives 12 and an empty packet gives -1.
            return Integer.parseInt((end >= 0 ? text.substring(0, end) : text).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
