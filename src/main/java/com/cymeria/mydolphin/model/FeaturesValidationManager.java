/*
 * Keeps one shared instance that listens to BLE events. When the robot reports its enabled
 * features, it merges them with the feature map of the Robot given to setRobot and hands the
 * result to the single registered listener. Callers can also set and read plain feature flags and
 * pro or full mode. Other methods read, rewrite and unpin robot, model and motor-unit records held
 * through Parse, in the local datastore or on the server. Without setRobot the merge enables every
 * feature except LED; without registerListener the map is built but not delivered.
 */
package com.cymeria.mydolphin.model;

import android.content.Context;

import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;

public class FeaturesValidationManager {

    private static FeaturesValidationManager mInstance = null;
    private OnParametersReturnedListener mListener;
    private BLEManager mBleManager;
    private BleCallback mBleCallback;
    private Robot mRobot;
    private boolean mCleanMode, mDelayMode, mWeeklyTimer, mCycleTime,
            mAlreadyValidated = false, mCleanModePro = false, mFullMode = false, mLimitCleanMode = false, mLedAllowed = false;
    private ConfigParamsRead.Feature[] mFeaturesPS;
    private ParseObject mParseObject, mModelObject;

    /**
     * Runs once through getInstance and registers a BLE callback at once, so feature events reach
     * this manager even before any listener is registered.
     */
    private FeaturesValidationManager(){
        mBleManager = BLEManager.getInstance();
        mBleCallback = new BleCallBackInstance();
        mBleManager.addBleListener(mBleCallback);
    }

    /**
     * As an inner class, each instance reads and writes the manager's own fields, so state such as
     * burnOne and mRobot carries over when registerListener swaps instances.
     */
    private class BleCallBackInstance extends BleCallback{
        @Override
        public void onGetWeeklyProgram(WeeklyTimerData data) {
            super.onGetWeeklyProgram(data);

        }

        @Override
        public void onGetWeeklyRepeat(boolean enabled) {
            super.onGetWeeklyRepeat(enabled);
        }

        @Override
         public void onGetEnabledFeatures(Object features) {
            super.onGetEnabledFeatures(features);
            mFinalFeaturesMap = new HashMap<>();
            // The payload must be a ConfigParamsRead.Feature array with at least three elements,
            // or the cast or the index reads throw. Index 0 is read as cycle time, 1 as weekly
            // timer and 2 as delay mode.
            mFeaturesPS = (ConfigParamsRead.Feature[]) features;
            ConfigParamsRead.Feature weeklyTimerPS = mFeaturesPS[1];
            ConfigParamsRead.Feature delayModePS =  mFeaturesPS[2];
            ConfigParamsRead.Feature cycleTime =  mFeaturesPS[0];
            // getFeatures reads the Robot's validation helper, so the Robot passed to setRobot
            // must already have had validate called. With a non-empty map, the keys cleanModePro,
            // weeklyTimer, delayMode and cycle must be present, because their Boolean values are
            // unboxed.
            if(mRobot != null && mRobot.getFeatures() != null && !mRobot.getFeatures().isEmpty()){
                HashMap<String,Boolean> featuresMap = mRobot.getFeatures();
                mCleanModePro = featuresMap.get("cleanModePro");
                mFinalFeaturesMap.put("cleanModePro",featuresMap.get("cleanModePro") );
                mFinalFeaturesMap.put("ledAllowed",featuresMap.get("ledAllowed") );
                mFinalFeaturesMap.put("cleanMode",featuresMap.get("cleanMode") );
                if(featuresMap.get("weeklyTimer") && weeklyTimerPS != null) {
                }
                if(featuresMap.get("weeklyTimer")) {
                    mFinalFeaturesMap.put("weeklyTimer", true);
                } else {
                    mFinalFeaturesMap.put("weeklyTimer", false);
                }
                if(featuresMap.get("delayMode") && delayModePS != null) {
                }
                if(featuresMap.get("delayMode")) {
                    mFinalFeaturesMap.put("delayMode", true);
                } else {
                    mFinalFeaturesMap.put("delayMode", false);
                }
                if(featuresMap.get("cycle") && cycleTime != null) {
                }
                // Pro mode forces cycle on. With cycle false and cleanModePro true, cycle is still
                // put as true.
                if(featuresMap.get("cycle") || mCleanModePro) {
                    mFinalFeaturesMap.put("cycle", true);
                } else {
                    mFinalFeaturesMap.put("cycle", false);
                }
                // burn the basic features on the robot once
                if(!burnOne || "pentair".toLowerCase().contains("tech")){
                    burnOne = true;
                    if (!mCleanModePro)
                        mBleManager.enableBasicFeatures(true,true);
                    if ((!mCleanModePro)){
                    }
                }
            } else {
                // With no Robot or an empty feature map, every feature except ledAllowed is
                // enabled and pro mode is assumed.
                mFinalFeaturesMap.put("weeklyTimer", true);
                mFinalFeaturesMap.put("cycle" , true);
                mFinalFeaturesMap.put("delayMode", true);
                mFinalFeaturesMap.put("cleanModePro", true);
                mFinalFeaturesMap.put("cleanMode", true);
                mCleanModePro = true;
            }
            // Only the current listener receives the map. With no listener the map is still kept
            // in mFinalFeaturesMap.
            if(mListener != null)
                mListener.onParametersReturned(mFinalFeaturesMap);
        }
    }

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static FeaturesValidationManager getInstance(){
        if(mInstance == null)
            mInstance = new FeaturesValidationManager();
        return mInstance;
    }

