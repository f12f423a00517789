/*
 * Builds the app's alert, progress, serial-input and terms dialogs from one shared instance,
 * passing most titles, messages and button labels through NetworkManager.translateString before
 * display. Most factory methods return a dialog that is not yet shown, while the serial-input and
 * terms methods put theirs on screen at once. Button choices reach callers through
 * Callback.onComplete, usually true for the positive button and false otherwise, or the typed
 * serial number as the first argument. The terms dialog records acceptance on the Parse backend,
 * against either the logged-in user's row or a Devices row keyed by a stored unique id, then
 * mirrors it into shared preferences. The networkManager field is overwritten by each method that
 * sets it, and showErrorForTermsResponse reads whatever value the last such call left there.
 */
package com.cymeria.mydolphin.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.activities.DolphinApp;
import com.cymeria.mydolphin.activities.WebViewActivity;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DialogFactory {
    private static final String TAG = "DialogFactory";

    /**
     * Created by getInstance on first use; besides the cached cancel listener, the only state it
     * carries between calls is the networkManager field below.
     */
    private static DialogFactory mInstance;
    private DialogFactory() {
    }
    /**
     * Creates the instance on the first call and returns that same object on each later call.
     */
    public static DialogFactory getInstance() {
        if (mInstance == null)
            mInstance = new DialogFactory();
        return mInstance;
    }

    // An interface for a callback method that is called when a dialog item is selected.
    public static interface DialogItemSelectedListener {
        void onDialogItemSelected(Object item);
    }

    /**
     * Created on first request by getCancelDialogOnClickListener and then reused, since the
     * listener keeps no state of its own.
     */
    private CancelDialogOnClickListener mCancelDialogOnClickListener;
    /**
     * Set from the context passed to many factory methods; because the factory is one shared
     * instance, it holds the manager for whichever context was used last, and
     * showErrorForTermsResponse depends on it having been set.
     */
    private NetworkManager networkManager;



    /**
     * Hands out one shared listener that cancels whatever dialog it is attached to, so callers can
     * use it as a button handler without creating their own.
     */
    public CancelDialogOnClickListener getCancelDialogOnClickListener() {
        if (mCancelDialogOnClickListener == null)
            mCancelDialogOnClickListener = new CancelDialogOnClickListener();
        return mCancelDialogOnClickListener;
    }

    /**
     * OnClickListener for dialogs which does nothing but cancel the dialog.
     */
    private final class CancelDialogOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // cancel(), unlike dismiss(), also fires any OnCancelListener registered on the
            // dialog.
            dialog.cancel();
        }
    }

    /**
     * Builds an unshown dialog with a translated Attention title and a single OK button; the
     * caller's message passes through translateString as well, like the title and label.
     */
    public AlertDialog createErrorMessageDialog(Context context, String message) {
        networkManager = NetworkManager.getInstance(context);
        
        // creates an error message dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) keeps back presses and outside touches from closing it; the null
        // listener on the neutral button lets AlertDialog simply close the dialog when OK is
        // pressed.
        builder.setTitle(networkManager.translateString(context.getResources().getString(R.string.attention)))
               .setCancelable(false)
               .setNeutralButton(networkManager.translateString(context.getResources().getString(R.string.ok)), null)
               .setMessage(networkManager.translateString(message));
        return builder.create();
    }

    /**
     * Like createErrorMessageDialog, but with a caller-supplied title and a callback that receives
     * onComplete(true, null) when OK is pressed.
     */
    public AlertDialog createErrorMessageDialogWithListener(Context context, String title, String message, final Callback callback) {
        networkManager = NetworkManager.getInstance(context);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                // Only the neutral button is registered on this dialog, so every click that
                // reaches the listener passes this check and reports true.
                if (button == AlertDialog.BUTTON_NEUTRAL)
                    callback.onComplete(true, null);
            }
        };

        // creates an error message dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(networkManager.translateString(title))
               .setMessage(networkManager.translateString(message))
               .setCancelable(false)
                .setNeutralButton(networkManager.translateString(context.getResources().getString(R.string.ok)),
                                    listener);

        return builder.create();
    }
    
    /**
     * Default progress dialog with the translated generic progress text; it is cancelable, so a
     * back press closes it and no listener runs.
     */
    public ProgressDialog createProgressDialog(Context context) {
    	 // creates a new progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog_Theme);
        // NetworkManager is fetched per call here rather than stored, so this overload leaves the
        // networkManager field as it was.
        progressDialog.setMessage(NetworkManager.getInstance(context).translateString(context.getString(R.string.progress_dialog_text)));
        progressDialog.setCancelable(true);
        return progressDialog;
    }
    
    /**
     * message is a string resource id, resolved through the context's resources before
     * translation; an id that does not exist makes getString throw Resources.NotFoundException.
     */
    public ProgressDialog createProgressDialog(Context context, int message) {
   	 // creates a new progress dialog
       final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog_Theme);
       progressDialog.setMessage(NetworkManager.getInstance(context).translateString(context.getResources().getString(message)));
       // Not cancelable, so the back key will not close it; the caller has to dismiss it when its
       // work ends.
       progressDialog.setCancelable(false);
       return progressDialog;
   }

    /**
     * Progress dialog bound to an activity: cancelling the dialog finishes that activity.
     */
    public ProgressDialog createProgressDialog(final Activity activity) {
        // creates a new progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.ProgressDialog_Theme);
        if ( DolphinDataManager.getInstance().isTranslateDownloaded())
            progressDialog.setMessage(NetworkManager.getInstance(activity).translateString(activity.getString(R.string.progress_dialog_text)));
        else
            progressDialog.setMessage(NetworkManager.getInstance(activity).translateString(activity.getString(R.string.progress_dialog_text)));
        // With cancelable false, back presses and outside touches do not cancel it, so the
        // listener below runs only when code calls cancel() on the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Closes the host activity, so a cancel() call ends the whole screen, not just the
                // dialog.
                activity.finish();
                }
        });
        return progressDialog;
    }

    /**
     * Builds an unshown Attention dialog with translated Yes and No buttons; the callback gets
     * true for Yes and false for No, with a null second argument.
     */
    public Dialog createYesNoDialog(Context context, String message, final Callback callback) {
        networkManager = NetworkManager.getInstance(context);
        // creates a yes/no dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(networkManager.translateString(context.getResources().getString(R.string.attention)));
        builder.setMessage(networkManager.translateString(message));
        // Not cancelable, so the user can only close it with one of the two buttons, and each such
        // close reports to the callback.
        builder.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                switch (button) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onComplete(true, null);
                        break;
                    default: // all other options including cancel.
                        callback.onComplete(false, null);
                        break;
                }
            }
        };
        builder.setPositiveButton(networkManager.translateString(context.getResources().getString(R.string.yes)), listener);
        builder.setNegativeButton(networkManager.translateString(context.getResources().getString(R.string.no)), listener);
        return builder.create();
    }

    /**
     * Same flow as createYesNoDialog, but the title comes from the caller and is translated like
     * the message.
     */
    public Dialog createYesNoWithTitleAndMessageDialog(Context context, String title, String message, final Callback callback) {
        networkManager = NetworkManager.getInstance(context);
        // creates a yes/no dialog with a custom title
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(networkManager.translateString(title));
        builder.setMessage(networkManager.translateString(message));
        builder.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                switch (button) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onComplete(true, null);
                        break;
                    default: // all other options including cancel.
                        callback.onComplete(false, null);
                        break;
                }
            }
        };
        builder.setPositiveButton(networkManager.translateString(context.getResources().getString(R.string.yes)), listener);
        builder.setNegativeButton(networkManager.translateString(context.getResources().getString(R.string.no)), listener);
        return builder.create();
    }

    /**
     * Asks for a serial number in a plain text field and shows the dialog immediately; the
     * callback receives the upper-cased text as its first argument only when exactly 10 characters
     * were typed.
     */
    public Dialog createSerialInputDialog(Activity activity, final Callback callback) {
        // creates a dialog asking for the robot's serial number
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Title, message and the Yes and Cancel labels here are fixed text or platform strings and
        // do not go through translateString.
        builder.setTitle("Please enter the Serial number of the robot.");
        builder.setMessage("Remove the filter to view the 10 letter/digit number.");

        final EditText input = new EditText(activity);
        // The EditText becomes the dialog's custom view, sized to fill the space AlertDialog gives
        // it.
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Length is checked on the raw text without trimming, so 'ab12cd34ef' passes and
                // reaches the callback as 'AB12CD34EF', while a 9-character entry, or a
                // 10-character serial with a trailing space making 11, is rejected.
                if (input.getText().toString().length() == 10) {
                    // toUpperCase() with no argument converts using the default locale.
                    callback.onComplete(input.getText().toString().toUpperCase(), null);
                }
                else {
                    // On a wrong length the callback is not called at all; the caller only sees
                    // the dialog close and a toast appear.
                    dialogInterface.cancel();
                    Toast.makeText(activity.getApplicationContext(), "Please enter a valid serial", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Cancel closes the dialog without calling the callback.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        // show() creates and displays the dialog in one step, so the returned dialog is already on
        // screen.
        return builder.show();
    }

    /**
     * Attention dialog whose positive button is Retry, reported as true, and whose negative button
     * is Contact, reported as false.
     */
    public Dialog createContactusDialog(Activity activity, String message, final Callback callback) {
        networkManager = NetworkManager.getInstance(activity);
        // creates a retry/contact dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(networkManager.translateString(activity.getResources().getString(R.string.attention)));
        builder.setMessage(networkManager.translateString(message));
        builder.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                switch (button) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onComplete(true, null);
                        break;
                    default: // all other options including cancel.
                        callback.onComplete(false, null);
                        break;
                }
            }
        };
        builder.setPositiveButton(networkManager.translateString(activity.getResources().getString(R.string.retry)), listener);
        builder.setNegativeButton(networkManager.translateString(activity.getResources().getString(R.string.contact)), listener);
        return builder.create();
    }

    /**
     * Attention dialog whose positive button is Reconnect, reported as true, and whose negative
     * button is Search again, reported as false.
     */
    public Dialog createReconnectDialog(Activity activity, String message, final Callback callback) {
        networkManager = NetworkManager.getInstance(activity);
        // creates a reconnect/search again dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(networkManager.translateString(activity.getResources().getString(R.string.attention)));
        builder.setMessage(networkManager.translateString(message));
        builder.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                switch (button) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onComplete(true, null);
                        break;
                    default: // all other options including cancel.
                        callback.onComplete(false, null);
                        break;
                }
            }
        };
        builder.setPositiveButton(networkManager.translateString(activity.getResources().getString(R.string.reconnect)), listener);
        builder.setNegativeButton(networkManager.translateString(activity.getResources().getString(R.string.search_again)), listener);
        return builder.create();
    }



    /**
     * Simple OK dialog; the title and message are shown exactly as given, without translateString,
     * while the OK label is translated.
     */
    public Dialog createInfoDialog(Activity activity, String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // This builder is cancelable, so back or an outside touch also closes it; no callback is
        // involved either way.
        builder.setCancelable(true);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.ok)), listener);
        return builder.create();
    }

    /**
     * Reset and Cancel confirmation: true for the reset button, false for Cancel. It fetches
     * NetworkManager on each use and leaves the networkManager field untouched.
     */
    public Dialog createDolphinAlertDialog(Activity activity, String message, final Callback callback) {
        // creates a reset/cancel dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.attention)));
        builder.setMessage(NetworkManager.getInstance(activity).translateString(message));
        builder.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                switch (button) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onComplete(true, null);
                        break;
                    default: // all other options including cancel.
                        callback.onComplete(false, null);
                        break;
                }
            }
        };
        builder.setPositiveButton(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.reset_mydolphin)), listener);
        builder.setNegativeButton(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.cancel)), listener);
        return builder.create();
    }

    /**
     * No-internet dialog: the callback receives true for Settings and false for Retry, so false
     * here means Retry, not a refusal.
     */
    public Dialog noInternetDolphinAlertDialog(Activity activity, final Callback callback) {
        // creates a no internet dialog with settings and retry buttons
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.no_internet_connection_title)));
        builder.setMessage(NetworkManager.getInstance(activity).translateString(activity.getString(R.string.network_comunication_error)));
        builder.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                // The negative and default branches both report false, so a caller cannot tell
                // Retry apart from any other close; with cancelable false, Retry is the only other
                // button that reaches here.
                switch (button) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onComplete(true, null);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        callback.onComplete(false, null);
                        break;
                    default: // all other options including cancel.
                        callback.onComplete(false, null);
                        break;
                }
            }
        };
        builder.setPositiveButton(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.action_settings)), listener);
        builder.setNegativeButton(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.retry)), listener);
        return builder.create();
    }

    /**
     * Same buttons and results as noInternetDolphinAlertDialog; only the message resource differs.
     */
    public Dialog noInternetDolphinAlertDialogFirst(Activity activity, final Callback callback) {
        // creates a first-launch no internet dialog with settings and retry buttons
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.no_internet_connection_title)));
        builder.setMessage(NetworkManager.getInstance(activity).translateString(activity.getString(R.string.no_connection_firt_time)));

        builder.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                switch (button) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onComplete(true, null);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        callback.onComplete(false, null);
                        break;
                    default: // all other options including cancel.
                        callback.onComplete(false, null);
                        break;
                }
            }
        };
        builder.setPositiveButton(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.action_settings)), listener);
        builder.setNegativeButton(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.retry)), listener);
        return builder.create();
    }

    /**
     * Same as noInternetDolphinAlertDialog without the Retry button, so the listener is reached
     * only through Settings and reports true.
     */
    public Dialog noInternetOnlySettingsDolphinAlertDialog(Activity activity, final Callback callback) {
        // creates a no internet dialog with only a settings button
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.no_internet_connection_title)));
        builder.setMessage(NetworkManager.getInstance(activity).translateString(activity.getString(R.string.network_comunication_error)));
        builder.setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                switch (button) {
                    case AlertDialog.BUTTON_POSITIVE:
                        callback.onComplete(true, null);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        callback.onComplete(false, null);
                        break;
                    default: // all other options including cancel.
                        callback.onComplete(false, null);
                        break;
                }
            }
        };
        builder.setPositiveButton(NetworkManager.getInstance(activity).translateString(activity.getResources().getString(R.string.action_settings)), listener);
        return builder.create();
    }

    /**
     * Servo calibration error dialog; it is cancelable, and its OK button has no listener, so
     * pressing it only closes the dialog.
     */
    public Dialog notSupportServoCalibration(Activity activity) {
        networkManager = NetworkManager.getInstance(activity);
        // creates a servo calibration error dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Title and message are set from resource ids directly and skip translateString, whereas
        // the OK label is translated.
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.servo_calibration_error);
        builder.setCancelable(true);
        builder.setPositiveButton(networkManager.translateString(activity.getResources().getString(R.string.ok)), null);
        return builder.create();
    }


    /**
     * Shows the updated-terms dialog, whose buttons open the terms and privacy texts, and on
     * Accept records acceptance on the Parse backend: against the logged-in user's row when
     * checkWithUser is true, otherwise against a Devices row matched by the stored uniqueId.
     * Nothing is returned; the result ends up in shared preferences under accepted_terms.
     */
    public void showTermsDialog(final Activity activity, final boolean checkWithUser) {
        // Has to run before any showErrorForTermsResponse call from this dialog, since that helper
        // reads this field; a later dialog built for another context replaces it.
        networkManager = NetworkManager.getInstance(activity);
        //create and show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(networkManager.translateString(activity.getString(R.string.updated_terms)));
        builder.setMessage(networkManager.translateString(activity.getString(R.string.updated_terms_info)));
        // Not cancelable, so the user cannot back out of it; Accept is its only button.
        builder.setCancelable(false);

        // Inflated without a parent because AlertDialog attaches it as the custom view below; the
        // progress bar inside is shared by the Accept handler and both link buttons.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.terms_dialog, null);
        final ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);
        Button termsButton = dialogView.findViewById(R.id.terms_and_condition_btn);
        Button privacyButton = dialogView.findViewById(R.id.privacy_policy_btn);
        // These type strings must equal the Type column of the Terms table, because
        // onClickTermsItem filters on exact equality.
        termsButton.setOnClickListener(onClickTermsItem(activity, progressBar, "Terms"));
        privacyButton.setOnClickListener(onClickTermsItem(activity, progressBar, "Privacy Policy"));
        builder.setView(dialogView);
        builder.setPositiveButton(networkManager.translateString(activity.getString(R.string.accept)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int i) {
                // Shown while the Parse requests run; each completion path below hides it again.
                progressBar.setVisibility(View.VISIBLE);
                if (checkWithUser) {
                    // Retrieve the current user
                    ParseUser currUser = ParseUser.getCurrentUser();

                    // Build a query over the users
                    ParseQuery<ParseUser> query = ParseUser.getQuery();

                    // Retrieve current user from Parse.com
                    query.whereEqualTo("username", currUser.getUsername());
                    query.findInBackground(new FindCallback<ParseUser>() {
                        public void done(final List<ParseUser> objects, ParseException error) {
                            // error is tested first, so objects is not read when the query failed;
                            // only the first match is updated if several rows share the username.
                            if (error == null && objects.size() > 0) {
                                // Record that the user accepted the terms
                                ParseUser foundUser = objects.get(0);
                                foundUser.put("AcceptTerms", true);

                                // The date is formatted and then parsed back with the same
                                // pattern, so the stored AcceptDate is the current time reduced to
                                // that pattern's fields, with milliseconds dropped; a parse
                                // failure only skips AcceptDate, and the save still goes ahead.
                                SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm.ssZ", Locale.getDefault() );
                                String iso8601Timestamp = dateFormat.format( new Date() );
                                try {
                                    Date date = dateFormat.parse( iso8601Timestamp );
                                    foundUser.put("AcceptDate", date);
                                }
                                catch (java.text.ParseException e1) {
                                    e1.printStackTrace();
                                }

                                // Save the user to Parse.com
                                foundUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e2) {
                                        // Hidden before the result is checked, so the spinner
                                        // stops whether or not the save worked.
                                        progressBar.setVisibility(View.GONE);
                                        if (e2 == null) {
                                            // The local flag is written only after the server save
                                            // succeeds, so on this path it matches the backend.
                                            DolphinApp.getSharedPreferences().edit().putBoolean("accepted_terms", true).apply();
                                            dialog.dismiss();


                                        } else {
                                            Toast.makeText(activity, networkManager.translateString(activity.getString(R.string.error_from_parse)), Toast.LENGTH_SHORT).show();
                                            e2.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // Reached both when the query failed and when no user row matched
                                // the username.
                                showErrorForTermsResponse(activity);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                else {
                    // Read from shared preferences, null when no id has been stored; the same
                    // value is written back after a successful save.
                    final String uuid = DolphinApp.getSharedPreferences().getString("uniqueId", null);
                    // Get the device information from Parse.com
                    ParseQuery query = ParseQuery.getQuery("Devices");
                    query.whereEqualTo("UDID", uuid);

                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> device, ParseException e) {
                            // A query error skips both the update and the insert; an empty result
                            // without an error leads to a new Devices row.
                            if (e == null) {
                                // The device is found, record that it accepted the terms
                                if (device.size() > 0) {
                                    // Only the first matching device is updated if several rows
                                    // share the UDID.
                                    ParseObject foundDevice = device.get(0);
                                    foundDevice.put("AcceptTerms", true);
                                    SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm.ssZ", Locale.getDefault() );
                                    String iso8601Timestamp = dateFormat.format( new Date() );
                                    try {
                                        Date date = dateFormat.parse( iso8601Timestamp );
                                        foundDevice.put("AcceptDate", date);
                                    }
                                    catch (java.text.ParseException e1) {
                                        e1.printStackTrace();
                                    }
                                    // Save the device
                                    foundDevice.saveInBackground(new SaveCallback() {

                                        @Override
                                        public void done(ParseException e) {
                                            progressBar.setVisibility(View.GONE);
                                            if (e == null) {
                                                // Stores the queried id together with the
                                                // accepted_terms flag; each apply() commits its own
                                                // edit to memory at once and writes it to disk
                                                // asynchronously.
                                                DolphinApp.getSharedPreferences().edit().putString("uniqueId", uuid).apply();
                                                DolphinApp.getSharedPreferences().edit().putBoolean("accepted_terms", true).apply();


                                            } else {

                                                showErrorForTermsResponse(activity);
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                } else {
                                    // No row exists for this id yet, so one is created carrying
                                    // the UDID, the acceptance flag and the date, all in a single
                                    // save.
                                    ParseObject foundDevice = new ParseObject("Devices");
                                    foundDevice.put("UDID", uuid);
                                    foundDevice.put("AcceptTerms", true);
                                    SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm.ssZ", Locale.getDefault() );
                                    String iso8601Timestamp = dateFormat.format( new Date() );
                                    try {
                                        Date date = dateFormat.parse( iso8601Timestamp );
                                        foundDevice.put("AcceptDate", date);
                                    }
                                    catch (java.text.ParseException e1) {
                                        e1.printStackTrace();
                                    }
                                    // Save the new device
                                    foundDevice.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            progressBar.setVisibility(View.GONE);
                                            if (e == null) {


                                                //Put on local storage the uniqueId and the status of the accept terms
                                                DolphinApp.getSharedPreferences().edit().putString("uniqueId", uuid).apply();
                                                DolphinApp.getSharedPreferences().edit().putBoolean("accepted_terms", true).apply();


                                            } else {
                                                showErrorForTermsResponse(activity);
                                            }

                                        }
                                    });
                                }
                            } else {
                                // On a query failure neither the update nor the insert is
                                // attempted.
                                showErrorForTermsResponse(activity);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
            });
        builder.show();
    }

    /**
     * Shows the generic Parse error toast; it relies on networkManager having been set by
     * showTermsDialog, inside whose callbacks every call to it runs.
     */
    private void showErrorForTermsResponse(Activity activity) {
        Toast.makeText(activity, networkManager.translateString(activity.getString(R.string.error_from_parse)), Toast.LENGTH_SHORT).show();
    }
    //Load the terms of the given type from the server and show them
    private View.OnClickListener onClickTermsItem(final Activity activity, final ProgressBar progressBar, final String type) {
        // Each click starts a fresh query; nothing is cached between clicks.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ParseQuery query = ParseQuery.getQuery("Terms");
                // Language is the first two characters of the default locale's string form, so
                // fr_FR gives fr and en_US gives en, matched exactly against the Language column.
                String language = Locale.getDefault().toString().substring(0, 2);
                // All three filters must match, and Brand is a fixed value, so rows for any other
                // brand are not returned.
                query.whereEqualTo("Type", type).whereEqualTo("Brand", "pentair").whereEqualTo("Language", language);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> results, ParseException e) {
                        // A null result from a failed query is handled like an empty one and leads
                        // to the English retry; the exception itself is not inspected.
                        if (results != null && results.size() > 0) {
                            // Only the first matching row is used; its Content column holds the
                            // HTML handed to the web view.
                            progressBar.setVisibility(View.GONE);
                            ParseObject terms = results.get(0);
                            String html = terms.getString("Content");
                            startWebviewActivity(activity, html);
                        }
                        else {
                            //If results are empty from the preferred language search for english
                            ParseQuery query = ParseQuery.getQuery("Terms");
                            // Fallback query with Language fixed to en and the same Type and Brand
                            // filters.
                            query.whereEqualTo("Type", type).whereEqualTo("Brand", "pentair").whereEqualTo("Language", "en");
                            query.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> results, ParseException e) {
                                    // Hidden before branching, so both the success path and the
                                    // error dialog leave no spinner running.
                                    progressBar.setVisibility(View.GONE);
                                    if (results != null && results.size() > 0) {
                                        ParseObject terms = results.get(0);
                                        String html = terms.getString("Content");
                                        startWebviewActivity(activity, html);
                                    }
                                    else {
                                        // Goes through the shared instance and is shown at once;
                                        // building it also points networkManager at this
                                        // activity's manager.
                                        DialogFactory.getInstance().createErrorMessageDialog(activity, activity.getString(R.string.error_loading_webpage)).show();

                                    }
                                }
                            });
                        }

                    }
                });
            }
        };
    }


    /**
     * The html parameter carries HTML markup; both callers pass the "Content" column of a Terms
     * row.
     */
    public void startWebviewActivity(Activity activity, String html) {
        // show the given HTML content in the internal web view.
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The HTML markup itself travels under the url key, paired with the boolean html extra set
        // to true.
        intent.putExtra("url", html);
        intent.putExtra("html", true);
        // Opens the web view as a new screen on top of the calling activity, which stays on the
        // back stack.
        activity.startActivity(intent);
    }


}
