/*
 * Two callbacks with no arguments, one for each visibility change.
 */
package com.cymeria.mydolphin.listeners;

/**
 * Told when a view is shown or hidden.
 */
public interface VisibilityListener {

    void onShow();

    void onHide();
}
