/*
 * Turns each named app event into one event hit through a single sendEvent, so every event shares
 * the same tracker, track id and key layout. Callers pass only the screen and, where there is one,
 * the value.
 */
package com.cymeria.mydolphin.util;

import android.content.Context;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.analytics.TrackerManager;
import com.cymeria.mydolphin.data.GlobalData;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics events. Each is an event hit (category = the screen, action = the event,
 * label = its value) handed to TrackerManager.
 */
public class Analytics {

    public static void autoConnectRobotEvent(String screen, String muSerial) {
        sendEvent(screen, "Auto connect robot", muSerial);
    }

    public static void connectedRobotEvent(String screen, String robotName) {
        sendEvent(screen, "Connected robot", robotName);
    }

    public static void failedConnectRobotEvent(String screen, String robotName) {
        sendEvent(screen, "Failed connect robot", robotName);
    }

    public static void didntFindRobotEvent(String screen) {
        // Events without a value send an empty label.
        sendEvent(screen, "Didn't find robot", "");
    }

    public static void foundAndNotExistsRobotEvent(String screen, String muSerial) {
        // The label is the MU serial of a robot found nearby but absent from the backend.
        sendEvent(screen, "Found robot not in backend", muSerial);
    }

    public static void cleanModeSetEvent(String screen, String cleanMode) {
        sendEvent(screen, "Clean mode info", cleanMode);
    }

    public static void cycleTimeSetEvent(String screen, String cycleTime) {
        sendEvent(screen, "Cycle time set", cycleTime);
    }

    public static void enterWeeklyTimerScreenEvent(String screen) {
        sendEvent(screen, "Enter weekly timer screen", "");
    }

    public static void enterLinksAndInfoScreenEvent(String screen) {
        sendEvent(screen, "Enter links and info screen", "");
    }

    public static void linksAndInfoButtonPressedEvent(String screen, String button) {
        sendEvent(screen, "Links and info button pressed", button);
    }

    public static void submitEvent(String screen) {
        sendEvent(screen, "Registration submit", "");
    }

    public static void skippedEvent(String screen) {
        sendEvent(screen, "Registration skipped", "");
    }

    public static void failedEvent(String screen) {
        sendEvent(screen, "Registration failed", "");
    }

    private static void sendEvent(String category, String action, String label) {
        // GlobalData's context must be set before any event is sent, since the track id is read
        // through it.
        Context context = GlobalData.getInstance().getContext();
        Map<String, String> params = new HashMap<>();
        // "&t" marks the hit type, and "&ec", "&ea" and "&el" carry the category, action and
        // label.
        params.put("&t", "event");
        params.put("&ec", category);
        params.put("&ea", action);
        params.put("&el", label);
        // The tracker is looked up with the track id from resources on every event rather than
        // held here.
        TrackerManager.getInstance(context.getString(R.string.analytics_track_id), context).send(params);
    }
}
