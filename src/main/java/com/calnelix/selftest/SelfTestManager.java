package com.calnelix.selftest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.ErrorLogItem;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.listeners.OnGetErrorsFromParseOrRobot;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.data.BTCommand;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.cymeria.mydolphin.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.calnelix.R;
import com.calnelix.activities.FormActivity;
import com.calnelix.activities.SelfTestActvity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that drives the self test. It loads the error log from Parse or from the robot, picks
 * an error that passes the repeat conditions, walks the form scripts stored in Parse and runs the
 * matching card test over BLE. State lives across runs until clear() or finishTest() drops it.
 */
public class SelfTestManager {

    // region properties

    public int mErrorCode;

    /**
     * Sorted newest first (by hour, then minute) before any condition or comparison reads it.
     */
    public ArrayList<ErrorLogItem> errors;

    SharedPreferences prefs;

    /**
     * The last(loaded at the start) error id
     */
    private int mCurrentErrorId = 0;

    /**
     * Previous error id. During each cycle the variable is saving the error id to it, in order to compare in future with the last which that was loaded at the beginning of each cycle.
     * If both errors ids are equal it shows that errors didn't change during cycle and the test should be launched again. If the error changed the test for 'mCurrentErrorId'
     * should be launched.
     */
    public int mPreviousErrorId = 0;

    /**
     * The last(loaded at the start) error id formId
     */
    public String mCurrentFormId = null;

    private String toId;

    CountDownTimer readParamsTimer;

    private boolean skipped = false;

    /**
     * Counter of cycles in SelfTestManager. The counter adding for the same error id.
     */
    private int errorCounter = -1;

    /**
     * Instance of listener that catch state of error from robot or parse
     */
    OnGetErrorsFromParseOrRobot getErrListener = null;

    /**
     * Timer waiting for the autoCleanOff acknowledgement
     */
    Timer autoCleanOffTimer = new Timer();
    /**
     * Kept as one instance so that every removeBleListener call removes the same object that run()
     * added.
     */
    BleCallbackInstnce mBLECallback;

    /**
     * Timer waiting for the self test acknowledgement.
     */
    Timer testTimer = new Timer();
    /**
     * Snapshot taken on counts 1 to 3 of errorCounter and restored into the current fields once
     * the count reaches 4.
     */
    public int mPreviousErrorIdForCounter = 0;

    /**
     * The variable for saving information about errors set before launching {@link SelfTestManager#getScript(int) getScript} procedure and then restore errors set it before the second test running.
     */
    public ArrayList<ErrorLogItem> mPreviousErrorsSetForCounter = new ArrayList<>();
    public String mPreviousFormIdForCounter = null;
    private TextView waitTextView;
    private String mPreviousToIdForCounter;
    /**
     * Overwritten by setContext(); when false, errors are read from the robot parameters instead
     * of Parse.
     */
    public boolean isUsingParse = true;

    /**
     * Timeout for waiting acknowledgement (used before starting the test procedure)
     */
    private int TIMEOUT_WAIT_TO_SELFTEST_ANSWER = 10000;

    /**
     * Times to continue trying run test before exiting
     */
    private int TIMES_TO_RUN_TEST = 5;

    // endregion

    // region private fields

    /**
     * The list of errors received by SelfTestManager before starting {@link SelfTestManager#handleErrors() handleErrors}. This variable posses the previous set if errors, and then
     * compared to {@link SelfTestManager#mCurrentErrorsSet current error set} in order to define what set was changed since last {@link SelfTestManager#run() run} and handle errors
     * with and without loading test script.
     */
    public ArrayList<ErrorLogItem> mLastErrorsSet;

    public ArrayList<ErrorLogItem> mCurrentErrorsSet;
    boolean isDataLoaded = false;
    CountDownTimer askingFor128;