    public interface OnParametersReturnedListener{
        public void onParametersReturned(HashMap<String,Boolean> featuresMap);
    }

    /**
     * Only one listener is held; registering replaces it and also replaces the BLE callback.
     */
    public void registerListener(OnParametersReturnedListener listener){
        mListener = listener;
        // Removing before adding keeps this manager from handling each BLE event twice through an
        // old and a new callback.
        mBleManager.removeBleListener(mBleCallback);
        mBleCallback = new BleCallBackInstance();
        mBleManager.addBleListener(mBleCallback);
    }

    public void setCleanModeEnabled(boolean cleanModeEnabled){
        mCleanMode = cleanModeEnabled;
    }

    public void setDelayModeEnabled(boolean delayModeEnabled){
        mDelayMode = delayModeEnabled;
    }

    public void setWeeklyTimerEnabled(boolean weeklyTimer){
        mWeeklyTimer = weeklyTimer;
    }

    public void setLedAllowedEnabled(boolean isLedAllowed){
        mLedAllowed = isLedAllowed;
    }

    public void setCycleTimeEnabled(boolean cycleTime){
        mCycleTime = cycleTime;
    }

    public boolean isCleanModeEnabled(){
        return mCleanMode;
    }

    public boolean isDelayModeEnabled(){
        return mDelayMode;
    }

    public boolean isWeeklyTimerEnabled(){
        return mWeeklyTimer;
    }

    public boolean isLedAllowedEnabled(){
        return mLedAllowed;
    }

    public boolean isCycleTimeEnabled(){
        return mCycleTime;
    }

    public boolean checkForSavedRobot(){
        boolean result = false;
        // Reads only the local datastore. getFirst raises ParseException when nothing matches, so
        // an empty store gives false and leaves mParseObject as it was.
        ParseQuery query = ParseQuery.getQuery("Dolphins1");
        query.fromLocalDatastore();
        try {
            mParseObject = query.getFirst();
            List<ParseObject> objects = query.find();
            result = true;
        } catch (ParseException e) {
            result = false;
        }
        return result;
    }

    private boolean checkForSavedRobotModel(){
        boolean result = false;
        ParseQuery query = ParseQuery.getQuery("Models1");
        query.fromLocalDatastore();
        try {
            // On failure mModelObject keeps its old value, but the false result stops
            // getSavedModelObject from returning it.
            mModelObject = query.getFirst();
            result = true;
        } catch (ParseException e) {
            result = false;
        }
        return result;
    }

