/*
 * A single callback that carries a success flag together with any Parse exception.
 */
package com.cymeria.mydolphin.listeners;

import com.parse.ParseException;

/**
 * Result of NetworkManager.register; e is null on success.
 */
public interface OnRegistrationCompletedListener {

    void onRegistrationCompleted(boolean success, ParseException e);
}
