/*
 * A lazily created singleton with plain getters and setters, grouped as app-wide flags, connection
 * details and robot state. Nothing here talks to the robot: values change only when a caller sets
 * them. clear() returns most connection and robot-state fields to their starting values before
 * another robot is used. Getters return the stored objects themselves, so changing a returned
 * WeeklyTimerData or GetStatusRead changes the cache.
 */
package com.cymeria.mydolphin.data;

import com.cymeria.mydolphin.listeners.OnErrorIn128Listener;
import com.cymeria.mydolphin.listeners.OnUpdateBTConnectionStatus;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.views.ViewTopBar;

/**
 * Process-wide cache of the connected robot's state. The screens read it to draw before any BLE
 * reply arrives; the BLE layer and the screens write it.
 *
 * The PS state has one field: getPS_state/getmPS_state and setPS_state/setmPS_state are two
 * names for it, so every display shows the same state.
 */
public class DolphinDataManager {

    /**
     * Created on the first getInstance call and never replaced, so all callers share one object
     * for the life of the process.
     */
    private static DolphinDataManager mInstance;

    // app-wide flags, kept by clear()
    private boolean mIsMyDolphine = true;
    private boolean mTranslateDownloaded = false;
    private boolean mHasInternetConnection = false;
    private boolean mCheck128 = false;
    private boolean mInTestMode = false;
    private boolean mUnbindService = false;
    private OnErrorIn128Listener mOn128ErrorListener;
    private OnUpdateBTConnectionStatus mBTListener;
    private ViewTopBar mTopBar;

    // connected robot
    private String mConnectedDeviceAddress;
    /**
     * Null until a robot is set, and null again after clear().
     */
    private Robot mCurrentRobot;
    private boolean mWaveSelected;
    private boolean mProMode;
    /**
     * clear() does not reset this, so its value carries over to the next robot.
     */
    private boolean mLedAllowed;
    private boolean mServicesDiscoveredFinished;
    private boolean mWaitForCallback;
    private boolean mRtcUpdated;

    // robot state
    private ConfigParamsRead.PS_state mPS_state;
    private ConfigParamsRead.CleanMode mCleanMode;
    /**
     * Boxed so that null can mean no cycle time has been stored yet. Callers that unbox
     * getCycleTime must check for null first.
     */
    private Integer mCycleTime;
    private int mDelayTime;
    /**
     * Starts as an empty object, and clear() makes a new one. It is null only if a caller stores
     * null through setWeeklyTimerData.
     */
    private WeeklyTimerData mWeeklyTimerData = new WeeklyTimerData();
    private boolean mWeeklyTimerEnabled;
    private boolean mWeeklyTimerRepeatEnabled;
    private GetStatusRead mGetStatusRead = new GetStatusRead();
    private int mRssi;
    private int mPCBHours;
    private String mLedState;
    private String mProgramCS;
    private String mPSver;
    private int mDolType;
    /**
     * clear() does not reset these three icon flags, unlike the robot fields above them.
     */
    private boolean mBagIconHide;
    private boolean mTopBarFilterShown;
    private boolean mErrorIconHide;