    public void updateSavedRobotInParseUsingSN(String currentSN, final String newSN) {
        ParseQuery query = ParseQuery.getQuery("Dolphins1");
        // This lookup queries the server, not the local datastore, and matches any serial that
        // starts with currentSN. getFirst blocks the calling thread until the server answers.
        query.whereStartsWith("RobotSerial", currentSN);
        try {
            final ParseObject objParse = query.getFirst();
            final String previousSN = objParse.getString("CurrentMUSerial");
            objParse.put("CurrentMUSerial", newSN);
            objParse.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Runs after the background save ends, even if it failed, and passes an empty
                    // LastFirmWareUpdated value.
                    updateSavedMUInParse(newSN, previousSN, "");
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void updateSavedRobotInParse(final String serial, Context context){
        ParseQuery query = ParseQuery.getQuery("Dolphins1");
        // Rewrites the first locally stored robot record.
        query.fromLocalDatastore();
        try {
            final ParseObject objParse = query.getFirst();
            final String oldSerial = objParse.getString("CurrentMUSerial");
            objParse.put("CurrentMUSerial", serial);
            objParse.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The motor-unit record is updated only after a successful save.
                    if (e == null)
                        updateSavedMUInParse(serial, oldSerial);
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a server MotorUnits record by exact serial in the background, then rewrites its
     * MUSerial and LastFirmWareUpdated. No match does nothing, and the result of the save is
     * ignored.
     */
    private void updateSavedMUInParse(final String currentSN, final String newSN, final String oldDate) {
        ParseQuery query = ParseQuery.getQuery("MotorUnits");
        query.whereEqualTo("MUSerial",currentSN);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject objParse, ParseException e) {
                if (objParse != null) {
                    objParse.put("MUSerial", newSN);
                    objParse.put("LastFirmWareUpdated", oldDate);
                    objParse.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Same lookup and rewrite as the three-argument form, but LastFirmWareUpdated is left
     * untouched.
     */
    private void updateSavedMUInParse(final String currentSN, final String newSN) {
        ParseQuery query = ParseQuery.getQuery("MotorUnits");
        query.whereEqualTo("MUSerial",currentSN);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject objParse, ParseException e) {
                if (objParse != null) {
                    objParse.put("MUSerial", newSN);
                    objParse.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                        }
                    });

                }
            }
        });

    }

    /**
     * Queries the local datastore again on each call and returns null when no robot record is
     * stored.
     */
    public ParseObject getSavedParseObject(){
        if(checkForSavedRobot())
            return mParseObject;
        else
            return null;
    }

    public ParseObject getSavedModelObject(){
        if(checkForSavedRobotModel())
            return mModelObject;
        else
            return null;
    }

    private void removeSavedMotorUnits(){
        ParseQuery query = ParseQuery.getQuery("MotorUnits");
        query.fromLocalDatastore();
        try {
            List<ParseObject> motorObjects = query.find();
            for(ParseObject obj : motorObjects){
                obj.unpin();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void updatePSInFullMode(){
        mBleManager.enableFeaturesOnPS(true,true,true);
    }

    public void setRobot(Robot robot) {
        mRobot = robot;
    }

    public void setFullMode(boolean fullMode) {
        mFullMode = fullMode;
    }

    public void setCleanModePro(boolean cleanModePro) {
        mCleanModePro = cleanModePro;
    }

    public boolean isProMode() {
        return mCleanModePro;
    }

    public boolean isFullMode() {
        return mFullMode;
    }


    public boolean isCleanModeLimited() {
        return mLimitCleanMode;
    }

    /**
     * Null until the first enabled-features event; after that it holds the latest array received.
     */
    public ConfigParamsRead.Feature[] getPSFeatures(){
        return mFeaturesPS;
    }

    /**
     * Each class is unpinned in its own try block, so a failure on one does not stop the others
     * from being cleared. Unpinning removes objects from the local datastore only.
     */
    public void removeSavedRobot(){
        ParseQuery query = ParseQuery.getQuery("Dolphins1");
        query.fromLocalDatastore();
        try {
            List<ParseObject> dolphinObjects = query.find();
            for(ParseObject obj : dolphinObjects){
                obj.unpin();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ParseQuery queryModel = ParseQuery.getQuery("Models1");
        queryModel.fromLocalDatastore();
        try {
            List<ParseObject> modelObjects = queryModel.find();
            for(ParseObject obj : modelObjects){
                obj.unpin();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ParseQuery queryMU = ParseQuery.getQuery("MotorUnits");
        queryMU.fromLocalDatastore();
        try {
            List<ParseObject> muObjects = queryMU.find();
            for(ParseObject obj : muObjects){
                obj.unpin();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilt from scratch on every enabled-features event.
     */
    private HashMap<String,Boolean> mFinalFeaturesMap;
    /**
     * Once burnOne is set it stays true for the life of the shared instance.
     */
    private boolean burnOne = false, foundInDolphin1 = false;
}
