/*
 * Declares the one no-argument callback that marks a screen as refreshable.
 */
package com.cymeria.mydolphin.views;

/**
 * A screen that StatusUpdaterService refreshes after each status poll.
 */
public interface ViewUpdater {

    void onServiceUpdateStatus();
}
