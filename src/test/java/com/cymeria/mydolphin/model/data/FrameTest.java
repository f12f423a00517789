/*
 * Checks the frames the app builds, the replies ConfigParamsRead.getAck decodes, and the
 * motor-unit serial Robot takes from a BLE name. Frames are marker 0xAB, command code, optional
 * arguments and a trailing CRC checked by DolphinData.isCRCValid. reply() builds a well-formed
 * reply (marker, command, error byte, payload, CRC) so each getAck case can vary one field. getAck
 * returns a different type per command: a number, an enum, a string, an Error, a WeeklyTimerData
 * or null.
 */
package com.cymeria.mydolphin.model.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cymeria.mydolphin.data.Robot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frames the app writes and how ConfigParamsRead decodes replies; Robot's name decoding.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void framesCarryMarkerCommandArgsAndCrc() {
        // CRC-8, polynomial 0x07: over AB 01 it is 0x88
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x01, (byte) 0x88},
                new ConfigParamsRead(ConfigParamsRead.CommandType.Cycle_Time).getBytes());
        // A write with one argument is four bytes: marker, code, argument, CRC.
        byte[] write = new BTCommand(ConfigParamsRead.CommandType.Cycle_Time.CODE, (byte) 25).getBytes();
        assertEquals(4, write.length);
        assertEquals(25, write[2]);
        assertTrue(DolphinData.isCRCValid(write));
        // Changing the argument after the CRC was set must make the check fail.
        write[2] = 26;
        assertTrue(!DolphinData.isCRCValid(write));
    }

    @Test
    public void getAckDecodesGoodAndBadReplies() {
        // Cycle time comes back in six-minute units: 25 gives 150.
        assertEquals(150, ConfigParamsRead.getAck(reply(0x01, 0, 25)));
        assertEquals(ConfigParamsRead.PS_state.hold, ConfigParamsRead.getAck(reply(0x0D, 0, 3)));
        // A two-byte value is read low byte first: 0x2C + 0x01 * 256 = 300.
        assertEquals(300, ConfigParamsRead.getAck(reply(0x03, 0, 0x2C, 0x01)));
        // A non-zero error byte yields an Error named after the ErrorCode at that ordinal.
        Object crcError = ConfigParamsRead.getAck(reply(0x01, ConfigParamsRead.ErrorCode.CRC_ERROR.ordinal()));
        assertEquals("mErrorCode = CRC_ERROR", ((Error) crcError).getMessage());
        Object unknown = ConfigParamsRead.getAck(reply(0x55, 0, 1));
        // An unknown command with no error byte set still yields an Error, named NOERR.
        assertEquals("mErrorCode = NOERR", ((Error) unknown).getMessage());
        Object noMarker = ConfigParamsRead.getAck(new byte[]{0x01, 0x00, 0x19});
        // A packet not starting with the marker gives an Error whose message lists the bytes in
        // hex.
        assertTrue(((Error) noMarker).getMessage().startsWith("invalid packet 01 00 19"));
    }

    @Test
    public void robotNameGivesMotorUnitSerial() {
        assertEquals("A0102BAB", new Robot("addr", "110102124142", "-60").getMUSerial());
        assertEquals("51011012", new Robot("addr", "050A0B003132", "-60").getMUSerial());
        // A name that is not of the serial form gives an empty serial.
        assertEquals("", new Robot("addr", "ZZ0102124142", "-60").getMUSerial());
        assertEquals("", new Robot("addr", "ROBOT", "-60").getMUSerial());
        // This name is returned unchanged as the serial.
        assertEquals("Home_PWS", new Robot("addr", "Home_PWS", "-60").getMUSerial());
    }

    private static byte[] reply(int command, int error, int... payload) {
        // Four bytes beyond the payload: marker, command, error and the CRC slot that updateCRC
        // fills.
        byte[] packet = new byte[payload.length + 4];
        packet[0] = (byte) 0xAB;
        packet[1] = (byte) command;
        packet[2] = (byte) error;
        for (int i = 0; i < payload.length; i++)
            packet[3 + i] = (byte) payload[i];
        DolphinData.updateCRC(packet);
        return packet;
    }

    /** 0xFF means "no value"; other bytes read unsigned. */
    @Test
    public void getAckReadsUnsetBytesAsNoValue() {
        // A 43-byte firmware field in which only the first four bytes are text; the rest stays
        // 0xFF.
        int[] firmware = new int[43];
        java.util.Arrays.fill(firmware, 0xFF);
        firmware[0] = '8'; firmware[1] = '.'; firmware[2] = '2'; firmware[3] = '6';
        // Reading stops at the 0xFF filler, so the version is just "8.26".
        assertEquals("8.26", ConfigParamsRead.getAck(reply(0x0A, 0, firmware)));
        assertEquals(null, ConfigParamsRead.getAck(reply(0x08, 0, 0xFF)));
        assertEquals(null, ConfigParamsRead.getAck(reply(0x02, 0, 0xFF)));
        assertEquals(null, ConfigParamsRead.getAck(reply(0x01, 0, 0xFF)));
        // Any byte other than 0xFF is a value, read unsigned: 180 gives 180 * 6 = 1080 minutes.
        assertEquals(180 * 6, ConfigParamsRead.getAck(reply(0x01, 0, 180)));
        // A two-byte value with both bytes 0xFF is also no value.
        assertEquals(null, ConfigParamsRead.getAck(reply(0x03, 0, 0xFF, 0xFF)));
    }
}
