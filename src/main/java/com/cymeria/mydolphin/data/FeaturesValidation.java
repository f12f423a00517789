/*
 * Classifies a Robot by its motor-unit serial and loads its feature flags from Parse. validate
 * handles three cases: serials that are empty or fail Utils.isValidRobot are sorted by model name,
 * serials with 'W' at index 6 are resolved locally, and all others are looked up in background
 * Parse queries against Dolphins1 and then MotorUnits. Each path sets the robot type and calls the
 * listener once. The matched record kept in mParseObject then feeds getFeatures and saveObject, so
 * those give results only after validate found a match or setParseObject was called.
 */
package com.cymeria.mydolphin.data;

import android.util.Log;

import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.MyDateUtils;
import com.cymeria.mydolphin.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class FeaturesValidation implements Serializable {
	private int mType = 0;
	/**
	 * Transient, like modelData, so a deserialized copy has it null and getFeatures then returns
	 * an empty map.
	 */
	private transient ParseObject mParseObject = null;
	private String mImageUrl = null;
	private Robot mRobot = null;
	/**
	 * Model record reached through the robot record's ModelId pointer; saveObject pins it only for
	 * TYPE_ROBOT.
	 */
	private transient ParseObject modelData = null;
	/**
	 * Set to true when fetching a matched record throws; it is never cleared.
	 */
	private boolean mConnectionIssue = false;
    /**
     * Static, so one count is shared by every instance; validate adds one for each remote lookup
     * it starts.
     */
    static int counter = 0;
    static int responseCounter = 0;
	public FeaturesValidation(Robot robot){
		mRobot = robot;
	}


	public interface RobotValidationListener{
		void onValidationCompleted();
	}
	
	public void validate(boolean hasInternetConnection, RobotValidationListener listener) {
		final boolean hasInternet = hasInternetConnection;

		final String muSerial = mRobot.getMUSerial();

		// Serials that are empty or rejected by Utils.isValidRobot are classified by model name
		// only, and the listener is called at once without any network query.
		if (muSerial.equals("")
				|| !Utils.isValidRobot(muSerial)){

			// Order matters: a model name holding both markers becomes TYPE_WAVEPS. Any other
			// model becomes TYPE_HIDDEN and its serial is not updated.
			if (mRobot.getModel().contains("WavePS")){
                mRobot.setType(Robot.TYPE_WAVEPS);
                mRobot.setSerial(muSerial);
            }
            else if (mRobot.getModel().contains("_PWS")){
                mRobot.setType(Robot.TYPE_MYPWS);
                mRobot.setSerial(muSerial);
            }
            else
                mRobot.setType(Robot.TYPE_HIDDEN);

			listener.onValidationCompleted();
			return;
		}


		// Serials with 'W' at index 6 never reach Parse: 'A' at index 7 gives Wave 300, while 'B'
		// or 'C' gives TYPE_WAVE150200 with the description Wave.
		if (muSerial.charAt(6) == 'W'){
			if (muSerial.charAt(7) == 'A'){
				mRobot.setType(Robot.TYPE_WAVE300); // Wave 300
                mRobot.setSerial(muSerial);
                mRobot.setDescription("Wave 300");
                DolphinDataManager.getInstance().setmDolType(3333);
                listener.onValidationCompleted();
            }

			else if (muSerial.charAt(7) == 'B' || muSerial.charAt(7) == 'C') {
                mRobot.setType(Robot.TYPE_WAVE150200);
                mRobot.setSerial(muSerial);
                mRobot.setDescription("Wave");
                DolphinDataManager.getInstance().setmDolType(3334);
                listener.onValidationCompleted();
            }
            else if (muSerial.contains("WavePS")){
                mRobot.setType(Robot.TYPE_WAVE150200);
                mRobot.setSerial(muSerial);
                mRobot.setDescription("Wave");
                DolphinDataManager.getInstance().setmDolType(3334);
                listener.onValidationCompleted();
            }
            else {
                mRobot.setType(Robot.TYPE_HIDDEN);
                listener.onValidationCompleted();
            }




		}
		else {

			Log.d("Validation","Checking if robot with: " + muSerial);
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
			++counter;
			query.whereEqualTo("CurrentMUSerial", muSerial);
			// include makes the ModelId pointer arrive with its data, so getParseObject("ModelId")
			// below returns a filled model without a second query.
			query.include("ModelId");
			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> objects, ParseException e) {

					if (e == null){
						// No robot record, so the serial is looked up again as a bare motor unit.
						if (objects.size() <= 0){
							Log.d("Validation","Checking if MU with: " + muSerial);
							ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");
							query.whereEqualTo("MUSerial", muSerial);
							query.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> objects,
										ParseException e) {
									if (e == null){

										if (objects.size() <= 0){
											Log.d("Validation","No match found - Hidden: " + muSerial);
											// With no match, an online check gives TYPE_MU and an
											// offline one gives TYPE_HIDDEN plus an analytics
											// event. Inside this callback, this.getClass() is the
											// anonymous FindCallback, so that class name is
											// reported.
											if (hasInternet){
												mRobot.setType(Robot.TYPE_MU);
											}
											else{
												Log.d("Validation","No match found - Hidden: " + muSerial);
												Analytics.foundAndNotExistsRobotEvent(this.getClass().getName(), mRobot.getMUSerial());
												mRobot.setType(Robot.TYPE_HIDDEN);
											}
										}
										else{
											Log.d("Validation","Match found - MU: " + muSerial);
											mParseObject = objects.get(0);
											try {
												// fetchIfNeeded blocks the callback thread; if it
												// fails, brand and date are still read from whatever
												// data the query returned.
												mParseObject.fetchIfNeeded();
											} catch (ParseException e1) {
												e1.printStackTrace();
												mConnectionIssue = true;
											}
											mRobot.setBrand(mParseObject.getString("brand"));
											// When offline the type is not set here, so the robot
											// keeps the type it had before validate.
											if (hasInternet){
												mRobot.setType(Robot.TYPE_MU);
											}
											mRobot.setManufactureDate(MyDateUtils.getDateForCalendar(mParseObject.getString("LastFirmWareUpdated")));
										}

										listener.onValidationCompleted();

									}
									else{
										mRobot.setType(Robot.TYPE_CANT_CONNECT);
										Analytics.foundAndNotExistsRobotEvent(this.getClass().getName(), mRobot.getMUSerial());
										listener.onValidationCompleted();
									}
								}
							}); // End MU validation

						} // End match found
						else{

							Log.d("Validation","Match found - robot: " + muSerial);
							mParseObject = objects.get(0);
							// This placeholder is overwritten by the ModelId pointer below, so
							// modelData ends up null when the record has no model.
							modelData = ParseObject.create("Dolphins1");
							try {
								mParseObject.fetchIfNeeded();
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
							modelData = mParseObject.getParseObject("ModelId");

							// A robot is kept only when its model has an image. Online, the brand
							// must also equal pentair ignoring case, and only then does
							// readDolphinInfo copy the image, description and flags. Offline, any
							// such robot becomes TYPE_ROBOT without those details.
							if (modelData != null && modelData.has("Image")){

								if (hasInternet){
									if(!mParseObject.get("brand").toString().equalsIgnoreCase("pentair"))
									{
										mRobot.setType(Robot.TYPE_HIDDEN);
									}

									else{
										LogUtil.i("SET TYPE TYPE_ROBOT brand");
                                        mRobot.setType(Robot.TYPE_ROBOT);
										readDolphinInfo(modelData);
									}
								}
								else{ // No connection
									LogUtil.i("SET TYPE TYPE_ROBOT brand hasInternetConnection");
                                    mRobot.setType(Robot.TYPE_ROBOT); // General robot
								}

							}
							else{ // No model image: not supported
								mRobot.setType(Robot.TYPE_HIDDEN);
							}

							listener.onValidationCompleted();
						}
					}
					else{
						// A failed first query marks the robot TYPE_CANT_CONNECT, and the listener
						// is still called so waiting callers can continue.
						mRobot.setType(Robot.TYPE_CANT_CONNECT);
						listener.onValidationCompleted();
					}
				}
			}); // End validation
		}
	}
	
	private boolean isSerialMU(String serial){
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");
		query.whereStartsWith("MUSerial", serial.substring(0, 5));
		List<ParseObject> list;
		try {
			list = query.find();
		} catch (ParseException e) {
			e.printStackTrace();
			mConnectionIssue = true;
			return false;
		}
		if (list.size() == 0)
			return false;
		else{
			mParseObject = list.get(0);
			try {
				mParseObject.fetch();
			} catch (ParseException e) {
				e.printStackTrace();
				mConnectionIssue = true;
				return false;
			}
			return true;
		}
	}
	
	
	
	/**
	 * Copies the model's image and description, and the robot record's serial, part name, flags
	 * and date, onto mRobot. It relies on mParseObject already holding the matched robot record.
	 */
	private void readDolphinInfo(ParseObject model){

		if (model != null) {
			mImageUrl = model.getString("Image");
			final String description = model.getString("ModelDescription");
			mRobot.setImage(mImageUrl);
			mRobot.setDescription(description);
			// Read data from parse object
			mRobot.setSerial(mParseObject.getString("RobotSerial"));
			mRobot.setPartName(mParseObject.getString("PartName"));
			mRobot.setWeeklyRepeaterStatus(mParseObject.getBoolean("WeeklyRepeater"));
			mRobot.setFilterBagStatus(mParseObject.getBoolean("FilterBag"));
			mRobot.setIsLedAllowedStatus(mParseObject.getBoolean("LedAllowed"));
			mRobot.setmCust("CUST");

			mRobot.setManufactureDate(MyDateUtils.getDateForCalendar(mParseObject.getString("LastFirmWareUpdated")));

		}
	};


	/**
	 * Returns an empty map when no record is held. Otherwise it always returns the same six keys,
	 * each read with getBoolean, so a missing column gives false.
	 */
	public HashMap<String, Boolean> getFeatures(){

		// The method to parse features from parseObject of robot
		HashMap<String, Boolean> features = new HashMap<String, Boolean>();
		if (mParseObject == null)
			return features;

		features.put("ledAllowed", mParseObject.getBoolean("LedAllowed"));
		features.put("cleanModePro", mParseObject.getBoolean("CleanModePro"));
		features.put("cleanMode", mParseObject.getBoolean("CleanMode"));
		features.put("weeklyTimer", mParseObject.getBoolean("WeeklyTimer"));
		features.put("delayMode", mParseObject.getBoolean("DelayMode"));
		features.put("cycle", mParseObject.getBoolean("CycleSelector"));

		return features;
	}
	
	public void clear(){
		removeSavedRobot();
			
	}
	
	
	/**
	 * Unpins the previous robot first, so the local store holds at most one robot and one model.
	 * Then it pins the current record and, for TYPE_ROBOT, its model. When no record is held, only
	 * the unpin happens.
	 */
	public void saveObject(){
		
		removeSavedRobot(); // Removes saved robot from local memory 
		
		 if (mParseObject == null)
			 return;
		 try {

			mParseObject.pin(); // Adds the specific robot to local data store
			if (mRobot.getType() == Robot.TYPE_ROBOT)
				modelData.pin(); // Adds the specific model to local data store
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unpins the first Dolphins1 object and the first Models1 object in the local datastore. When
	 * none is stored, getFirst throws, and the exception is printed and ignored.
	 */
	public void removeSavedRobot(){ // Removes robot model and the specific robot from saved data
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
        query.fromLocalDatastore();
        try {
			query.getFirst().unpin();
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        query = ParseQuery.getQuery("Models1");
        query.fromLocalDatastore();
        try {
			query.getFirst().unpin();
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
	}
	
	
	/**
	 * Lets a caller supply a record, such as one read back from the local datastore, so
	 * getFeatures and saveObject work without calling validate.
	 */
	public void setParseObject(ParseObject p){
		mParseObject = p;
	}
	

}
