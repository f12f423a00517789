/*
 * Shows a robot's internal parameters and error log, read over Bluetooth LE, and lets the user
 * refresh them or share them as a PDF. Wave robots are read directly. For other robots, the
 * firmware version (requested first if unknown) and the power-supply state decide whether the user
 * is asked to turn the robot off or on, or whether the read starts at once. A read sequence sets a
 * target state, and a state reply starts a countdown timer whose ticks resend the turn command
 * until the robot reports that state, then allow the internal-parameter request. The flags
 * isGet128, isPermittedToRead128 and isDataLoaded, and the target and reported states, are shared
 * by the BLE callback, the timer, the dialog handler and the buttons; results arrive in
 * onParametersReceived, which fills the view and ends the retries.
 */
package com.calnelix.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.ErrorLogItem;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.OnErrorIn128Listener;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.DataByDolType;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.cymeria.mydolphin.views.DialogFactory;
import com.calnelix.R;
import com.calnelix.adapters.ErrorLogAdapter;
import com.calnelix.views.ParametersView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Listens for new values from the ParametersData singleton, for the buttons of the alert dialogs
 * it builds itself, and for 128-read errors from the data manager.
 */
public class ParametersAndErrorsActivity extends AppActivity implements ParametersData.OnParametersReceivedListener, DialogInterface.OnClickListener, OnErrorIn128Listener {
    private ListView mErrorsList;
    private ParametersView mParametersView;
    private Button mShareButton;
    private Button mRefreshButton;
    /**
     * Shared ParametersData singleton; onParametersReceived fetches it again before reading from
     * it.
     */
    private ParametersData mParametersData;
    /**
     * Error log from the last accepted read. updateUI replaces null with an empty list and sorts
     * it in place, and generatePdf relies on both.
     */
    private List<ErrorLogItem> mErrors;
    private ProgressDialog mProgressBar;
    private AlertDialog mAlertDialog;
    /**
     * Set when an accepted parameter set arrives or when the user declines a dialog; a timer tick
     * that sees it cancels the timer instead of retrying.
     */
    private boolean isDataLoaded = false;
    private boolean isRunService = false;
    private boolean offState = false;
    /**
     * Power-supply state that decides between asking to turn the robot off and reading at once;
     * stays null on the Wave path.
     */
    private ConfigParamsRead.PS_state psState;
    /**
     * Chooses what OK in the shared alert dialog does: true turns the robot off, false turns it
     * on.
     */
    private boolean isBigVersions = true;
    private boolean didTurnOn = true;
    /**
     * Set when a read sequence begins so that the next state reply starts the retry timer; cleared
     * once the timer starts, when data arrives, or on timeout.
     */
    private boolean isGet128 = false;

    private boolean isGotFWVer = false;
    /**
     * The retry timer runs countToGet128 × timeOutToGet128 = 6 × 10 000 = 60 000 ms and ticks
     * every 10 000 ms.
     */
    private int countToGet128 = 6;
    private int timeOutToGet128 = 10 * 1000;
    /**
     * Counts state replies while isGet128 is set; only the reply that brings it to 1 starts the
     * timer.
     */
    private int timerCounts = 0;
    /**
     * Last state the robot reported while reading was not yet permitted; each tick compares it
     * with statusToRun.
     */
    private ConfigParamsRead.PS_state statusFromRobot;
    /**
     * State the robot must reach before the parameters are read: off after the turn-off path, on
     * after the turn-on path.
     */
    private ConfigParamsRead.PS_state statusToRun;

    /**
     * Static, so every instance of this activity shares it. onGetPsState removes it from the BLE
     * manager after each reply, which is why each state request first adds it again.
     */
    static BleCallback mBleCallback;

