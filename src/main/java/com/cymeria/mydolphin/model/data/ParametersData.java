/*
 * Holds the last decoded internal parameters as strings in one process-wide instance, created on
 * first use. InternalParamsRead writes the package-private fields directly, and notifyReceived is
 * a separate step from that decoding. Each read overwrites the values in place, so the getters
 * always show the latest one.
 */
package com.cymeria.mydolphin.model.data;

import com.cymeria.mydolphin.data.ErrorLogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The robot's internal parameters and error log from the last "128" read (InternalParamsRead
 * fills it). One listener is told each time a read arrives.
 */
public class ParametersData {

    private static ParametersData mInstance;

    /**
     * Package-private so InternalParamsRead can fill them; they stay empty strings until the first
     * read.
     */
    String mSN = "";
    String mDolType = "";
    String mPoolLength = "";
    String mClimbEvery = "";
    String mMotor = "";
    String mPartCycles = "";
    String mProgramCS = "";
    String mDolCycle = "";
    String mCleanMode = "";
    String mPCB = "";
    String mTurnNo = "";
    String mFilterState = "";
    /**
     * False until a read sets it.
     */
    boolean mShaped;
    String mLineSpacing = "";
    /**
     * Replaced by a new list on each read; getErrors returns that list itself.
     */
    List<ErrorLogItem> mErrors = new ArrayList<>();
    /**
     * Holds one listener only: setting a new one replaces the old, and null stops notifications.
     */
    private OnParametersReceivedListener mListener;

    public interface OnParametersReceivedListener {
        void onParametersReceived();
    }

    public static ParametersData getInstance() {
        if (mInstance == null) {
            mInstance = new ParametersData();
        }
        return mInstance;
    }

    public void setOnParametersReceivedListener(OnParametersReceivedListener listener) {
        mListener = listener;
    }

    /**
     * Tells the listener that new parameters are in.
     */
    public void notifyReceived() {
        // Does nothing when no listener is set.
        if (mListener != null)
            mListener.onParametersReceived();
    }

    public String getSN() {
        return mSN;
    }

    /**
     * The robot type as a number, e.g. "4000".
     */
    public String getDolType() {
        return mDolType;
    }

    public String getPoolLength() {
        return mPoolLength;
    }

    public String getClimbEvery() {
        return mClimbEvery;
    }

    public String getMotor() {
        return mMotor;
    }

    public String getPartCycles() {
        return mPartCycles;
    }

    /**
     * Program checksum in hex, 3 or 4 digits.
     */
    public String getProgramCS() {
        return mProgramCS;
    }

    public String getDolCycle() {
        return mDolCycle;
    }

    /**
     * Upper-case clean mode name, e.g. "REGULAR".
     */
    public String getCleanMode() {
        return mCleanMode;
    }

    /**
     * PCB working hours.
     */
    public String getPCB() {
        return mPCB;
    }

    public String getTurnNo() {
        return mTurnNo;
    }

    public String getFilterState() {
        return mFilterState;
    }

    public boolean isShaped() {
        return mShaped;
    }

    public String getLineSpacing() {
        return mLineSpacing;
    }

    public List<ErrorLogItem> getErrors() {
        return mErrors;
    }
}
