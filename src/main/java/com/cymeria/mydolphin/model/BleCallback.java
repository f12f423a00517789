/*
 * BLEManager calls these methods from its reply decoders, after it has updated the
 * DolphinDataManager cache. Every registered listener gets every decoded reply, not only the
 * replies to its own commands. On an error status reply, onGetStatusRead gets BLEManager's cached
 * status rather than one decoded from that reply. onGetDelayTime gets 0 when the reply decodes to
 * null. onSetAutocleanEnableCmdComplete gets true when the reply's status byte is 0.
 */
package com.cymeria.mydolphin.model;

import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;

/**
 * Replies from the power supply, as BLEManager decodes them. Every method does nothing here;
 * listeners override the ones they need. Calls arrive on the main thread.
 */
public class BleCallback {

    public void onTurnOnCmdComplete() {
    }

    public void onTurnOffCmdComplete() {
    }

    /**
     * Sent for a PS state read, and also after every good status read.
     */
    public void onGetPsState(ConfigParamsRead.PS_state psState) {
    }

    public void onGetFW_Version(String version) {
    }

    public void onGetCleanMode(ConfigParamsRead.CleanMode cleanMode) {
    }

    public void onSetCleanModeComplete() {
    }

    public void onSetClimbingWallTime() {
    }

    /**
     * Minutes.
     */
    public void onGetCycleTime(Integer cycleTime) {
    }

    public void onSetCycleTimeComplete() {
    }

    /**
     * Minutes left until the delayed start, 0 for none.
     */
    public void onGetDelayTime(int delayMinutes) {
    }

    public void onSetDelayTimeComplete() {
    }

    public void onSetRTC() {
    }

    /**
     * Called only for reads; the acknowledgement of a program write reaches no callback.
     */
    public void onGetWeeklyProgram(WeeklyTimerData data) {
    }

    /**
     * Called only for reads; writing the flag updates the cache without a callback.
     */
    public void onGetWeeklyRepeat(boolean enabled) {
    }

    /**
     * A ConfigParamsRead.Feature[] of four slots, null for a feature that is off.
     */
    public void onGetEnabledFeatures(Object features) {
    }

    public void onSetFeatures() {
    }

    public void onLedStateCmdComplete() {
    }

    /**
     * @param ack true when the power supply accepted the command
     */
    public void onSetAutocleanEnableCmdComplete(boolean ack) {
    }

    public void onGetSelfTestAcknowledge() {
    }

    public void onGetSelfTestAcknowledgeFailed() {
    }

    public void onInternalParamsRead(InternalParamsRead internalParamsRead) {
    }

    /**
     * @param lastError null for a good reply; otherwise read is the last good status
     */
    public void onGetStatusRead(GetStatusRead read, Error lastError) {
    }
}
