/*
 * Shows the robots found by a scan in a list, and turns a tap, or a match with the robot saved in
 * Parse, into a selection that is passed to the registered Listener. setData feeds a scan result
 * into validateRobots. That method validates each robot through a callback, except MU and IoT
 * types, and sorts it into the shown list (mFinalData) or into mUnknownData. finishValidation runs
 * after each robot. The first allowed call of a run drops robots from the previous run that were
 * not reported again, points mData at mFinalData and reports the count through
 * DataValidationCompletedListener.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.activities.MainActivity;
import com.cymeria.mydolphin.adapters.RobotsFoundListAdapter;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.FeaturesValidation;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.Utils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewRobotsFound {
	private View mView;
	private TextView mFoundRobotsTitle;
	private RobotsFoundListAdapter mRobotsFoundListAdapter;
	private ListView mListView;
	/**
	 * True while the first-time connection error dialog is up, so further failing robots neither
	 * show a second copy nor re-enable finishing.
	 */
	private boolean mShowingPopup = false;
	private ArrayList<Robot> mData = new ArrayList<Robot>();
	private ArrayList<Robot> mUnknownData = new ArrayList<Robot>();
	private ArrayList<Robot> mFinalData = new ArrayList<Robot>(); // all robots
	private HashMap<String, Robot> mTempData = new HashMap<String, Robot>();// final - valid
	private HashMap<String, Robot> mValidatedRobots = new HashMap<String, Robot>(); // saves all validated
	/**
	 * False while that dialog waits for Retry; finishValidation calls from validated robots then
	 * do nothing, so the list is not rebuilt until a later robot resets the flag.
	 */
	private boolean mAllowFinishValidation = true;
	private Listener mListener;
	private Context mContext;
	/**
	 * Set only through canDisplayNotValidatedApps; once true, robots that cannot connect are
	 * listed even in MyDolphin mode instead of being kept as unknown.
	 */
	protected boolean displayNotValid = false;
	private int mFinishedValidatingNum;
	/**
	 * Shared with the adapter through setMap; nothing in this class writes to it.
	 */
	private final HashMap<String, Robot> robotMap = new HashMap<>();
	private boolean isRobotCounterUpdated = false;
	private NetworkManager networkManager;

	public ViewRobotsFound(final Context context, View view) {
		this.mView = view;

		mFoundRobotsTitle = view.findViewById(R.id.found_robots_title);
		mListView = view.findViewById(R.id.list_view);
		mContext = context;
		networkManager = NetworkManager.getInstance(context);
		mRobotsFoundListAdapter = new RobotsFoundListAdapter(context, networkManager);
		mRobotsFoundListAdapter.setMap(robotMap);
		mListView.setAdapter(mRobotsFoundListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View _view, final int position, long id) {
				Robot robot = (Robot) mRobotsFoundListAdapter.getItem(position);
				// IoT pool robots skip selectRobot, so this tap neither sets them on
				// FeaturesValidationManager nor fetches their Parse settings.
				if(robot.getType()==Robot.TYPE_IOTPWS || robot.getType()==Robot.TYPE_IOT_WITH_MU){
					if (null != mListener) {
						mListener.onItemClicked(position,robot,false);
					}
					return;
				}
				// A connection state of 0 shows the weak-connection warning first; the robot is
				// selected only when OK is pressed.
				if (robot.getmRobotConnectionState()==0){
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(networkManager.translateString(mContext.getString(R.string.weak_connection_to_robot)));
					builder.setPositiveButton(networkManager.translateString(mContext.getString(R.string.ok)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							selectRobot(position, false, null);
						}
					});
					builder.show();
				} else {
					selectRobot(position, false, null);
				}
			}

		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state resets the shared Parse call counter in MainActivity
				// and broadcasts scan_event through LocalBroadcastManager.
				MainActivity.parseCallCounter = 0;
				Intent intent = new Intent("scan_event");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	public int getListViewSize() {
		return mRobotsFoundListAdapter != null ? mRobotsFoundListAdapter.getCount() : 0;
	}
	public int getActualListSize() {
		// Unlike getListViewSize, this asks the ListView, whose count also includes any header or
		// footer views.
		return mListView != null ? mListView.getCount() : 0;
	}

	public String getRobotMUSerial() {
		// Pairs with the ownedUnknown flag of onValidationDone, which is true only when exactly
		// one robot is held as unknown.
		return !mUnknownData.isEmpty() ? mUnknownData.get(0).getMUSerial() : "";
	}

	public void canDisplayNotValidatedApps() {
		displayNotValid = true;
	}

	public void selectRobot(int position, boolean autoConnect, Robot robot) {

		// When no robot is passed, position must index the adapter's current data.
		if (robot == null)
			robot = (Robot) mRobotsFoundListAdapter.getItem(position);
		// MYPWS robots have their last Parse object cleared and return before the Parse fetches
		// below.
		if (robot.getType() == Robot.TYPE_MYPWS) {
			robot.cleanLastParseObject();
			FeaturesValidationManager.getInstance().setRobot(robot);
			if (null != mListener) {
				mListener.onItemClicked(position, robot, false);
			}
			return;
		}
		// Auto connect comes from validateRobots; the robot takes the saved Parse object and model
		// before it is set as current.
		if (autoConnect && robot.getType() != Robot.TYPE_MU) {
			robot.setParseObject(FeaturesValidationManager.getInstance().getSavedParseObject());
			robot.setModel(FeaturesValidationManager.getInstance().getSavedModelObject());
			FeaturesValidationManager.getInstance().setRobot(robot);
		}
		NetworkManager.fetchCycleTimesFromParse(robot.getPartName());
		NetworkManager.fetchExcludeCleaningModeFromParse(robot.getPartName());
		// Only in MyDolphin mode does an MU turn on pro mode and get its serial stored; saveMU is
		// skipped when the same serial is already saved.
		if (robot.getType() == Robot.TYPE_MU) {
			FeaturesValidationManager.getInstance().setRobot(robot);
			if (DolphinDataManager.getInstance().isMyDolphine()) {
				DolphinDataManager.getInstance().setProMode(true);
				FeaturesValidationManager.getInstance().updateSavedRobotInParse(robot.getMUSerial(), mContext);
				if (Utils.getSavedMU(mContext) == null || !Utils.getSavedMU(mContext).equals(robot.getMUSerial())) {
					Utils.saveMU(robot.getMUSerial(), mContext);
				}
			}
		} else if (robot.getType() == Robot.TYPE_ROBOT) {
			FeaturesValidationManager.getInstance().setRobot(robot);
			robot.save();
		} else if (!DolphinDataManager.getInstance().isMyDolphine() && robot.getType() == Robot.TYPE_CANT_CONNECT) {
			FeaturesValidationManager.getInstance().setRobot(robot);
		}
		// shouldAutoConnect is false here even when autoConnect was true.
		if (null != mListener) {
			mListener.onItemClicked(position, robot, false);
		}
	}

	public void clear() {
		// mData may be the list given to setData or, after finishValidation, the same list as
		// mFinalData, so clearing it empties those too; mUnknownData and the validation maps are
		// kept.
		mData.clear();
		mFinalData.clear();
		mRobotsFoundListAdapter.setData(mData);
	}

	public void setData(ArrayList<Robot> data, DataValidationCompletedListener listener) {
		// A null list clears the current mData in place. Without a listener the data is only
		// stored: nothing is validated and the adapter is not updated.
		if(data==null){
			mData.clear();
		}else {
			this.mData = data;
		}
		if (listener != null) {
			validateRobots(mData, listener);
			updateText();
		}
	}

	public void addRobot(Robot robot) {
		// Robots are matched by ID, so adding an already listed robot changes nothing.
		for (Robot listed :mData){
			if(listed.getID().equals(robot.getID())){
				return;
			}
		}
		mData.add(robot);
		mRobotsFoundListAdapter.setData(mData);
	}

	private void updateText() {
		mFoundRobotsTitle.setText(networkManager.translateString(mContext.getResources().getString(R.string.please_select_dolphin)));
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	public Listener getListener() {
		return this.mListener;
	}

	/**
	 * Every call in this class passes false for shouldAutoConnect.
	 */
	public static interface Listener {
		void onItemClicked(int position, Robot robot, boolean shouldAutoConnect);
	}

	/**
	 * mTempData starts as the listed robots that are not already being validated, which are the
	 * candidates for removal. For example, with {A,B} listed and a scan of {A,C},
	 * checkForDuplicates removes A from it and finishValidation drops B, leaving {A,C}.
	 */
	private void validateRobots(final ArrayList<Robot> robots, final DataValidationCompletedListener listener) {
		final ParseObject lastSavedRobot= FeaturesValidationManager.getInstance().getSavedParseObject();
		FeaturesValidationManager.getInstance().getSavedModelObject();
		mFinishedValidatingNum = 0;
		mTempData = new HashMap<String, Robot>();
		for(Robot robot : mFinalData){
			if(!mValidatedRobots.containsKey(robot.getID())){
				mTempData.put(robot.getID(), robot);
			}
		}

		// Marking each robot before its result arrives protects it from pruning. MU and IoT robots
		// finish inside this loop, so a finish there only sees robots up to the current index.
		for (int i = 0; i < robots.size(); ++i) {
			final Robot robot = robots.get(i);
			mValidatedRobots.put(robot.getID(),robot);
			final int currentPos = i;
			if (robot.getType() != Robot.TYPE_MU&&robot.getType()!=Robot.TYPE_IOTPWS&&robot.getType()!=Robot.TYPE_IOT_WITH_MU) {
				robot.validate(mContext, new FeaturesValidation.RobotValidationListener() {
					@Override
					public void onValidationCompleted() {
						// With a saved robot, a validated robot whose MU serial is not yet listed
						// goes straight into the adapter. A ROBOT or CANT_CONNECT robot matching
						// the saved CurrentMUSerial is auto-selected.
						if(lastSavedRobot != null) {
							boolean isNewRobot = true;
							for (Robot savedRobot: mFinalData){
								if(savedRobot.getMUSerial().equals(robot.getMUSerial())){
									isNewRobot = false;
								}
							}
							if (isNewRobot) {
									mRobotsFoundListAdapter.add(robot);
							}
							LogUtil.d(ViewRobotsFound.class.getSimpleName() + " Found robot type: " + robot.getType());
							LogUtil.d(ViewRobotsFound.class.getSimpleName() + " Found robot type: " + robot.getMUSerial());
							// If validation leaves the type as MU, the callback returns here,
							// skipping the duplicate check and finishValidation for this robot.
							if (robot.getType() == Robot.TYPE_MU) {
								return;
							} else if (robot.getType() == Robot.TYPE_ROBOT) {
								if (robot.getMUSerial().equals(lastSavedRobot.getString("CurrentMUSerial"))) {
									//auto connect
									LogUtil.i(ViewRobotsFound.class.getSimpleName() + " Auto connect robot type: " + robot.getType());
									LogUtil.i(ViewRobotsFound.class.getSimpleName() + "Auto connect robot type: " + robot.getMUSerial());
									Analytics.autoConnectRobotEvent(getClass().getName(), robot.getMUSerial());
									// The robot is passed directly after 100 ms on the global
									// handler, so currentPos is only forwarded to the listener.
									GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
										@Override
										public void run() {
											selectRobot(currentPos, true, robot);
										}
									}, 100);
								}
							} else if (robot.getType() == Robot.TYPE_CANT_CONNECT) {
								if (robot.getMUSerial().equals(lastSavedRobot.getString("CurrentMUSerial"))) {
									// auto connect
									LogUtil.i(ViewRobotsFound.class.getSimpleName() + " Auto connect robot type: " + robot.getType());
									LogUtil.i(ViewRobotsFound.class.getSimpleName() + "Auto connect robot type: " + robot.getMUSerial());
									Analytics.autoConnectRobotEvent(getClass().getName(), robot.getMUSerial());
									GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
										@Override
										public void run() {
											selectRobot(currentPos, true, robot);
										}
									}, 100);
								}

							}
						}else if(robot.getType()==Robot.TYPE_CANT_CONNECT&&DolphinDataManager.getInstance().isMyDolphine()){
							// With no saved robot, a robot that cannot connect in MyDolphin mode
							// blocks finishing. Retry reruns validation on the same list and
							// listener.
							mAllowFinishValidation=false;
							AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
							builder.setTitle("Error");
							builder.setMessage(NetworkManager.getInstance(mContext).translateString(mContext.getResources().getString(R.string.no_connection_firt_time)));
							builder.setCancelable(true);

							builder.setPositiveButton(
									"Retry",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.dismiss();
											mShowingPopup=false;
											validateRobots(robots, listener);

										}
									});
							// Closing it by back or an outside tap lets a later failure show it again.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									mShowingPopup=false;
								}
							});
							if(!mShowingPopup) {
								mShowingPopup = true;
								builder.show();
							}
						}else if(!mShowingPopup){
							// Reached only when no robot is saved and no dialog is showing.
							mAllowFinishValidation=true;
						}
						// HIDDEN robots always go to mUnknownData. CANT_CONNECT robots are listed
						// outside MyDolphin mode or after canDisplayNotValidatedApps, and are
						// otherwise kept as unknown without a duplicate check.
						if(robot.getType()==Robot.TYPE_CANT_CONNECT||robot.getType()==Robot.TYPE_HIDDEN){
							if((robot.getType()==Robot.TYPE_CANT_CONNECT&&displayNotValid)||(!DolphinDataManager.getInstance().isMyDolphine()&&robot.getType()==Robot.TYPE_CANT_CONNECT)){
								checkForDuplicates(robot, listener);
							}else{
								mUnknownData.add(robot);
							}
						}else{
							checkForDuplicates(robot, listener);
						}
						// Called after every validated robot, but only the first allowed call of a
						// run prunes, because it clears mTempData and mValidatedRobots.
						finishValidation(mAllowFinishValidation, listener);
					}

				});
			}
			else {
				// MU and IoT robots are listed without validation and finish at once, bypassing
				// the popup flag.
				checkForDuplicates(robot, listener);
				finishValidation(true,listener);
			}
		}
	}

	/**
	 * A robot already listed is taken out of mTempData, so pruning keeps it. onUpdateCount gets
	 * the list size after every call, including duplicates.
	 */
	private boolean checkForDuplicates(Robot robot, DataValidationCompletedListener listener) {
		boolean isNew = true;
		for(Robot existing : mFinalData){
			if(existing.getID().equals(robot.getID())){
				isNew=false;
				break;
			}
		}
		if(isNew){
			mFinalData.add(robot);
		} else {
			mTempData.remove(robot.getID());
		}
		listener.onUpdateCount(mFinalData.size());
		return isNew;
	}

	/**
	 * Leftovers in mTempData are removed unless still marked in mValidatedRobots. mData then
	 * becomes the same list as mFinalData, so later changes to either show in both.
	 */
	private void finishValidation(boolean allowFinish, DataValidationCompletedListener listener) {
		if (allowFinish) {
			for(String key : mTempData.keySet())
				if (!mValidatedRobots.containsKey(key)) // found in this run, maybe still validating
					mFinalData.remove(mTempData.get(key));
			mTempData.clear();
			mValidatedRobots.clear();
			mData = mFinalData;
			mRobotsFoundListAdapter.setData(mData);
			// For example, a scan that yields only one HIDDEN robot and leaves nothing listed
			// reports ownedUnknown as true.
			boolean isUnknown = (mListView.getCount() == 0 && mUnknownData.size() == 1);
			listener.onValidationDone(mListView.getCount(), isUnknown);
		}
	}

	public void invalidateList() {
		// Tells the ListView its current data is no longer valid.
		mRobotsFoundListAdapter.notifyDataSetInvalidated();
	}

	/**
	 * onUpdateCount fires for each robot added or confirmed; onValidationDone fires from each
	 * allowed finishValidation, possibly several times per run.
	 */
	public interface DataValidationCompletedListener {
		void onValidationDone(int count, boolean ownedUnknown);
		void onUpdateCount(int count);
	}
}
