/*
 * A single-method callback, invoked when a self test ends with no error that needs a script.
 */
package com.calnelix.listeners;

/**
 * Told when the self test finds no error to run a script for.
 */
public interface onNoErrors {

    void onNoErrorsinSelfTest();
}
