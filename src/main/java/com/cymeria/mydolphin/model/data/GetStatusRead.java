/*
 * Decodes one status reply by fixed position into the PS state, filter status, LED code and robot
 * error text. The bytes are read as given, with no CRC check here.
 */
package com.cymeria.mydolphin.model.data;

/**
 * The status reply to BTCommand.STATUS: 0xAB, 0x20, error code, then PS state, filter status, LED
 * code (two hex digits, colour then behaviour), robot error code (0 for none), and the CRC. The
 * no-argument instance is the status before any reply: nothing known.
 */
public class GetStatusRead {

    private ConfigParamsRead.PS_state mPsState;
    private Integer mFilterStatus;
    private String mLedState;
    private String mDolphinError;

    public GetStatusRead() {
    }

    public GetStatusRead(byte[] packet) {
        // Needs at least seven bytes, since indexes 3 to 6 are read.
        mPsState = ConfigParamsRead.PS_state.get(packet[3]);
        // programing is shown as hold, as ConfigParamsRead reports it
        if (mPsState == ConfigParamsRead.PS_state.programing)
            mPsState = ConfigParamsRead.PS_state.hold;
        // Cast from a signed byte, so values above 127 come out negative.
        mFilterStatus = (int) packet[4];
        // Example: byte 0x3A gives "3A", colour digit 3 and behaviour digit A.
        mLedState = String.format("%02X", packet[5] & 0xFF);
        // A non-zero code is shown unsigned, so byte 0xC8 gives "Error 200"; zero leaves the text
        // null.
        if (packet[6] != 0)
            mDolphinError = "Error " + (packet[6] & 0xFF);
    }

    public ConfigParamsRead.PS_state getPsState() {
        return mPsState;
    }

    /**
     * Filter bag: 0 clean, 1 full; null before the first status.
     */
    public Integer getFilterStatus() {
        return mFilterStatus;
    }

    public String getLedState() {
        return mLedState;
    }

    /**
     * The robot's error text, null when it reports none.
     */
    public String getDolphinError() {
        return mDolphinError;
    }
}
