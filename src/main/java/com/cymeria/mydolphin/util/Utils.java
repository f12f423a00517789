/*
 * Gathers small helpers the screens share: the firmware-version rule for reading internal
 * parameters, checks on robot names and connection, the saved MU serial in the app's private
 * preferences, and intents for web links and the support mail. Most of them read
 * DolphinDataManager or NetworkManager rather than keeping state here.
 */
package com.cymeria.mydolphin.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.cymeria.mydolphin.BuildConfig;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Preference key inside the preferences file named after the package.
     */
    private static final String SAVED_MU = "savedMU";
    private static final int BULLET_COLOR = Color.rgb(0, 160, 210);

    /**
     * The PS firmware versions that must be OFF to read the internal parameters, as
     * ParametersAndErrorsActivity.checkVer decides: major 9, 8 with minor 10 or more, major 11 or
     * more, or a version that does not parse. Versions below 8.10 and 10.x give false.
     */
    public static boolean checkVerCondition(String ver) {
        // Any parse failure counts as true, including a null version or a missing minor part.
        try {
            String[] verSplit = ver.split("\\.");
            int major = Integer.parseInt(verSplit[0]);
            // Examples: "9.3" and "11.0" give true at once, and "10.5" gives false.
            if (major == 9 || major >= 11)
                return true;
            // "8.10" gives true and "8.9" false. "8" has no minor part, so it goes down the
            // exception path and gives true.
            return major == 8 && Integer.parseInt(verSplit[1]) >= 10;
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean checkIfDeviceConnected() {
        // Only checks that an address is stored, not that the link is still up.
        return DolphinDataManager.getInstance().getConnectedDeviceAddress() != null;
    }

    /**
     * A decoded MU serial: at least 8 letters and digits (its 7th and 8th characters mark wave
     * robots). PWS names and undecodable names are not.
     */
    public static boolean isValidRobot(String muSerial) {
        // Example: "AB12CD34" passes, while "AB12-CD34" or a seven-character name fails. A null
        // name throws.
        return muSerial.length() >= 8 && muSerial.matches("[A-Za-z0-9]+");
    }

    /**
     * A short BLE name of an IoT robot with MU (the IoT prefix Robot uses for PWS names).
     */
    public static boolean isNewRobot(String model) {
        // Case-insensitive, so "iot_x" counts.
        return model.toUpperCase().startsWith("IOT_");
    }

    public static String getSavedMU(Context context) {
        // Null when no MU has been saved.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(SAVED_MU, null);
    }

    public static void saveMU(String mu, Context context) {
        // apply writes to disk in the background, and getSavedMU sees the new value at once.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(SAVED_MU, mu).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkManager.isNetworkConnected(context);
    }

    /**
     * Colours the leading bullet of a "• text" line.
     */
    public static SpannableString changeBulletColor(String text, Context context) {
        SpannableString spannable = new SpannableString(text);
        // Colours only the first character, so the text must not be empty.
        spannable.setSpan(new ForegroundColorSpan(BULLET_COLOR), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static void intentToWeb(Context context, String url) {
        // Throws if no app can open the URL, unlike sendContactUsMail.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a mail to the support address with the robot and device details, like
     * NotFoundActivity.openEmail.
     */
    public static void sendContactUsMail(Activity activity, NetworkManager nm, String to, String bcc) {
        // With no current robot, the serial line is left blank.
        Robot robot = DolphinDataManager.getInstance().getCurrentRobot();
        String subject = nm.translateString(activity.getString(R.string.mail_subject));
        String message = "\n" + nm.translateString("Please describe your issue here") + ":\n\n" +
                "**********************************\n" +
                nm.translateString("Robot S/N") + ": " + (robot != null ? robot.getMUSerial() : "") + "\n" +
                nm.translateString("Platform") + ": " + nm.translateString("Android") + "\n" +
                nm.translateString("Model") + ": " + Build.MODEL + "\n" +
                nm.translateString("OS Version") + ": " + Build.VERSION.RELEASE + ", " + AndroidNameVersion.getName(Build.VERSION.SDK_INT) + "\n" +
                nm.translateString("App version") + ": " + BuildConfig.VERSION_NAME + "\n";
        // SENDTO with a bare mailto URI limits the choice to mail apps, and the address goes in
        // EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_BCC, new String[]{bcc});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no app handles the intent.
            Toast.makeText(activity, "No email app installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The next-operation text the status panel shows, e.g. "25/12/2024 14:30".
     */
    public static String setProperDate(long millis) {
        // Uses the device's locale and time zone at the moment of the call.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