    public static DolphinDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DolphinDataManager();
        }
        return mInstance;
    }

    /**
     * Forgets the robot before a new scan. App-wide flags and listeners stay.
     */
    public void clear() {
        mConnectedDeviceAddress = null;
        mCurrentRobot = null;
        mWaveSelected = false;
        mProMode = false;
        mServicesDiscoveredFinished = false;
        mWaitForCallback = false;
        mRtcUpdated = false;
        // After this, getPS_state and getCleanMode return null until a caller stores new values.
        // The More screen's power button reads this field.
        mPS_state = null;
        mCleanMode = null;
        mCycleTime = null;
        mDelayTime = 0;
        mWeeklyTimerData = new WeeklyTimerData();
        mWeeklyTimerEnabled = false;
        mWeeklyTimerRepeatEnabled = false;
        mGetStatusRead = new GetStatusRead();
        mRssi = 0;
        mPCBHours = 0;
        mLedState = null;
        mProgramCS = null;
        mPSver = null;
        mDolType = 0;
    }

    /* --- app-wide flags --- */

    public boolean isMyDolphine() {
        return mIsMyDolphine;
    }

    public void setIsDolphineTech() {
        // This is one-way: nothing here sets the flag back to true, so once called it stays false
        // for the process.
        mIsMyDolphine = false;
    }

    public boolean isTranslateDownloaded() {
        return mTranslateDownloaded;
    }

    public void setTranslateDownloaded(boolean translateDownloaded) {
        mTranslateDownloaded = translateDownloaded;
    }

    public void setHasInternetConnection(boolean hasInternetConnection) {
        mHasInternetConnection = hasInternetConnection;
    }

    /**
     * The "128" gate: while true the periodic internal-parameters read may run.
     */
    public boolean isCheck128() {
        return mCheck128;
    }

    public void setCheck128(boolean check128) {
        // Starts false, so the read stays off until a caller sets it to true. clear() does not
        // change it.
        mCheck128 = check128;
    }

    public OnErrorIn128Listener getOn128ErrorListener() {
        return mOn128ErrorListener;
    }

    public void setOn128ErrorListener(OnErrorIn128Listener listener) {
        mOn128ErrorListener = listener;
    }

    public boolean isInTestMode() {
        return mInTestMode;
    }

    public void setInTestMode(boolean inTestMode) {
        mInTestMode = inTestMode;
    }

    public boolean isUnbindService() {
        return mUnbindService;
    }

    public void setIsUnbindService(boolean unbindService) {
        mUnbindService = unbindService;
    }

    public OnUpdateBTConnectionStatus getBTListener() {
        return mBTListener;
    }

    public void setBTListener(OnUpdateBTConnectionStatus listener) {
        mBTListener = listener;
    }

    public void setTopBar(ViewTopBar topBar) {
        mTopBar = topBar;
    }

    /* --- connected robot --- */

    public String getConnectedDeviceAddress() {
        return mConnectedDeviceAddress;
    }

    /**
     * Null means no device. clear() also resets it to null.
     */
    public void setConnectedDeviceAddress(String address) {
        mConnectedDeviceAddress = address;
    }

    public Robot getCurrentRobot() {
        return mCurrentRobot;
    }

    public void setCurrentRobot(Robot robot) {
        mCurrentRobot = robot;
    }

    public boolean isWaveSelected() {
        return mWaveSelected;
    }

    public void setWaveSelected(boolean waveSelected) {
        mWaveSelected = waveSelected;
    }

    public boolean isProMode() {
        return mProMode;
    }

    public void setProMode(boolean proMode) {
        mProMode = proMode;
    }

    public void setLedAllowed(boolean ledAllowed) {
        mLedAllowed = ledAllowed;
    }

    public boolean isServicesDiscoveredFinished() {
        return mServicesDiscoveredFinished;
    }

    public void setServicesDiscoveredFinished(boolean finished) {
        mServicesDiscoveredFinished = finished;
    }

    public boolean isWaitForCallback() {
        return mWaitForCallback;
    }

    public void setWaitForCallback(boolean waitForCallback) {
        mWaitForCallback = waitForCallback;
    }

    public void setRtcUpdated(boolean rtcUpdated) {
        mRtcUpdated = rtcUpdated;
    }

    /* --- robot state --- */

    public ConfigParamsRead.PS_state getPS_state() {
        return mPS_state;
    }

    public void setPS_state(ConfigParamsRead.PS_state state) {
        mPS_state = state;
    }

    public ConfigParamsRead.PS_state getmPS_state() {
        return mPS_state;
    }

    public void setmPS_state(ConfigParamsRead.PS_state state) {
        // Writes the same field as setPS_state, so the last call through either name wins.
        mPS_state = state;
    }

    public ConfigParamsRead.CleanMode getCleanMode() {
        return mCleanMode;
    }

    public void setCleanMode(ConfigParamsRead.CleanMode cleanMode) {
        mCleanMode = cleanMode;
    }

    /**
     * Minutes.
     */
    public Integer getCycleTime() {
        return mCycleTime;
    }

    public void setCycleTime(int minutes) {
        // Autoboxes the int, so the value stays non-null from here until clear() sets it back to
        // null.
        mCycleTime = minutes;
    }

    /**
     * Non-zero while a start delay is pending (the PS reply in minutes, or the chosen button).
     */
    public int getDelayTime() {
        return mDelayTime;
    }

    public void setDelayTime(int delayTime) {
        mDelayTime = delayTime;
    }

    public boolean isDelayTimeExists() {
        // For example, 30 gives true and 0 gives false. Any non-zero value, negative values
        // included, counts as a pending delay.
        return mDelayTime != 0;
    }

    public WeeklyTimerData getWeeklyTimerData() {
        return mWeeklyTimerData;
    }

    public void setWeeklyTimerData(WeeklyTimerData data) {
        mWeeklyTimerData = data;
    }

    public boolean isWeeklyTimerEnabled() {
        return mWeeklyTimerEnabled;
    }

    public void setWeeklyTimerEnabled(boolean enabled) {
        mWeeklyTimerEnabled = enabled;
    }

    /**
     * A weekly program is active on the PS; the same flag as isWeeklyTimerEnabled.
     */
    public boolean isWeeklyExists() {
        // Reads mWeeklyTimerEnabled, so setWeeklyTimerEnabled changes both this result and
        // isWeeklyTimerEnabled.
        return mWeeklyTimerEnabled;
    }

    public boolean isWeeklyTimerRepeatEnabled() {
        return mWeeklyTimerRepeatEnabled;
    }

    public void setWeeklyTimerRepeatEnabled(boolean enabled) {
        mWeeklyTimerRepeatEnabled = enabled;
    }

    public GetStatusRead getGetStatusRead() {
        return mGetStatusRead;
    }

    public void setGetStatusRead(GetStatusRead read) {
        mGetStatusRead = read;
    }

    /**
     * The robot's current error text (from the last status), null when there is none.
     */
    public String getDolphinError() {
        // Delegates to whichever GetStatusRead was stored last. After clear(), that is a new,
        // empty one.
        return mGetStatusRead.getDolphinError();
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public int getPCBHours() {
        return mPCBHours;
    }

    public void setPCBHours(int hours) {
        mPCBHours = hours;
    }

    /**
     * Two digits, colour then behaviour, e.g. "12"; "00" is off.
     */
    public String getLedState() {
        return mLedState;
    }

    public void setLedState(String ledState) {
        mLedState = ledState;
    }

    public String getProgramCS() {
        return mProgramCS;
    }

    public void setProgramCS(String programCS) {
        mProgramCS = programCS;
    }

    /**
     * PS firmware version as "major.minor".
     */
    public String getmPSver() {
        return mPSver;
    }

    public void setmPSver(String psVer) {
        mPSver = psVer;
    }

    public int getmDolType() {
        // Returns 0 after clear(). No range is enforced on the stored value.
        return mDolType;
    }

    public void setmDolType(int dolType) {
        mDolType = dolType;
    }

    public boolean isBagIconHide() {
        return mBagIconHide;
    }

    public void setIsBagIconHide(boolean hide) {
        mBagIconHide = hide;
    }

    public void setTopBarFilterShown(boolean shown) {
        mTopBarFilterShown = shown;
    }

    public void setErrorIconHide(boolean hide) {
        mErrorIconHide = hide;
    }
}
