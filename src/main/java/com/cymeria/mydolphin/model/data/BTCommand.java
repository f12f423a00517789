/*
 * Builds write frames from a command byte and any argument bytes. It lays out marker, command and
 * arguments, then fills the CRC through DolphinData.updateCRC.
 */
package com.cymeria.mydolphin.model.data;

/**
 * A write frame: 0xAB, the command code, the arguments, and the CRC. A frame of three bytes is a
 * read request (see ConfigParamsRead), so every write carries at least one argument byte. The
 * codes below are the commands ConfigParamsRead.CommandType does not list.
 */
public class BTCommand extends DolphinData {

    public static final byte STATUS = (byte) 0x20;
    public static final byte AUTOCLEAN = (byte) 0x21;
    public static final byte RESET = (byte) 0x22;
    /** The internal parameters and error log ("128"). */
    public static final byte INTERNAL_PARAMS = (byte) 0x80;

    private final byte mCommand;
    private final byte[] mArgs;

    public BTCommand(byte command, byte... args) {
        mCommand = command;
        // The varargs array is kept as passed, so changing it later changes the frames built
        // afterwards.
        mArgs = args;
    }

    @Override
    public byte[] getBytes() {
        // Three extra bytes are needed: marker, command and CRC. One argument gives AB, command,
        // argument, CRC, which is four bytes; no arguments gives the three-byte read form.
        byte[] packet = new byte[mArgs.length + 3];
        packet[0] = MARKER;
        packet[1] = mCommand;
        System.arraycopy(mArgs, 0, packet, 2, mArgs.length);
        // Runs last, over everything written so far.
        updateCRC(packet);
        return packet;
    }

    /**
     * Card tests sent with ConfigParamsRead.CommandType.SelfTest; the codes are the self-test
     * op codes 1..7.
     */
    public enum ARGS {
        CardTest_VDD((byte) 1),
        CardTest_Tilt((byte) 2),
        CardTest_Impeller((byte) 3),
        CardTest_Drive((byte) 4),
        CardTest_Gyro((byte) 5),
        CardTest_Servo((byte) 6),
        CardTest_Servo_Calib((byte) 7);

        public final byte CODE;

        ARGS(byte code) {
            CODE = code;
        }
    }
}
