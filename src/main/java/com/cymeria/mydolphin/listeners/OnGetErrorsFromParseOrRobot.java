/*
 * A single callback with no arguments, so it carries no data itself.
 */
package com.cymeria.mydolphin.listeners;

/**
 * Told when the self-test error list has been read, from the robot or from the backend.
 */
public interface OnGetErrorsFromParseOrRobot {

    void onGetErrors();
}
