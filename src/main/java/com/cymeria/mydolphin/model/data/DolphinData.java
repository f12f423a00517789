/*
 * Supplies the checksum shared by commands and replies: a bitwise CRC-8 over every byte before the
 * last one. updateCRC writes it, isCRCValid checks it, and toString gives a hex dump for logs.
 */
package com.cymeria.mydolphin.model.data;

/**
 * A frame on the power supply's characteristic: the 0xAB marker, the command code, the payload,
 * and one CRC byte last. The CRC is CRC-8 (polynomial 0x07, start 0) over every byte before it.
 * Replies carry an error code (ConfigParamsRead.ErrorCode ordinal) after the command.
 */
public abstract class DolphinData {

    public static final byte MARKER = (byte) 0xAB;

    public abstract byte[] getBytes();

    /**
     * Writes the CRC of the bytes before the last one into the last byte.
     */
    public static void updateCRC(byte[] packet) {
        // Example: for the array {0x01, x}, the CRC of 0x01 is 0x07, and it is stored in the
        // second byte.
        packet[packet.length - 1] = crc(packet, packet.length - 1);
    }

    public static boolean isCRCValid(byte[] packet) {
        // Arrays of zero or one byte are rejected, since there is nothing before the CRC byte to
        // check.
        return packet.length > 1 && packet[packet.length - 1] == crc(packet, packet.length - 1);
    }

    public static byte crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF keeps the sign of bytes at 0x80 and above from setting high bits.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Each shift keeps the value to 8 bits, and when the top bit falls out, 0x07 is
                // XORed in.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * Hex dump for logs, e.g. "AB 01 00 19 5C".
     */
    public static String toString(byte[] packet) {
        StringBuilder builder = new StringBuilder();
        for (byte b : packet) {
            if (builder.length() > 0)
                builder.append(' ');
            // Masked so negative bytes print as two hex digits rather than a sign-extended value.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
