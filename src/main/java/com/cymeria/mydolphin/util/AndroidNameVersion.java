/*
 * Maps an API level to its release name by checking from the highest level down. Each range test
 * only applies once every higher level has failed.
 */
package com.cymeria.mydolphin.util;

/**
 * The release name of an Android API level.
 */
public class AndroidNameVersion {

    public static String getName(int sdkInt) {
        if (sdkInt >= 35) return "Vanilla Ice Cream";
        if (sdkInt == 34) return "Upside Down Cake";
        if (sdkInt == 33) return "Tiramisu";
        if (sdkInt >= 31) return "S";
        if (sdkInt == 30) return "R";
        if (sdkInt == 29) return "Q";
        if (sdkInt == 28) return "Pie";
        if (sdkInt >= 26) return "Oreo";
        if (sdkInt >= 24) return "Nougat";
        if (sdkInt == 23) return "Marshmallow";
        // Example: 22 gives "Lollipop", and 20 falls through to "Android 20".
        if (sdkInt >= 21) return "Lollipop";
        return "Android " + sdkInt;
    }
}
