/*
 * Three callbacks with no arguments, one for each connection event.
 */
package com.cymeria.mydolphin.listeners;

/**
 * Told about the Bluetooth connection to the power supply going down and coming back.
 */
public interface OnUpdateBTConnectionStatus {

    void onConnectToBt();

    void onDisconnectFromBT();

    void onReconnectToBT();
}
