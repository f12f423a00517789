/*
 * Holds one robot's ID, model string and signal strength, plus details filled in later, such as
 * part name, image link, description, brand, dates and feature flags. The constructor parses the
 * signal strength for sorting and derives the motor-unit serial from the model, which can also set
 * the type and description. Feature lookups, saving and clearing go through a FeaturesValidation
 * helper that only validate creates. validate must therefore run before getFeatures, save,
 * cleanLastParseObject or setParseObject. Robots compare by descending signal strength.
 */
package com.cymeria.mydolphin.data;

import android.content.Context;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.util.Utils;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class Robot implements Comparable<Robot>, Serializable {

    /**
     * Type codes stored in mType.
     */
    public static final int TYPE_HIDDEN = 0, TYPE_ROBOT = 1, TYPE_MU = 2,
                            TYPE_MYPWS = 3, TYPE_WAVE300 = 4, TYPE_WAVE150200 = 5, TYPE_WAVEPS = 6, TYPE_IOTPWS = 7,
                            TYPE_IOT_WITH_MU = 8, TYPE_CANT_CONNECT = -1;
    
String mID = "";
String mModel = "";
String mRssi = "";
private String mImageUrl = "";
private String mPartName = "";
private Date manufactureDate;
private String mSerial;
private String mCust;
private String mMUSerial;
private String mDescription = "",brand;
private boolean mWeeklyRepeater, mFilterBagEnabled, mLedAllowed;
/**
 * The connection state starts as TYPE_CANT_CONNECT until setmRobotConnectionState changes it.
 */
private int mRssiNum, mRobotConnectionState = Robot.TYPE_CANT_CONNECT;
/**
 * Stays 0, which is TYPE_HIDDEN, unless getMUSerial or setType sets it.
 */
private  int mType;

private FeaturesValidation mValidationManager;

    public Robot(String ID, String model, String rssi){
        mID = ID;
        mModel = model;
        mRssi = rssi;
        // Integer.valueOf throws NumberFormatException for a null or non-numeric rssi, so such
        // input makes construction fail. The parsed value is what compareTo uses.
        mRssiNum = Integer.valueOf(rssi);
        // mMUSerial is still null here, so a model of 12 or more characters is decoded rather than
        // read from cache. The call may also set mType and mDescription.
        mMUSerial = getMUSerial();
    }

    public String getID() {
        return mID;
    }

    public String getRssi() {
        return mRssi;
    }

    public String getModel() {
        return mModel;
    }

    public int getmRobotConnectionState() {
        return mRobotConnectionState;
    }

    public void setmRobotConnectionState(int mRobotConnectionState) {
        this.mRobotConnectionState = mRobotConnectionState;
    }

    public String getMUSerial() {
        String mu = "";
        // Models shorter than 12 characters are never decoded. PWS-style models and models that
        // Utils.isNewRobot accepts are returned unchanged as the serial, and any other short model
        // gives an empty serial.
        if (mModel != null && (mModel.length() < 12)) {
            if (mModel.endsWith("_PWS") || mModel.contains("WavePS")) {
                // The prefix check ignores case, and the model is returned whether or not the type
                // is set.
                if (mModel.toUpperCase().startsWith("IOT_"))
                    mType = Robot.TYPE_IOTPWS;
                return mModel;
            } else
            if (Utils.isNewRobot(mModel)) {
                setNewRobot();
                return mModel;
            } else
                return "";
        } else if (mMUSerial != null)
            return mMUSerial;
        try {
            // decode the hex-encoded model into the motor unit serial
            String letters = mModel.substring(0, 2);
            String digitsMSB = mModel.substring(2, 4);
            String digitsLSB = mModel.substring(4, 6);
            String suffix1 = mModel.substring(6, 8);
            String suffix2 = mModel.substring(8, 10);
            String suffix3 = mModel.substring(10, 12);
            // Each character pair is read as a hex byte. Example model 110C05114142: 0x11 is above
            // 9, so it becomes 17+0x30 = 'A'; 0x0C and 0x05 become zero-padded decimals 12 and 05;
            // 0x11+0x30 = 'A' is kept; 0x41 and 0x42 become 'A' and 'B'. The result is A1205AAB.
            int nLetter = Integer.valueOf(letters,16);
            if (nLetter <= 9)
                letters = String.valueOf(nLetter);
            else
                 letters = Character.toString((char) (nLetter+0x30));
            String msb = String.valueOf(Integer.valueOf(digitsMSB,16));
            if (msb.length()==1)
                msb = "0"+msb;
            String lsb = String.valueOf(Integer.valueOf(digitsLSB,16));
            if (lsb.length()==1)
                lsb = "0"+lsb;
            int nLetter3 = Integer.valueOf(suffix1,16)+0x30;
            // Only values in the ASCII ranges A–Z or 0–9 are kept. Any other value drops this
            // character from the serial.
            if (((nLetter3 >= 0x41)&&(nLetter3 <= 0x5a))||((nLetter3 >= 0x30)&&(nLetter3 <= 0x39)))
                suffix1 = Character.toString((char)nLetter3);
            else
                suffix1 = "";
            // These two bytes are used as character codes directly, with no offset and no range
            // check.
            suffix2 = Character.toString((char)Integer.valueOf(suffix2,16).intValue()) + Character.toString((char)Integer.valueOf(suffix3, 16).intValue());
            mu = letters + msb + lsb + suffix1 + suffix2;

        } catch (Exception e) {
            // A non-hex pair or a null model ends here with an empty serial.
            mu = "";
        }
        return mu;
    }

    public HashMap<String, Boolean> getFeatures(){
        return mValidationManager.getFeatures();
    }

    public void setSerial(String serial){
        mSerial = serial;
    }

    public String getSerial(){
        return mSerial;
    }

    public void validate(Context context, FeaturesValidation.RobotValidationListener listener){
        mValidationManager = new FeaturesValidation(this);
        mValidationManager.validate(NetworkManager.getInstance(context).isNetworkConnected(context), listener);

    }

    public String getImage(){
        // An http link is rewritten to https and stored back, so later calls return the rewritten
        // value directly.
        if(mImageUrl.startsWith("http://"))
            mImageUrl = mImageUrl.replace("http://", "https://");
        return mImageUrl;
    }

    public int getImageResource(){
        return R.drawable.m22_623_light;
    }

    public void setImage(String imageLink){
        mImageUrl = imageLink;
    }

    public void setType(int type){
        mType = type;
    }

    public void setPartName(String name){
        mPartName = name;
    }

    public String getPartName(){
        return mPartName;
    }

    public void save(){
        mValidationManager.saveObject();
    }

    public void cleanLastParseObject(){
        mValidationManager.clear();
    }

    public int getType(){
        return mType;
    }

    public void setDescription(String description){
        mDescription = description;
    }

    public String getDescription(){
        return mDescription;
    }

    public Date getManufactureDate() {
        return manufactureDate;
    }

    public void setmCust(String mCust) {
        this.mCust = mCust;
    }

    public String getmCust() {
        return mCust;
    }

    public void setManufactureDate(Date manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public void setParseObject(ParseObject parseObject){
        setPartName(parseObject.getString("PartName"));
        // The filter bag flag is set to true for every record, whatever the record contains.
        setFilterBagStatus(true);
        setWeeklyRepeaterStatus(parseObject.getBoolean("WeeklyRepeater"));
        mValidationManager.setParseObject(parseObject);
    }

    public void setModel(ParseObject model){
        // A null model leaves the current image link unchanged.
        if(model != null)
            setImage(model.getString("Image"));
    }

    public void setFilterBagStatus(boolean filterBagAllowed){
        mFilterBagEnabled = filterBagAllowed;
    }

    @Override
    public int compareTo(Robot compareRobot) {
        // Example: a robot at RSSI -40 returns -1 against one at -70 and so sorts first. Equal
        // values give 0.
        int result = 0;
        int compareRobotRssi = compareRobot.mRssiNum;
        if (this.mRssiNum > compareRobotRssi)
            result = -1;
        else if (this.mRssiNum < compareRobotRssi)
            result = 1;

        return result;
    }

    public boolean getFilterBagEnabled() {
        return mFilterBagEnabled;
    }

    public void setWeeklyRepeaterStatus(boolean weeklyRepeater) {
        mWeeklyRepeater = weeklyRepeater;
    }

    public boolean getWeeklyRepeaterEnabled() {
        return mWeeklyRepeater;
    }

    public void setIsLedAllowedStatus(boolean ledAllowed){
        mLedAllowed = ledAllowed;
    }

    public boolean getIsLedAllowedEnabled(){
        return mLedAllowed;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrand() {
        return brand;
    }

    /**
     * Reached from getMUSerial only for short models that Utils.isNewRobot accepts.
     */
    private void setNewRobot() {
        mType = Robot.TYPE_IOT_WITH_MU;
        mDescription = "Dolphin";
    }


}
