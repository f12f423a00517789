/*
 * BLEManager fetches it from DolphinDataManager and calls it on an error reply or a reply timeout.
 */
package com.cymeria.mydolphin.listeners;

/**
 * Told when the internal-parameters read ("128") fails.
 */
public interface OnErrorIn128Listener {

    void errorGetting128();
}
