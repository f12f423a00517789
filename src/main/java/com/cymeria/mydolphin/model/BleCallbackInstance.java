/*
 * Ties one screen's status panel and optional data strip to the BLE callbacks. A turn-on command
 * opens the strip, any internal-parameters reply closes it, and a turn-off or an off power-supply
 * state hides the panel.
 */
package com.cymeria.mydolphin.model;

import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.views.ExpandableLayout;
import com.cymeria.mydolphin.views.ViewDeviceScreenInfo;

/**
 * The callback the robot screens share for their status panel and "Receiving data" strip: the
 * strip opens while the robot turns on and closes when data arrives; the panel hides when the
 * robot is off.
 */
public class BleCallbackInstance extends BleCallback {

    protected final ViewDeviceScreenInfo mViewDeviceScreenInfo;
    protected final ExpandableLayout mReceivingDataProgressBar;

    /**
     * The strip may be null for screens without one. The panel may not, since both hide paths call
     * it without a check.
     */
    public BleCallbackInstance(ViewDeviceScreenInfo viewDeviceScreenInfo, ExpandableLayout receivingDataProgressBar) {
        mViewDeviceScreenInfo = viewDeviceScreenInfo;
        mReceivingDataProgressBar = receivingDataProgressBar;
    }

    @Override
    public void onGetPsState(ConfigParamsRead.PS_state psState) {
        // Only off hides the panel; every other state leaves it as it is, so showing it again is
        // up to the screen.
        if (psState == ConfigParamsRead.PS_state.off)
            mViewDeviceScreenInfo.hide();
    }

    @Override
    public void onTurnOnCmdComplete() {
        if (mReceivingDataProgressBar != null)
            mReceivingDataProgressBar.expand(true);
    }

    @Override
    public void onTurnOffCmdComplete() {
        mViewDeviceScreenInfo.hide();
    }

    @Override
    public void onInternalParamsRead(InternalParamsRead internalParamsRead) {
        // Any internal-parameters reply closes the strip, whatever its contents.
        if (mReceivingDataProgressBar != null)
            mReceivingDataProgressBar.collapse(true);
    }
}
