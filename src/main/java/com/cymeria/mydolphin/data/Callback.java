/*
 * The single method through which dialogs and asynchronous steps report their outcome.
 */
package com.cymeria.mydolphin.data;

/**
 * Result of a dialog or an asynchronous step: data is the answer (a Boolean for yes/no dialogs,
 * a String for text input), lastError is null on success.
 */
public interface Callback {

    void onComplete(Object data, Error lastError);
}
