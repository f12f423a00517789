/*
 * Decodes a "128" reply in sequence from a little-endian buffer. Nearly every field is written
 * straight into the shared ParametersData instance; only clean mode and cycle time stay on this
 * object for the caller. Decoding alone does not notify ParametersData's listener.
 */
package com.cymeria.mydolphin.model.data;

import com.cymeria.mydolphin.data.ErrorLogItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The reply to BTCommand.INTERNAL_PARAMS ("128"): 0xAB, 0x80, error code, then (16-bit values
 * little-endian) dol type:16, PCB hours:16, turn counter:16, program checksum:16, part cycles:16,
 * dol cycle:16, clean mode, cycle time (6-minute units), pool length, climb every, motor, filter
 * state, shaped (0/1), line spacing, serial (8 ASCII bytes), the number of log entries, each
 * entry error code, hour:16, minute, turn:16, value; then the CRC. Decoding fills ParametersData.
 */
public class InternalParamsRead {

    private final ConfigParamsRead.CleanMode mCleanMode;
    private final Integer mCycleTime;

    public InternalParamsRead(byte[] packet) {
        // Starts after the marker, command and error code. The CRC byte stays inside the buffer
        // but is not read while the fields fit.
        ByteBuffer buffer = ByteBuffer.wrap(packet, 3, packet.length - 3).order(ByteOrder.LITTLE_ENDIAN);
        ParametersData data = ParametersData.getInstance();
        // Masked with 0xFFFF so 16-bit values print unsigned.
        data.mDolType = "" + (buffer.getShort() & 0xFFFF);
        data.mPCB = "" + (buffer.getShort() & 0xFFFF);
        data.mTurnNo = "" + (buffer.getShort() & 0xFFFF);
        // Hex without leading zeros, so 0x0ABC gives "ABC"; that is why the checksum shows 3 or 4
        // digits.
        data.mProgramCS = Integer.toHexString(buffer.getShort() & 0xFFFF).toUpperCase();
        data.mPartCycles = "" + (buffer.getShort() & 0xFFFF);
        data.mDolCycle = "" + (buffer.getShort() & 0xFFFF);
        // An unknown code leaves mCleanMode null, which is stored below as an empty string.
        mCleanMode = ConfigParamsRead.CleanMode.get(buffer.get());
        // Read as a signed byte and scaled, so 20 units gives 120 minutes.
        mCycleTime = buffer.get() * 6;
        data.mCleanMode = mCleanMode == null ? "" : mCleanMode.name().toUpperCase();
        data.mPoolLength = "" + buffer.get();
        data.mClimbEvery = "" + buffer.get();
        data.mMotor = "" + buffer.get();
        data.mFilterState = "" + buffer.get();
        data.mShaped = buffer.get() == 1;
        data.mLineSpacing = "" + buffer.get();
        // A fixed 8-byte field; trim drops padding spaces and control characters at either end.
        byte[] serial = new byte[8];
        buffer.get(serial);
        data.mSN = new String(serial, StandardCharsets.US_ASCII).trim();
        List<ErrorLogItem> errors = new ArrayList<>();
        // The count is read unsigned, so there are up to 255 entries of 7 bytes each; a count of 2
        // takes 14 more bytes.
        int count = buffer.get() & 0xFF;
        for (int i = 0; i < count; i++) {
            int code = buffer.get() & 0xFF;
            int hour = buffer.getShort() & 0xFFFF;
            int minute = buffer.get();
            int turn = buffer.getShort() & 0xFFFF;
            int value = buffer.get() & 0xFF;
            // ErrorLogItem receives the minute before the hour, in that argument order.
            errors.add(new ErrorLogItem(code, "" + minute, "" + hour, "" + turn, "" + value));
        }
        // A frame too short for what it announces throws BufferUnderflowException before this
        // line, and the fields already written stay in the shared data.
        data.mErrors = errors;
    }

    /**
     * Returns the shared instance, so the parameters outlive this object.
     */
    public static ParametersData getParametersData() {
        return ParametersData.getInstance();
    }

    public ConfigParamsRead.CleanMode getCleanMode() {
        return mCleanMode;
    }

    /**
     * Minutes.
     */
    public Integer getCycleTime() {
        return mCycleTime;
    }
}
