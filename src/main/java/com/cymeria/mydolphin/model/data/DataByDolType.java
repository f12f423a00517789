/*
 * Answers, for each numeric robot type, its display name and the clean modes and cycle times the
 * screens offer. Every call builds a new collection, so callers can change what they get.
 */
package com.cymeria.mydolphin.model.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * What each robot type (the numeric dol type of the internal parameters) offers: its name, the
 * clean modes on the clean-mode screen (keys regular, fast, floor, water, ultra) and the cycle
 * times on the cycle-time screen, in minutes.
 */
public class DataByDolType {

    /**
     * The robot types are named by number.
     */
    public String getName(int dolType) {
        return "Robot type " + dolType;
    }

    /**
     * Wave robot types (3333, 3334) have no clean-mode choice (empty map); the others offer every
     * mode, ultra only on 4000 and 4001.
     */
    public HashMap<String, Boolean> getModes(int dolType) {
        // Example: 4000 gives all five keys with ultra true, 3016 gives five keys with ultra
        // false, and 3333 gives an empty map.
        HashMap<String, Boolean> modes = new HashMap<>();
        if (dolType == 3333 || dolType == 3334)
            return modes;
        modes.put("regular", true);
        modes.put("fast", true);
        modes.put("floor", true);
        modes.put("water", true);
        modes.put("ultra", dolType == 4000 || dolType == 4001);
        return modes;
    }

    public ArrayList<Double> getHours(int dolType) {
        // Only type 3016 gets the longer set; every other type, unknown ones included, gets 90,
        // 120 and 150.
        if (dolType == 3016)
            return new ArrayList<>(Arrays.asList(120d, 150d, 180d));
        return new ArrayList<>(Arrays.asList(90d, 120d, 150d));
    }
}