    /**
     * Set by checkVer when the major version is 9, or 8 with a minor of 10 or more, or when
     * parsing fails; nothing in this class resets it.
     */
    boolean check1 = false;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_params_errors);

        // The signed-in user's email is stored under logged_user; the default empty string means
        // no user, and the share text reports that case.
        prefs = getSharedPreferences("com.calnelix.activities", Context.MODE_PRIVATE);
        email = prefs.getString("logged_user", "");

        getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
        getTopBar().setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());
        mDolphinDataManager.setCheck128(false);
        // Non-Wave robots bind to the status service now; on the Wave path binding happens in
        // onParametersReceived.
        if (!mDolphinDataManager.isWaveSelected()) {
            bindToDataUpdateService();
        }

        mShareButton = findViewById(R.id.params_errors_shareBtn);
        mRefreshButton = findViewById(R.id.params_errors_refreshBtn);

        mShareButton.setText(NetworkManager.getInstance(this).translateString(this.getString(R.string.share)));
        mRefreshButton.setText(NetworkManager.getInstance(this).translateString(this.getString(R.string.refresh)));

        mErrorsList = findViewById(R.id.errorsListView);
        mParametersView = new ParametersView(findViewById(R.id.parametesView));

        mParametersData = ParametersData.getInstance();
        // Registering here makes onParametersReceived the point where read results arrive.
        mParametersData.setOnParametersReceivedListener(this);

        mBleCallback = new BleCallbackInstnce2();
        mBLEManager.addBleListener(mBleCallback);

        // Wave robots skip the version and state checks: the callback is re-added, the counters
        // reset and the internal parameters requested directly.
        if (mDolphinDataManager.isWaveSelected()) {
            isDataLoaded = false;
            if (readParamsTimer != null) {
                readParamsTimer.cancel();
            }
            mBLEManager.addBleListener(mBleCallback);
            timerCounts = 0;
            isGet128 = true;
            mBLEManager.readInternalParams();
        } else {
            // Other robots start from the cached state and firmware version; if no version is
            // known, checkVer requests one and continues from onGetFW_Version.
            psState = mDolphinDataManager.getPS_state();
            checkVer(mDolphinDataManager.getmPSver());
        }

        // psState stays null on the Wave path, so the progress dialog is always shown there. On and
        // hold ask to turn off first (runByState), so no spinner covers that question.
        if (psState != ConfigParamsRead.PS_state.on && psState != ConfigParamsRead.PS_state.hold) {
            mProgressBar = DialogFactory.getInstance().createProgressDialog(this.getContext());
            mProgressBar.show();
        }
    }

    /**
     * Decides from the firmware version whether the state-based read runs. A parse failure sets
     * check1, as with "8", where the missing minor part throws. Worked cases: "8.12" sets check1
     * and calls runByState; "8.9" leaves it unset and, with major 8 below 11, leaves the screen as
     * it is; "11.2" leaves it unset, but major 11 still leads to runByState.
     */
    private void checkVer(String ver) {
        if (ver != null) {
            String[] verSplit = ver.split("\\.");
            try {
                if (Integer.parseInt(verSplit[0]) == 9)
                    check1 = true;
                else if (Integer.parseInt(verSplit[0]) == 8 && Integer.parseInt(verSplit[1]) >= 10)
                    check1 = true;
            } catch (Exception e) {
                check1 = true;
            }
            if (check1) {
                if (!mDolphinDataManager.isWaveSelected()) {
                    runByState();
                }
            } else {
                // No parse can fail here, because a failure above would already have set check1.
                int majorVer = Integer.parseInt(verSplit[0]);
                if (majorVer >= 11) {
                    if (!mDolphinDataManager.isWaveSelected()) {
                        runByState();
                    } else {

                        // This branch needs the robot turned on: isBigVersions false makes OK in
                        // the dialog turn it on.
                        isBigVersions = false;
                        // Any state other than off or hold counts as on, so the read starts at
                        // once with on as the target; otherwise the user is asked to turn the
                        // robot on.
                        if (DolphinDataManager.getInstance().getPS_state() != ConfigParamsRead.PS_state.off && DolphinDataManager.getInstance().getPS_state() != ConfigParamsRead.PS_state.hold) {
                            offState = false;
                            isRunService = true;
                            mBLEManager.setAutocleanEnabled(true);
                            if (readParamsTimer != null) {
                                readParamsTimer.cancel();
                            }
                            DolphinDataManager.getInstance().setCheck128(false);
                            statusToRun = ConfigParamsRead.PS_state.on;
                            isGet128 = true;
                            mBLEManager.getPsState();
                        } else {

                            mProgressBar.dismiss();
                            mAlertDialog = DialogFactory.getInstance().createErrorMessageDialog(this.getContext(), NetworkManager.getInstance(this).translateString(this.getString(R.string.in_order_must_be_turn_on)));
                            mAlertDialog.setCancelable(false);
                            mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, NetworkManager.getInstance(GlobalData.getInstance().getContext()).translateString(this.getString(R.string.no)), this);
                            mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, NetworkManager.getInstance(GlobalData.getInstance().getContext()).translateString(this.getString(R.string.ok)), this);
                            mAlertDialog.show();
                        }

                    }
                }
            }
        } else {
            // With no version, the spinner is closed and the version requested; onGetFW_Version
            // calls back into this method with the reply.
            if (mProgressBar != null) {
                mProgressBar.dismiss();
            }
            mBLEManager.getFW_Version();
        }
    }

    /**
     * Retry timer from startReadParamsTimer; the paths that begin a new read cancel it before
     * going on.
     */
    CountDownTimer readParamsTimer;

    /**
     * Drives the robot to statusToRun and then allows the read. When a tick finds the last
     * reported state equal to the target, it sets isPermittedToRead128 and asks for the state
     * again, so onGetPsState then requests the internal parameters. Otherwise it resends turn-on
     * or turn-off and asks for the state to refresh statusFromRobot. Only onGetPsState starts it.
     */
    private void startReadParamsTimer() {
        mDolphinDataManager.setOn128ErrorListener(this);
        readParamsTimer = new CountDownTimer(countToGet128 * timeOutToGet128, timeOutToGet128) {
            @Override
            public void onTick ( long millisUntilFinished ) {
                // Each tick retries until onParametersReceived sets isDataLoaded. Once it is set,
                // the next tick cancels the timer and onFinish never runs.
                if (!isDataLoaded) {
                    // Detaches this activity from the status updater service while the read runs
                    // and ignores any error; onParametersReceived or onFinish binds it again.
                    try {
                        if (getStatusUpdaterService() != null) {
                            getStatusUpdaterService().remove(ParametersAndErrorsActivity.this);
                        }
                    } catch (Exception ignored) {
                    }
                    if (statusFromRobot == statusToRun) {
                        isPermittedToRead128 = true;
                        mBLEManager.addBleListener(mBleCallback);
                        mBLEManager.getPsState();

                    } else {
                        if (statusToRun == ConfigParamsRead.PS_state.on)
                            mBLEManager.turnOnRobot();
                        else
                            mBLEManager.turnOffRobot();
                        // isGet128 is false by now, so the reply to this request only updates
                        // statusFromRobot and starts no second timer.
                        timerCounts = 0;
                        mBLEManager.addBleListener(mBleCallback);
                        mBLEManager.getPsState();
                    }
                } else {
                    readParamsTimer.cancel();
                }
            }


            @Override
            public void onFinish() {
                mProgressBar.dismiss();
                isGet128 = false;
                // Reached after 60 000 ms when no tick saw isDataLoaded. OK in this dialog runs
                // onClick, which starts the turn-off or turn-on sequence again; No closes the
                // screen.
                if (!isDataLoaded) {
                    bindToDataUpdateService();
                    mAlertDialog = DialogFactory.getInstance().createErrorMessageDialog(getContext(), NetworkManager.getInstance(ParametersAndErrorsActivity.this).translateString(getString(R.string.error_receiving_data)));
                    mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, NetworkManager.getInstance(ParametersAndErrorsActivity.this).translateString(getString(R.string.no)), ParametersAndErrorsActivity.this);
                    mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, NetworkManager.getInstance(ParametersAndErrorsActivity.this).translateString(getString(R.string.ok)), ParametersAndErrorsActivity.this);
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.show();
                }
            }
        };
        readParamsTimer.start();
    }

    /**
     * Acts on the power-supply state. On or hold asks the user to turn the robot off, and OK
     * continues in onClick. Off starts the read with off as the target. An unknown state is
     * requested again and the screen closes. A null psState first falls back to the manager's
     * cached value.
     */
    private void runByState() {
        isBigVersions = true;

        if (null == psState) {
            psState = mDolphinDataManager.getPS_state();
        }
        if (psState == null) {
            Toast.makeText(GlobalData.getInstance().getContext(), "PS state unknown. Getting again. Please refresh.", Toast.LENGTH_LONG).show();
            mBLEManager.getPsState();
            this.finish();
        } else {
            switch (psState) {
                case on:
                case hold:
                    Log.d("", "Tech: Alert To off");
                    didTurnOn = false;
                    mAlertDialog = DialogFactory.getInstance().createErrorMessageDialog(this.getContext(), NetworkManager.getInstance(this).translateString(this.getString(R.string.in_order_must_be_turn_off)));
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, NetworkManager.getInstance(this).translateString(this.getString(R.string.no)), this);
                    mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, NetworkManager.getInstance(this).translateString(this.getString(R.string.ok)), this);
                    mAlertDialog.show();
                    break;
                case off:
                    Log.d("", "Tech: Run 128");
                    DolphinDataManager.getInstance().setCheck128(false);
                    isRunService = true;
                    if (readParamsTimer != null) {
                        readParamsTimer.cancel();
                    }
                    statusToRun = ConfigParamsRead.PS_state.off;
                    isGet128 = true;
                    // On a fresh screen the reply brings timerCounts to 1 and starts the retry
                    // timer, whose next tick finds the robot already off and permits the read.
                    mBLEManager.getPsState();
                    Log.d("", "Tech: red from off");
                    offState = true;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void errorGetting128() {
        Log.d("TECHLOG", "Error getting 128");
    }

    @Override
    public void bindToDataUpdateService() {
        serviceIntent = new Intent(getActivity(), StatusUpdaterService.class);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected ( ComponentName name, IBinder service ) {
        super.onServiceConnected(name, service);
    }

    @Override
    public void onServiceUpdateStatus() {
        if (!mDolphinDataManager.isWaveSelected()) {
            getTopBar().setStatus(mDolphinDataManager.getPS_state());
        }
        super.onServiceUpdateStatus();
    }

    /**
     * Removes the one-shot callback, stops the read-retry timer and turns the flag set to false
     * in onCreate back on.
     */
    @Override
    protected void onDestroy ( ) {
        isRunService = true;
        mBLEManager.removeBleListener(mBleCallback);
        if (readParamsTimer != null)
            readParamsTimer.cancel();
        mDolphinDataManager.setCheck128(true);
        super.onDestroy();
    }

    @Override
    public void onParametersReceived ( ) {
        mParametersData = ParametersData.getInstance();
        if ((mDolphinDataManager.isWaveSelected()) || (mParametersData.getCleanMode() != null && !mParametersData.getCleanMode().equals(""))) {
            mProgressBar.dismiss();
            isDataLoaded = true;
            Log.d("", "YES, data loaded");
            mErrors = mParametersData.getErrors();

            isGet128 = false;

            updateUI();
            bindToDataUpdateService();
        }
    }

    /**
     * Copies the current ParametersData into the view and sets both button listeners; it runs
     * after each accepted read, so the listeners are replaced each time.
     */
    private void updateUI ( ) {
        // The code map gives a first name, for example "3334" gives "Wave". The DataByDolType
        // lookup below replaces it when the type parses as a number, and any failure there keeps
        // the mapped name.
        String robotName = getRobotName(mParametersData.getDolType());
        mParametersView.setRobotName(robotName);
        if (mProgressBar != null)
            mProgressBar.dismiss();
        try {
            DataByDolType dataByDolType = new DataByDolType();
            robotName = dataByDolType.getName(Integer.parseInt(mParametersData.getDolType()));
            mParametersView.setRobotName(robotName);
        } catch (Exception e) {
        }
        String serialNumber = mParametersData.getSN();
        // A serial of "00000", even with spaces around it, is shown as Error; the PDF and share
        // text still use the raw value.
        if (serialNumber.trim().equals("00000")) {
            serialNumber = "Error";
        }
        mParametersView.setSN(serialNumber);
        mParametersView.setDolType(mParametersData.getDolType());
        mParametersView.setPoolLength(mParametersData.getPoolLength() + " Meters");
        String climbUnit = "";

        // A climb value of "4" gets the unit M and shows as "4M"; other values show as they are,
        // and Wave robots show none.
        if (mParametersData.getClimbEvery().equals("4")) {
            climbUnit = "M";
        }

        if (!mDolphinDataManager.isWaveSelected()) {
            mParametersView.setClimbEvery(mParametersData.getClimbEvery() + climbUnit);
        }
        mParametersView.setMotor(mParametersData.getMotor());
        mParametersView.setPartCycle(mParametersData.getPartCycles());

        String PCSwithLeadingZero = mParametersData.getProgramCS();
        // Only a three-character checksum is padded: "a1f" becomes "0a1f". Other lengths are shown
        // unchanged.
        if (PCSwithLeadingZero.length() == 3) {
            PCSwithLeadingZero = "0" + PCSwithLeadingZero;
        }
        mParametersView.setProgramCS(PCSwithLeadingZero);
        mParametersView.setDolCycle(mParametersData.getDolCycle());
        mParametersView.setCleanValue(mParametersData.getCleanMode());
        mParametersView.setPCB(mParametersData.getPCB());
        mParametersView.setTurnNo(mParametersData.getTurnNo());
        mParametersView.setFilterState(mParametersData.getFilterState());
        if (mDolphinDataManager.isWaveSelected()) {
            mParametersView.showWaveData();
            mParametersView.setmPoolType(mParametersData.isShaped() ? "Shaped" : "Rectangular");
            mParametersView.setmLineSpacing(mParametersData.getLineSpacing());
        }

        if (mErrors == null) {
            mErrors = new ArrayList<>();
        }
        // Sorts in place by ErrorLogItem's natural order, and the PDF lists the errors in this
        // same order.
        Collections.sort(mErrors);

        ErrorLogAdapter errorLogAdapter = new ErrorLogAdapter(this, mErrors);
        mErrorsList.setAdapter(errorLogAdapter);

        mShareButton.setTextColor(Color.parseColor("#ffffff"));
        mShareButton.setBackgroundResource(R.drawable.selector_turquoise_bg);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                // The file name uses the raw serial: serial 12345 gives MU_12345_Params.pdf.
                generatePdf("MU_" + mParametersData.getSN() + "_Params");
            }
        });

        mRefreshButton.setTextColor(Color.parseColor("#ffffff"));
        mRefreshButton.setBackgroundResource(R.drawable.selector_turquoise_bg);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                // Both branches reset the read state. Wave reads the parameters directly; others
                // ask for the state first so the retry timer can start again, or read at once if
                // reading is already permitted. A new spinner replaces mProgressBar.
                if (mDolphinDataManager.isWaveSelected()) {
                    isDataLoaded = false;

                    if (readParamsTimer != null) {
                        readParamsTimer.cancel();
                    }
                    timerCounts = 0;

                    mBLEManager.addBleListener(mBleCallback);

                    isGet128 = true;
                    mBLEManager.readInternalParams();
                } else {
                    isDataLoaded = false;

                    if (readParamsTimer != null) {
                        readParamsTimer.cancel();
                    }

                    timerCounts = 0;

                    mBLEManager.addBleListener(mBleCallback);

                    isGet128 = true;
                    mBLEManager.getPsState();
                }
                mProgressBar = DialogFactory.getInstance().createProgressDialog(getContext());
                mProgressBar.show();
            }
        });

    }

    /**
     * Writes the shown parameters and error log to a PDF in the app cache, then offers it through
     * a share intent. The share step runs in finally, so it is tried even when writing the
     * document failed.
     */
    private void generatePdf ( String fileName ) {


        // The PDF goes under cacheDir/files, and a file with the same name is overwritten on each
        // share.
        File pdfFolder = new File(getCacheDir(), "files");
        if (!pdfFolder.exists()) {
            pdfFolder.mkdirs();
        }

        File pdfFile = new File(pdfFolder, fileName + ".pdf");

        Document document = new Document(PageSize.A4);

        PdfWriter pdfWriter = null;
        try {
            // On failure the stack trace is printed and pdfWriter stays null, so finally has no
            // writer to close.
            pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }


        Font bold = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD, new BaseColor(0, 0, 0));
        Font regular = new Font(Font.FontFamily.TIMES_ROMAN, 12);


        // Row labels come from the screen's title views, so the PDF labels match what the screen
        // shows.
        TextView robotNameTitle = findViewById(R.id.robotNameTitle);
        TextView serialNoTitle = findViewById(R.id.serialNoTitle);
        TextView dolTypeTitle = findViewById(R.id.dolTypeTitle);
        TextView climbEveryTitle = findViewById(R.id.climbEveryTitle);
        TextView motorTitle = findViewById(R.id.motorTitle);
        TextView partCycleTitle = findViewById(R.id.partCycleTitle);
        TextView programCSTitle = findViewById(R.id.programCSTitle);
        TextView dolCycleTitle = findViewById(R.id.dolCycleTitle);
        TextView cleanModeTitle = findViewById(R.id.cleanModeTitle);
        TextView pcbTitle = findViewById(R.id.pcbTitle);
        TextView turnNoTitle = findViewById(R.id.turnNoTitle);
        TextView filterStateTitle = findViewById(R.id.filterStateTitle);
        TextView poolTypeTitle = findViewById(R.id.poolTypeTitle);
        TextView poolLengthTitle = findViewById(R.id.poolLengthTitle);
        TextView lineSpacingTitle = findViewById(R.id.lineSpacingTitle);


        document.open();

        // Four equal columns hold two label/value pairs per row; 100 * 90 / 100 is integer
        // arithmetic giving 90 percent.
        float[] columnWidths = new float[]{2, 2, 2, 2};

        PdfPTable table = new PdfPTable(columnWidths);

        table.setWidthPercentage(100 * 90 / 100);

        // substring(1) drops the first character of each title's text.
        insertCell(table, robotNameTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        // The robot name as updateUI shows it, which tolerates a type that is not a number.
        insertCell(table, ((TextView) findViewById(R.id.param_robot_name)).getText().toString(), Element.ALIGN_CENTER, 1, regular);

        insertCell(table, serialNoTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        insertCell(table, mParametersData.getSN(), Element.ALIGN_CENTER, 1, regular);

        insertCell(table, programCSTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        insertCell(table, mParametersData.getProgramCS().toUpperCase(), Element.ALIGN_CENTER, 1, regular);

        insertCell(table, dolCycleTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        insertCell(table, mParametersData.getDolCycle(), Element.ALIGN_CENTER, 1, regular);


        if (!mDolphinDataManager.isWaveSelected()) {
            insertCell(table, climbEveryTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);

            if (mParametersData.getClimbEvery().equals("234")) {
                // no 234 index
                insertCell(table, "none", Element.ALIGN_CENTER, 1, regular);
            } else {
                insertCell(table, mParametersData.getClimbEvery(), Element.ALIGN_CENTER, 1, regular);
            }
        }

        insertCell(table, cleanModeTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        // "REGULAR_CLEAN" becomes "Regular clean". A Wave robot may report no clean mode, which
        // stays empty.
        StringBuilder cleanMode = new StringBuilder(mParametersData.getCleanMode() == null ? "" : mParametersData.getCleanMode().toLowerCase());
        if (cleanMode.length() > 0)
            cleanMode.setCharAt(0, Character.toUpperCase(cleanMode.charAt(0)));
        insertCell(table, cleanMode.toString().replace("_", " "), Element.ALIGN_CENTER, 1, regular);

        insertCell(table, pcbTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        insertCell(table, mParametersData.getPCB(), Element.ALIGN_CENTER, 1, regular);

        insertCell(table, motorTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        insertCell(table, mParametersData.getMotor(), Element.ALIGN_CENTER, 1, regular);

        insertCell(table, turnNoTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        insertCell(table, mParametersData.getTurnNo(), Element.ALIGN_CENTER, 1, regular);

        insertCell(table, partCycleTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        insertCell(table, mParametersData.getPartCycles(), Element.ALIGN_CENTER, 1, regular);

        insertCell(table, dolTypeTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
        insertCell(table, mParametersData.getDolType(), Element.ALIGN_CENTER, 1, regular);

        if (mDolphinDataManager.isWaveSelected()) {
            insertCell(table, lineSpacingTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
            insertCell(table, mParametersData.getLineSpacing(), Element.ALIGN_CENTER, 1, regular);

            insertCell(table, poolTypeTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
            insertCell(table, mParametersData.isShaped() ? "Shaped" : "Rectangular", Element.ALIGN_CENTER, 1, regular);

            insertCell(table, poolLengthTitle.getText().toString().substring(1), Element.ALIGN_LEFT, 1, bold);
            insertCell(table, mParametersData.getPoolLength(), Element.ALIGN_CENTER, 1, regular);

        }

        // Before this pair the table holds 22 cells, or 26 for Wave, each two short of a full row
        // of four. The blank pair completes the last row, since iText leaves out rows that are not
        // complete.
        insertCell(table, "", Element.ALIGN_LEFT, 1, bold);
        insertCell(table, "", Element.ALIGN_CENTER, 1, regular);


        // Errors use the same four-column layout, but each cell spans all four columns, so every
        // error takes one full row.
        PdfPTable errorsTable = new PdfPTable(columnWidths);

        errorsTable.setWidthPercentage(100 * 90 / 100);

        // mErrors is the list updateUI shows, never null.
        for (int i = 0; i < mErrors.size(); i++) {

            ErrorLogItem item = mErrors.get(i);

            // Each cell holds the description, then on a second line the time, turn-on counter and
            // value, each after its translated label.
            insertCell(errorsTable, item.getDescription() + "\n" + NetworkManager.getInstance(this).translateString(getResources().getString(R.string.errors_log_time)) + item.getTime()
                    + "   " + NetworkManager.getInstance(this).translateString(getResources().getString(R.string.errors_log_turn)) + item.getTurnOnCounter() + "   " + NetworkManager.getInstance(this).translateString(getResources().getString(R.string.errors_log_value)) + item.getValue(), Element.ALIGN_LEFT, 4, regular);


        }

        Paragraph parameters = new Paragraph("Robot Parameters:\n ");
        Paragraph errors = new Paragraph("\nErrors log:\n ");


        try {

            document.add(parameters);
            document.add(table);
            document.add(errors);
            document.add(errorsTable);

            document.close();
        } catch (DocumentException e) {
            e.printStackTrace();
        } finally {
            if (pdfWriter != null) {
                pdfWriter.close();
            }

            try {
                Calendar c = Calendar.getInstance();
                // The share text stamps the current time as year-month-day hours:minutes:seconds
                // in the device's default time zone.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(c.getTime());
                Uri path;

                // API 24 and later get a FileProvider content URI, whose authority must match the
                // one the provider is declared with; older versions get a plain file URI to the
                // same file.
                if (Build.VERSION.SDK_INT >= 24) {
                    path = FileProvider.getUriForFile(this.getApplicationContext(), "com.calnelix.fileprovider", pdfFile);
                } else {
                    path = Uri.parse("file://" + pdfFile);
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // Html.fromHtml turns the br tags into line breaks, and an empty stored email
                // reads as no current user connected.
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Current user: " + (email.equals("") ? "no current user connected" : email) + "<br/>"
                        + "Date: " + formattedDate + "<br/>"
                        + "S/N: " + mParametersData.getSN() + "<br/>"
                        + "Robot name: " + getRobotName(mParametersData.getDolType())));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.params_errors_mail_subject));
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.setType("text/html");
                // setFlags replaces every flag on the intent with this single one.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * text must not be null because it is trimmed before use; a colspan of 4 makes one cell fill a
     * whole row of these four-column tables.
     */
    private void insertCell ( PdfPTable table, String text, int align, int colspan, Font font ) {

        //create a new cell with the specified Text and Font
        PdfPCell cell = new PdfPCell(new Phrase(text.trim(), font));
        //set the cell alignment
        cell.setHorizontalAlignment(align);
        //set the cell column span in case you want to merge two or more cells
        cell.setColspan(colspan);
        //in case there is no text and you want to create an empty row
        if (text.trim().equalsIgnoreCase("")) {
            cell.setMinimumHeight(10f);
        }
        //add the cell to the table
        table.addCell(cell);

    }


    @Override
    public void onClick ( DialogInterface dialog, int which ) {
        mAlertDialog.dismiss();
        switch (which) {
            case AlertDialog.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                // Turns the robot off and makes off the target, and the top bar shows off before
                // the robot confirms. The re-added callback's state reply can start the retry
                // timer, which resends turn-off until the robot reports off.
                if (isBigVersions) {
                    getTopBar().setStatus(ConfigParamsRead.PS_state.off);
                    mBLEManager.turnOffRobot();
                    if (readParamsTimer != null)
                        readParamsTimer.cancel();
                    mProgressBar = DialogFactory.getInstance().createProgressDialog(getContext());
                    mProgressBar.show();
                    statusToRun = ConfigParamsRead.PS_state.off;
                    isGet128 = true;
                    mBLEManager.addBleListener(mBleCallback);
                    mBLEManager.getPsState();
                    Log.d("", "Tech: red from off");
                    isRunService = false;
                } else {
                    if (psState == ConfigParamsRead.PS_state.off || psState == ConfigParamsRead.PS_state.hold) {
                        Log.d("", "Tech: Turn ON");
                    }
                    // Same sequence with on as the target; autoclean is enabled before the state
                    // is read.
                    getTopBar().setStatus(ConfigParamsRead.PS_state.on);
                    mBLEManager.turnOnRobot();
                    offState = false;
                    isRunService = true;
                    Log.d("", "Tech: setAutocleanEnabled ON");
                    mBLEManager.setAutocleanEnabled(true);
                    if (readParamsTimer != null)
                        readParamsTimer.cancel();
                    statusToRun = ConfigParamsRead.PS_state.on;
                    isGet128 = true;
                    mBLEManager.addBleListener(mBleCallback);
                    mBLEManager.getPsState();
                    Log.d("", "Tech: red from on");
                }
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                if (mProgressBar != null)
                    mProgressBar.dismiss();
                // Marks the data as loaded so that a tick already queued cancels instead of
                // retrying.
                isDataLoaded = true;
                if (readParamsTimer != null)
                    readParamsTimer.cancel();
                finish();
                break;
        }
    }

    @Override
    public void onStateClick ( ConfigParamsRead.PS_state state ) {
        super.onStateClick(state);
        mDolphinDataManager.setPS_state(state);
        finish();
    }

    private void askForPermission ( String permission, Integer requestCode ) {
        // Does nothing when the permission is already granted.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // the permission is requested whether or not a rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * Maps known type codes to names, and any other code gives S300. dolType must not be null,
     * since a switch on a null String throws NullPointerException.
     */
    private String getRobotName ( String dolType ) {
        switch (dolType) {
            case "4000":
                return "M2";
            case "4001":
                return "M1";
            case "3016":
                return "M5 gyro BLE";
            case "3334":
                return "Wave";
            case "3333":
                return "Wave 300";
            default:
                return "S300";
        }
    }

    /**
     * Handles firmware-version, autoclean and power-state replies for this screen.
     */
    private class BleCallbackInstnce2 extends BleCallback {

        @Override
        public void onGetFW_Version ( String fw ) {
            Log.d("", "");
            super.onGetFW_Version(fw);
            if (null != fw && !isGotFWVer) {
                isGotFWVer = true;
                if (!mDolphinDataManager.isWaveSelected()) {
                    checkVer(fw);
                }
            } else {
                mBLEManager.getFW_Version();
            }
        }

        @Override
        public void onSetAutocleanEnableCmdComplete ( boolean success ) {
            Log.d("Nexus", "Nexus dfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfgdfdfgdfgdfgdfgd");
        }

        @Override
        public void onGetPsState ( ConfigParamsRead.PS_state state ) {
            if (mDolphinDataManager.isWaveSelected())
                return;
            mBLEManager.removeBleListener(mBleCallback);
            mDolphinDataManager.setPS_state(state);

            if (isPermittedToRead128) {
                mBLEManager.readInternalParams();
            } else {
                statusFromRobot = state;
                if (isGet128) {
                    timerCounts++;
                    // After runByState sets isGet128, the first reply makes timerCounts 1, starts
                    // the timer and clears isGet128, so later replies only update statusFromRobot.
                    if (timerCounts == 1) {
                        startReadParamsTimer();
                        isGet128 = false;
                    }
                }
            }
        }

    }

    Intent serviceIntent;
    private SharedPreferences prefs;
    private String email;
    private boolean shouldSendAutoCleanOff = false;
    /**
     * Set by a tick once the robot reports statusToRun; while it is true, every non-Wave state
     * reply triggers a parameter read, and nothing in this class sets it back to false.
     */
    boolean isPermittedToRead128 = false;

}