    /**
     * A TimerTask can be scheduled only once, so later attempts to schedule this field throw and
     * are swallowed where it is scheduled.
     */
    TimerTask mAutocleanDialogTimeoutDismisserTask = new TimerTask() {
        @Override
        public void run() {
            log("Timeout to get autoCleanOff ack");
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.auto_clean_failed), Toast.LENGTH_SHORT).show();
                }
            });
            finishTest();
        }
    };

    // storage areas
    private HashMap<Integer, ErrorLogItem> mRepeatedErrors = new HashMap<>();
    private HashMap<Integer, SelfTestScript> mScripts = new HashMap<>();
    public Activity mContext;

    // instance
    private static SelfTestManager mInstance;

    // endregion

    // region Singleton

    /**
     * Constructor
     */
    private SelfTestManager() {
        // Created once per manager; a new manager after finishTest() or the final form gets a new
        // callback.
        mBLECallback = new BleCallbackInstnce();
    }

    public void setWaitTextView(TextView textView) {
        this.waitTextView = textView;
    }

    public static SelfTestManager getInstance() {
        // Lazy and unsynchronized. clear() on form "100" and finishTest() set this to null, so the
        // next call builds a fresh manager with default fields.
        if (mInstance == null)
            mInstance = new SelfTestManager();
        return mInstance;
    }

    public void setContext(Activity context) {
        mContext = context;
        prefs = mContext.getSharedPreferences("com.calnelix.activities", Context.MODE_PRIVATE);
        String loggedUser = prefs.getString("logged_user", "");
        // Parse is the error source only for this one stored login; any other value, including no
        // stored user, reads from the robot.
        if (loggedUser.equals("qa.account@login.example")) {
            isUsingParse = true;
        } else {
            isUsingParse = false;
        }
    }

    // endregion

    // region Main logic

    /**
     * Method for loading errors from parse or from the robot and handling them.
     */
    public void run() {
        // Reset on every run, so each new pass starts with the full retry budget in
        // sendSelfTest().
        TIMES_TO_RUN_TEST = 5;
        BLEManager.getInstance().addBleListener(mBLECallback);
        isDataLoaded = false;
        if (!isUsingParse) {
            final ParametersData parametersData = ParametersData.getInstance();
            parametersData.setOnParametersReceivedListener(new ParametersData.OnParametersReceivedListener() {
                @Override
                public void onParametersReceived() {
                    askingFor128.cancel();
                    // The listener is detached after the first answer, so later replies to the
                    // repeated reads do not run prepareErrorList() again.
                    parametersData.setOnParametersReceivedListener(null);
                    errors = new ArrayList<>(parametersData.getErrors());
                    prepareErrorList();
                }
            });
            log("Getting errors from 128");
            updateWaitMsg("Getting errors from 128");
            // Re-requests the parameters about every 10 s for up to 50 s. onFinish() does nothing,
            // so if no answer arrives, no further step follows.
            askingFor128 = new CountDownTimer(50000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    BLEManager.getInstance().readInternalParams();
                }

                @Override
                public void onFinish() {

                }
            }.start();
        } else {
            getErrorsListFromParse(null);
        }
    }

    private void handleErrors() {
        // Form "100" is the final form; reaching it ends the session instead of starting another
        // pass.
        if (mCurrentFormId != null && mCurrentFormId.equals("100")) {
            BLEManager.getInstance().removeBleListener(mBLECallback);
            clear();
            Toast.makeText(mContext, "Test completed", Toast.LENGTH_SHORT).show();
            log("Test completed");
            mContext.finish();
            mPreviousErrorId = 0;
            mCurrentFormId = null;
            return;
        }
        if (mCurrentErrorsSet == null)
            mCurrentErrorId = countErrorMessages();
        else {
            // A changed set means the log differs from the one seen when the last form was opened.
            // The newest error then becomes the current one, and its code is used as the form id.
            boolean changedSet = compareErrorsSet(errors, mLastErrorsSet);
            if (changedSet) {
                clear();
                mCurrentErrorId = errors.get(0).getErrorCode();
                mCurrentFormId = errors.get(0).getErrorCode() + "";
            } else
                mCurrentErrorId = countErrorMessages();
        }
        // Copy the fresh list rather than alias `errors`, which later fetches clear and refill.
        if (mCurrentErrorsSet != null)
            mCurrentErrorsSet.clear();
        else
            mCurrentErrorsSet = new ArrayList<>();
        mCurrentErrorsSet.addAll(errors);
        // The last set is only refreshed when one already exists. It stays null until openFormId()
        // creates it, which marks the first pass since clear().
        if (mLastErrorsSet != null) {
            mLastErrorsSet.clear();
            mLastErrorsSet.addAll(errors);
        }
        // -1 comes from countErrorMessages() when fewer than 3 errors exist or none passes all
        // conditions.
        if (mCurrentErrorId == -1) {
            clear();
            ((SelfTestActvity) mContext).onNoErrorsinSelfTest();
            return;
        } else if (mLastErrorsSet == null && mPreviousErrorId != mCurrentErrorId) {
            // errorCounter starts at -1, so the first pass brings it to 0 and takes no snapshot.
            // Counts 1 to 3 store the newest error as the snapshot, and 4 or more restore that
            // snapshot instead of the newest error.
            errorCounter++;
            if(errorCounter !=0){
                if (errorCounter < 4) {
                    mCurrentErrorId = errors.get(0).getErrorCode();
                    mPreviousErrorIdForCounter = mCurrentErrorId;
                    mPreviousErrorsSetForCounter = new ArrayList<>(mCurrentErrorsSet);
                    mPreviousFormIdForCounter = mCurrentFormId;
                    mPreviousToIdForCounter = toId;
                } else {
                    mCurrentErrorId = mPreviousErrorIdForCounter;
                    mCurrentErrorsSet.clear();
                    mCurrentErrorsSet.addAll(mPreviousErrorsSetForCounter);
                    mCurrentFormId = mPreviousFormIdForCounter;
                    toId = mPreviousToIdForCounter;
                }
            }
            getScript(mCurrentErrorId);
        } else {
            boolean changedSet = compareErrorsSet(mCurrentErrorsSet, mLastErrorsSet);
            // The skip flag is consumed here, so a user skip forces exactly one pass to treat the
            // set as changed.
            boolean skipped = this.skipped;
            this.skipped = false;
            if (skipped) {
                changedSet = true;
            }
            if (changedSet || skipped) {
                // A different newest error after a change restarts the whole load through run(). A
                // skip or the same error instead follows the script branch for the current form.
                if (mCurrentErrorId != errors.get(0).getErrorCode() && !skipped) {
                    errorCounter++;
                    run();
                } else {
                    // Passes changedSet as the SelfTest_RES value to match, so the next form
                    // depends on whether the log changed after the test.
                    String toId = getToId(changedSet, mCurrentErrorId, mCurrentFormId);
                    if (toId != null)
                        openFormId(toId);
                    else {
                        clear();
                    }
                }
            } else {
                mContext.finish();
                openFormId("100");
            }
        }
        boolean isDeviceConnected = Utils.checkIfDeviceConnected();
        if (!isUsingParse) {
            if (isDeviceConnected) {
                Toast.makeText(mContext, "Getting 128", Toast.LENGTH_LONG).show();
                // The version check selects the required power state before the test. A turn-off
                // ack leads to sendSelfTest(), and a turn-on ack leads to the auto-clean sequence
                // in the callback.
                if (Utils.checkVerCondition(DolphinDataManager.getInstance().getmPSver())) {
                    if (DolphinDataManager.getInstance().getPS_state() != ConfigParamsRead.PS_state.off) {
                        BLEManager.getInstance().turnOffRobot();
                    }
                } else {
                    if (DolphinDataManager.getInstance().getPS_state() != ConfigParamsRead.PS_state.on) {
                        BLEManager.getInstance().turnOnRobot();
                    }
                }
            } else {
                Toast.makeText(mContext, "Device not connected", Toast.LENGTH_SHORT).show();
                if (readParamsTimer != null)
                    readParamsTimer.cancel();
                mContext.finish();
            }
        }
        if (getErrListener != null)
            getErrListener.onGetErrors();
    }


    /**
     * The method for running test base on the $opCode, that was loaded from parse Database
     *
     * @param errorId the Id of error that cause test
     */
    public void runRelevantCardTest(int errorId) {
        // Stays 0 if the Parse query throws, which falls through to the default branch below.
        int opCode = 0;
        ParseQuery parseQuery = ParseQuery.getQuery("Errors");
        parseQuery.whereEqualTo("ErrID", errorId + "");
        try {
            // Blocking query on the caller's thread. It is also reached from the retry Timer
            // thread, which is why the empty and unknown cases post to the UI thread.
            List<ParseObject> parseScripts = parseQuery.find();
            if (parseScripts.size() == 0) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurrentFormId != null && !mCurrentFormId.equals("100"))
                            Toast.makeText(mContext, "No opCode for error id: " + errorId, Toast.LENGTH_SHORT).show();
                        testTimer.cancel();
                        clear();
                        finishTest();
                    }
                });
                return;
            }

            String opCodeStr = parseScripts.get(0).getString("ST_OpCode");
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric ST_OpCode;
            // that exception is not caught here.
            opCode = Integer.valueOf(opCodeStr);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        BLEManager bleManager = BLEManager.getInstance();
        // Shows the attempts left after this one. With the budget at 5, the first send reports 4.
        log("Run card test " + opCode + ". Waiting for ack. \nTimes left: " + (TIMES_TO_RUN_TEST - 1));
        updateWaitMsg("Run card test " + opCode + ". Waiting for ack. \nTimes left: " + (TIMES_TO_RUN_TEST - 1));
        switch (opCode) {
            case 1:
                bleManager.runCardTest(BTCommand.ARGS.CardTest_VDD);
                break;
            case 2:
                bleManager.runCardTest(BTCommand.ARGS.CardTest_Tilt);
                break;
            case 3:
                bleManager.runCardTest(BTCommand.ARGS.CardTest_Impeller);
                break;
            case 4:
                bleManager.runCardTest(BTCommand.ARGS.CardTest_Drive);
                break;
            case 5:
                bleManager.runCardTest(BTCommand.ARGS.CardTest_Gyro);
                break;
            case 6:
                bleManager.runCardTest(BTCommand.ARGS.CardTest_Servo);
                break;
            case 7:
                bleManager.runCardTest(BTCommand.ARGS.CardTest_Servo_Calib);
                break;
            default:
                final int unknownOpCode = opCode;
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "No test for opCode: " + unknownOpCode, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Sorts the errors by time (newest first) and looks for an error that satisfies all conditions
     *
     * @return the id of the first error that satisfies all conditions, or -1 if there is none
     */
    private int countErrorMessages() {
        if (isUsingParse) {
            if (errors == null)
                errors = new ArrayList<>();
        } else {
            if (errors != null)
                errors.clear();
            errors = new ArrayList<>();
            errors.addAll(ParametersData.getInstance().getErrors());
            Log.d("", "");
        }

        // Newest first: a later hour sorts ahead, and within the same hour a later minute does.
        // Equal times return 0, and Collections.sort is stable, so equal entries keep their
        // fetched order. parseInt throws on non-numeric hour or minute strings.
        Collections.sort(errors, new Comparator<ErrorLogItem>() {
            @Override
            public int compare(ErrorLogItem lhs, ErrorLogItem rhs) {
                int rhsHour = Integer.parseInt(rhs.getHour());
                int lhsHour = Integer.parseInt(lhs.getHour());
                int rhsMinute = Integer.parseInt(rhs.getMinutes());
                int lhsMinute = Integer.parseInt(lhs.getMinutes());
                if (rhsHour > lhsHour) {
                    return 1;
                } else if (rhsHour < lhsHour) {
                    return -1;
                } else {
                    if (rhsHour == lhsHour) {
                        if (rhsMinute > lhsMinute) {
                            return 1;
                        } else if (rhsMinute < lhsMinute) {
                            return -1;
                        }
                    }
                }
                return 0;
            }
        });

        // Every condition needs three entries in a row, so a shorter log cannot qualify.
        if (errors.size() < 3)
            return -1;

        for (int i = 0; i < errors.size(); i++) {
            // The conditions are short-circuited in the order 1, 4, 2, 3, so later ones are
            // skipped once one fails. The first code in newest-first order that passes all of them
            // wins.
            if (checkCondition1(errors, errors.get(i).getErrorCode()) &&
                    checkCondition4(errors, errors.get(i).getErrorCode()) &&
                    checkCondition2(errors, errors.get(i).getErrorCode()) &&
                    checkCondition3(errors, errors.get(i).getErrorCode())) {
                return errors.get(i).getErrorCode();
            }
        }
        return -1;
    }


    /**
     * 3. if the error repeated at least 3 times in a row within less than 20 hours
     *
     * @param errorIds the array with errors ID
     * @param errorCode id of error to check
     */
    private boolean checkCondition3(List<ErrorLogItem> errorIds, int errorCode) {
        int counter = 0;
        for (int i = 0; i < errorIds.size(); i++) {
            ErrorLogItem currentItem = errorIds.get(i);
            if (currentItem.getErrorCode() == errorCode) {
                counter++;
            } else {
                // counter > 2 means at least three matching entries end at i - 1, so i - 3 is a
                // valid index. Newest first, so i - 3 holds the later hour.
                if (i > 0 && counter > 2) {
                    ErrorLogItem previousItem = errorIds.get(i - 1);
                    ErrorLogItem threeStepsBack = errorIds.get(i - 3);
                    int diff = Integer.parseInt(threeStepsBack.getHour()) - Integer.parseInt(previousItem.getHour());
                    if (diff < 20) {
                        return true;
                    }
                }
                // When a run breaks, or spans 20 hours or more, the code being followed switches
                // to the entry that broke it, so later runs of that code are counted too.
                errorCode = currentItem.getErrorCode();
                counter = 0;
            }
        }
        // A run that reaches the oldest entry is held to the same 20 hours.
        if (counter > 2) {
            return Integer.parseInt(errorIds.get(errorIds.size() - 3).getHour()) - Integer.parseInt(errorIds.get(errorIds.size() - 1).getHour()) < 20;
        } else {
            return false;
        }
    }

    /**
     * 2. if the error repeated at least 3 times in a row within the last 10 PCB hours
     *
     * @param errorIds the array with errors ID
     * @param errorCode id of error to check
     */
    private boolean checkCondition2(List<ErrorLogItem> errorIds, int errorCode) {
        int counter = 0;
        ErrorLogItem previousItem = null;
        for (int i = 0; i < errorIds.size(); i++) {
            ErrorLogItem currentItem = errorIds.get(i);
            if (currentItem.getErrorCode() == errorCode) {
                counter++;
                previousItem = currentItem;
            } else {
                // previousItem is non-null here because counter > 2 implies at least one match was
                // recorded.
                if (i > 0 && counter > 2) {
                    int pcbHours = DolphinDataManager.getInstance().getPCBHours();
                    // A run is ignored when its last matching entry is at or before pcbHours - 10.
                    // Example: pcbHours 50 ignores runs ending at hour 40 or earlier. At 10 PCB
                    // hours or fewer, every run qualifies.
                    if (pcbHours > 10 && Integer.parseInt(previousItem.getHour()) <= (pcbHours - 10)) {
                        continue;
                    } else {
                        return true;
                    }
                } else {
                    errorCode = errorIds.get(i).getErrorCode();
                    counter = 0;
                }
            }
        }
        if (counter > 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 4. if there is no error 34 in the list, or the error repeated at least 3 times in a row before the time of error 34
     *
     * @param errorIds array with errors ID
     * @param errorCode id of error to check
     */
    private boolean checkCondition4(List<ErrorLogItem> errorIds, int errorCode) {
        boolean error34Found = false;
        int error34Index = -1;
        // Because the list is sorted newest first, this finds the newest error 34.
        for (int i = 0; i < errorIds.size(); i++) {
            ErrorLogItem currentItem = errorIds.get(i);
            if (currentItem.getErrorCode() == 34) {
                error34Found = true;
                error34Index = i;
                break;
            }
        }
        // With no error 34 in the log, this condition always passes.
        if (!error34Found) {
            return true;
        } else {
            int fixHour = Integer.parseInt(errorIds.get(error34Index).getHour());
            int fixMinute = Integer.parseInt(errorIds.get(error34Index).getMinutes());

            int counter = 0;
            ErrorLogItem previousItem = null;
            for (int i = 0; i < errorIds.size(); i++) {
                ErrorLogItem currentItem = errorIds.get(i);
                if (currentItem.getErrorCode() == errorCode) {
                    counter++;
                    previousItem = currentItem;
                } else {
                    if (i > 0 && counter > 2) {
                        // An earlier hour than error 34 is enough. For the same hour, the minute
                        // of the run's last entry must be earlier.
                        if (Integer.parseInt(previousItem.getHour()) < fixHour) {
                            return true;
                        } else {
                            if (Integer.parseInt(previousItem.getHour()) == fixHour) {
                                if (Integer.parseInt(previousItem.getMinutes()) < fixMinute) {
                                    return true;
                                }
                            }
                        }
                    } else {
                        errorCode = errorIds.get(i).getErrorCode();
                        counter = 0;
                    }
                }
            }
            if (counter > 2) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 1. if the same error repeated 3 times in a row
     *
     * @param errorIds the array with errors ID
     * @param errorCode id of error to check
     */
    private boolean checkCondition1(List<ErrorLogItem> errorIds, int errorCode) {
        int counter = 0;
        for (int i = 0; i < errorIds.size(); i++) {
            ErrorLogItem currentItem = errorIds.get(i);
            if (currentItem.getErrorCode() == errorCode) {
                counter++;
                // Returns as soon as three consecutive entries carry the code; any other code
                // resets the count.
                if (counter == 3)
                    return true;
            } else {
                counter = 0;
            }
        }
        return false;
    }


    /**
     * Method for loading scripts from parse server
     *
     * @param scriptId the Id of the error to load the script for
     */
    private void getScript(int scriptId) { // scriptId - error id

        // 0 is the value clear() leaves in mCurrentErrorId, so no script lookup is made for it.
        if (scriptId == 0) return;

        ParseQuery parseQuery = ParseQuery.getQuery("script");
        parseQuery.whereEqualTo("ErrID", String.valueOf(scriptId)); //errID==scriptID
        // ScriptID is compared as stored by Parse, and only the first script of the sorted result
        // is used.
        parseQuery.orderByAscending("ScriptID");
        try {
            List<ParseObject> parseScripts = parseQuery.find();
            if (parseScripts.size() == 0) {
                Toast.makeText(mContext, "No script for error id: " + scriptId, Toast.LENGTH_SHORT).show();
                clear();
                mContext.finish();
                return;
            }
            ParseObject parseObject = parseScripts.get(0);

            String scriptID = parseObject.getString("ScriptID");
            String fromID = parseObject.getString("FromID");
            String toID = parseObject.getString("ToID");
            boolean selfTestResults = parseObject.getBoolean("SelfTest_RES");

            SelfTestScript.Builder builder = new SelfTestScript.Builder();
            builder.setErrorId(String.valueOf(scriptId));
            builder.setFormId(fromID);
            builder.setScriptId(scriptID);
            builder.setSelfTestResults(selfTestResults);
            builder.setToId(toID);
            SelfTestScript script = builder.build();
            // Cached by error id, so a second load for the same error replaces the earlier script.
            mScripts.put(scriptId, script);
            openFormId(fromID);// next form id after creating the script
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Method for starting form activity with necessary form Id
     *
     * @param fromID the id of the form to open
     */
    private void openFormId(String fromID) {
        log("Open form " + fromID);
        // Set before the query so the intent and later script lookups use this form even if
        // loading fails.
        mCurrentFormId = fromID;
        ParseQuery parseQuery = ParseQuery.getQuery("forms");
        parseQuery.whereEqualTo("FormID", fromID);
        try {

            ParseObject parseObject = (ParseObject) parseQuery.find().get(0);
            String formText = parseObject.getString("FormText");

            String linkWord = parseObject.getString("link_word");
            String linkURL = parseObject.getString("link_URL");
            String linkText = parseObject.getString("ButtonText");
            Intent intent = new Intent(mContext, FormActivity.class);
            intent.putExtra("text", formText);
            intent.putExtra("button", linkText);
            intent.putExtra("error", mCurrentErrorId);
            intent.putExtra("formId", mCurrentFormId);
            intent.putExtra("replace", linkWord);
            intent.putExtra("link", linkURL);
            // Needed because the form may be started while the current activity is finishing.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Form "100" finishes the current screen before the final form is shown.
            if (fromID.equals("100"))
                mContext.finish();
            mContext.startActivity(intent);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Snapshots the errors shown with this form and records its error id. The next
        // handleErrors() pass compares against both to tell whether the test changed the log.
        if (mLastErrorsSet == null)
            mLastErrorsSet = new ArrayList<>();
        else
            mLastErrorsSet.clear();
        mLastErrorsSet.addAll(errors);
        mPreviousErrorId = mCurrentErrorId;
        Log.d("", "");
    }


    // endregion

    // region private methods

    private void log(String msg) {
        Log.d("DIMKA", msg);
    }

    private void updateWaitMsg(final String msg) {
        if (mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitTextView.setText(msg);
                }
            });
        }
    }

    /**
     * Method for getting next Script link
     *
     * @param errorStatus false - error status is the same after test
     * @param errorId     the id of error
     * @param formId      the id of form
     * @return next form id, or null if it could not be loaded
     */
    private String getToId(boolean errorStatus, int errorId, String formId) {
        log("Starting connect to scripts");
        ParseQuery parseQuery = ParseQuery.getQuery("script");
        parseQuery.whereEqualTo("ErrID", errorId + "");
        parseQuery.whereEqualTo("SelfTest_RES", errorStatus);
        parseQuery.whereEqualTo("FromID", formId + "");
        try {
            log("Got data from scripts");
            // An empty result throws IndexOutOfBoundsException, which is caught below and turned
            // into null.
            ParseObject parseObject = (ParseObject) parseQuery.find().get(0);
            String toId = parseObject.getString("ToID");
            // ToID "0" ends the script, so it maps to the final form "100".
            if (toId.equals("0"))
                return "100";
            else return toId;
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException ignored) {
        }
        return null; // if anything wrong
    }

    /**
     * Method for comparing two instances of Strings objects
     *
     * @param str1 first string
     * @param str2 second string
     * @return <code>true</code> if strings differ
     */
    private boolean compareErrorsStrings(String str1, String str2) {
        return !str1.equals(str2);
    }

    // endregion

    // region PUBLIC methods

    /**
     * Method for clear all fields after finishing test or switching to auto test + scripts mode.
     * The singleton instance is reset if the final form (100) was reached.
     */
    public void clear() {
        // Checked before mCurrentFormId is reset below; otherwise the final form would never drop
        // the singleton.
        if (mCurrentFormId != null && mCurrentFormId.equals("100"))
            mInstance = null;
        // A cancelled java.util.Timer cannot schedule again, so each timer is replaced after
        // cancelling.
        testTimer.cancel();
        testTimer.purge();
        testTimer = new Timer();

        autoCleanOffTimer.cancel();
        autoCleanOffTimer.purge();
        autoCleanOffTimer = new Timer();
        isDataLoaded = false;
        // mPreviousErrorId, errorCounter and the counter snapshots are not reset here; they
        // survive across passes until a new instance is made.
        mCurrentErrorId = 0;
        mLastErrorsSet = null;
        mCurrentErrorsSet = null;
        mCurrentFormId = null;
    }

    /**
     * Flag variable for reminding that previous test was stopped by user
     */
    public void flagSkipped() {
        skipped = true;
    }

    public void stopCallbacks() {
        BLEManager.getInstance().removeBleListener(mBLECallback);
    }

    /**
     * Method for test errors in mode no scripts(ex."auto test").
     * At the start, the current PS state is checked to launch test immediately or first turning on
     * robot and than starting test (this is made automatically by callbacks).
     *
     * @param errorCode the id of error to test
     */
    public void runTest(int errorCode) {
        mErrorCode = errorCode;
        // When the power supply is not on, the test is started later by the callbacks: turn-on
        // ack, a 30 s wait, auto-clean disable, then its ack.
        if (DolphinDataManager.getInstance().getPS_state() != ConfigParamsRead.PS_state.on) {
            DolphinDataManager.getInstance().setCheck128(false);
            log("PS state = " + DolphinDataManager.getInstance().getPS_state() + " TurnOnRobot");
            BLEManager.getInstance().turnOnRobot();
        } else {
            sendSelfTest(errorCode);
        }
    }

    private void sendSelfTest(final int errorCode) {
        log("Stop autoCleanOffTumer");
        log("Starting timer " + TIMEOUT_WAIT_TO_SELFTEST_ANSWER + " for waiting to self test stop");
        updateWaitMsg("Starting timer " + TIMEOUT_WAIT_TO_SELFTEST_ANSWER + " for waiting to self test stop");
        // First retry after 10000 ms, then every 10000 ms. With a budget of 5 this gives the first
        // send plus 4 retries, and the test gives up about 50 s after starting.
        testTimer = new Timer();
        testTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                TIMES_TO_RUN_TEST--;
                if (TIMES_TO_RUN_TEST <= 0) {
                    log("Error getting test ack");
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Error getting test ack", Toast.LENGTH_LONG).show();
                        }
                    });
                    finishTest();
                    mContext.finish();
                } else {
                    log("Time out to get test answer. Trying again");
                    // Retries test the same errorCode as the first send.
                    runRelevantCardTest(errorCode);
                }
            }
        }, TIMEOUT_WAIT_TO_SELFTEST_ANSWER, TIMEOUT_WAIT_TO_SELFTEST_ANSWER);
        SelfTestManager.getInstance().runRelevantCardTest(errorCode);
    }

    /**
     * Method for getting errors list of the current robot from parse
     *
     * @param listener <code>OnGetErrorsFromParseOrRobot</code> callback for notice
     *                 {@link com.calnelix.activities.SelfTestActvity SelfTestActivity} with getting all errors list.
     */
    public void getErrorsListFromParse(OnGetErrorsFromParseOrRobot listener) {
        log("Getting errors from Parse");
        updateWaitMsg("Getting errors from Parse");
        this.getErrListener = listener;
        // The list is emptied before the query so it holds only this fetch's results.
        if (errors == null) {
            errors = new ArrayList<>();
        } else {
            errors.clear();
        }
        ParseQuery<ParseObject> parseErrors = new ParseQuery("DolphinErrorsForTesting");
        parseErrors.whereEqualTo("SerialNumber", DolphinDataManager.getInstance().getCurrentRobot().getMUSerial());
        parseErrors.findInBackground(new FindCallback() {
            @Override
            public void done(List list, ParseException e) {
                // This overload calls prepareErrorList() without adding any of the results to the
                // list.
                if (e == null) {
                    prepareErrorList();
                } else {
                    finishTest();
                }
            }

            @Override
            public void done(Object o, Throwable throwable) {
                if (throwable == null) {
                    List<ParseObject> results = (List<ParseObject>) o;
                    for (int index = 0; index < results.size(); index++) {
                        ParseObject item = results.get(index);
                        int errorCode = item.getInt("ErrorCode");
                        // Time counts minutes; it splits into hours and minutes like the robot's log.
                        // Example: Time 135 gives minutes "15" and hour "2".
                        int min = item.getInt("Time") % 60;
                        int hour = item.getInt("Time") / 60;
                        int turn = item.getInt("Turn");
                        int value = item.getInt("Value");
                        errors.add(new ErrorLogItem(errorCode, "" + min, "" + hour, "" + turn, "" + value));
                    }
                    prepareErrorList();
                    Log.d("", "");
                } else {
                    finishTest();
                }
            }
        });
    }

    private void prepareErrorList() {

        Collections.sort(errors, new Comparator<ErrorLogItem>() {
            @Override
            public int compare(ErrorLogItem lhs, ErrorLogItem rhs) {
                int rhsHour = Integer.parseInt(rhs.getHour());
                int lhsHour = Integer.parseInt(lhs.getHour());
                int rhsMinute = Integer.parseInt(rhs.getMinutes());
                int lhsMinute = Integer.parseInt(lhs.getMinutes());
                if (rhsHour > lhsHour) {
                    return 1;
                } else if (rhsHour < lhsHour) {
                    return -1;
                } else {
                    if (rhsHour == lhsHour) {
                        if (rhsMinute > lhsMinute) {
                            return 1;
                        } else if (rhsMinute < lhsMinute) {
                            return -1;
                        }
                    }
                }
                return 0;
            }
        });
        handleErrors();
        Log.d("", "");
    }

    /**
     * True when either set is null, when the sizes differ, or when any position holds a different
     * code; times are ignored.
     */
    private boolean compareErrorsSet(ArrayList<ErrorLogItem> currentSet, ArrayList<ErrorLogItem> lastSet) {
        // the simplest condition
        if (currentSet == null || lastSet == null)
            return true;
        if (currentSet.size() != lastSet.size())
            return true;
        boolean equal = true;
        for (int i = 0; i < currentSet.size(); i++) {
            if (currentSet.get(i).getErrorCode() != lastSet.get(i).getErrorCode()) {
                equal = false;
                break;
            }
        }
        return !equal;
    }

    public void finishTest() {
        TIMES_TO_RUN_TEST = 5;
        clear();
        // Reset so that the next session's first error counts as new in handleErrors().
        mPreviousErrorId = 0; // in the first time thers is no errors
        mCurrentFormId = null;
        DolphinDataManager.getInstance().setCheck128(true);
        DolphinDataManager.getInstance().setInTestMode(false);
        BLEManager.getInstance().removeBleListener(mBLECallback);
        mContext.finish();
        // Dropped so the next getInstance() starts a new session with default state.
        mInstance = null;
    }

    // endregion

    private class BleCallbackInstnce extends BleCallback {
        @Override
        public void onTurnOnCmdComplete() {
            DolphinDataManager.getInstance().setCheck128(false);
            log("Got turnOn ack.");
            log("Waiting 30s to start auto clean off");
            updateWaitMsg("Waiting 30s to start auto clean off");
            // Auto-clean is disabled 30000 ms after the turn-on ack. Its timeout then allows
            // another TIMEOUT_WAIT_TO_SELFTEST_ANSWER before finishTest().
            GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    log("Sending autoCleanOff");
                    updateWaitMsg("Sending autoCleanOff");
                    try {
                        // Throws IllegalStateException when the timer was cancelled or the task
                        // was already scheduled; that is swallowed and the disable command is
                        // still sent.
                        autoCleanOffTimer.schedule(mAutocleanDialogTimeoutDismisserTask, TIMEOUT_WAIT_TO_SELFTEST_ANSWER);
                    } catch (Exception e) {
                    }
                    BLEManager.getInstance().setAutocleanEnabled(false);
                }
            }, 30000);
        }

        @Override
        public void onTurnOffCmdComplete() {
            sendSelfTest(mErrorCode);
        }

        @Override
        public void onSetAutocleanEnableCmdComplete(boolean isEnable) {
            if (isEnable) {
                log("Got autoClean ack");
                sendSelfTest(mErrorCode);
                // Cancelling stops the pending timeout task; clear() later replaces the cancelled
                // timer.
                autoCleanOffTimer.cancel();
                log("Stop autoCleanOffTumer");
            } else {
                log("Error getting autoCleanOff. Exitting..");
                Toast.makeText(mContext, mContext.getString(R.string.auto_clean_failed), Toast.LENGTH_SHORT).show();
                DolphinDataManager.getInstance().setInTestMode(false);
                BLEManager.getInstance().removeBleListener(mBLECallback);
                mContext.finish();
            }
        }

        @Override
        public void onGetSelfTestAcknowledge() {
            // Stops the retry loop from sendSelfTest(), then reloads errors so handleErrors() can
            // see whether the test changed the log.
            testTimer.cancel();
            log("Stop testTimer");
            log("Got test ack");
            run();
        }
    }
}
