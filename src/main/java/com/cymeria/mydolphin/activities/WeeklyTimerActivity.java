/*
 * Edits the robot's weekly schedule of start times and sends it over BLE. onCreate asks the device
 * for the weekly program and the repeat flag, shows a progress dialog for at most 30 seconds, and
 * fills the screen from a copy of the data manager's timer data held in mData. Tapping a day in
 * the list flips to a time picker whose result is written back into mData. When the screen closes,
 * finish compares mData, the timer switch and the repeat checkbox with the manager's stored
 * values. Any difference is classified as DATA, REPEATER or BOTH and, after a yes/no dialog,
 * saveChanges stores it and sends it to the device.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.adapters.WeeklyDelayDaysAdapter;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.MyDateUtils;
import com.cymeria.mydolphin.util.Utils;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewDayTimePicker;
import com.cymeria.mydolphin.views.ViewWeeklyTimerStatus;

import java.util.Calendar;

public class WeeklyTimerActivity extends AppActivity {
	/**
	 * Registered in onCreate and removed in onDestroy.
	 */
	private BleCallback mBleCallback = new BleCallbackInstnce();

	private ProgressDialog mProgressBar;
	private ViewFlipper mViewFlipper;
	private ViewWeeklyTimerStatus mViewWeeklyTimerStatus;
	private View mDisabledCover;
	private WeeklyDelayDaysAdapter mAdapter;
	private ViewDayTimePicker mViewDayTimePicker;
	private ListView mListView;
	private WeeklyTimerData mData;
	/**
	 * Posted 30 seconds after creation and cancelled in onDestroy.
	 */
	private Runnable mDialogTimeoutDismisser;
	private TimerStatusListener mTimerStatusListener;

	/**
	 * Tells saveChanges which parts of the edits to send: the day program, the repeat flag, or
	 * both.
	 */
	private enum Changes{
		DATA, REPEATER, BOTH
	}
	/**
	 * Set once at the end of onCreate and used only to choose the confirmation message in finish.
	 */
	private boolean isInDelay = false;
	/**
	 * Updated by the repeat checkbox listener and reread from the checkbox at the start of finish.
	 */
	private boolean repeaterState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_weekly_timer);
		checkIsBagIconHide();
		bindToDataUpdateService();

		Analytics.enterWeeklyTimerScreenEvent(getClass().getName());

		mDisabledCover = findViewById(R.id.disable_cover);
		// Swallow touches so the controls underneath stay inactive while the timer is off
		mDisabledCover.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		mViewWeeklyTimerStatus = new ViewWeeklyTimerStatus(findViewById(R.id.weekly_timer_status_view_ref));
		mTimerStatusListener = new TimerStatusListener();
		mViewWeeklyTimerStatus.setListener(mTimerStatusListener);
		mViewFlipper = findViewById(R.id.view_flipper);
		// Replies arrive through mBleCallback: onGetWeeklyProgram and onGetWeeklyRepeat.
		mBLEManager.getWeeklyProgram();
		mBLEManager.getWeeklyRepeat();

		mViewWeeklyTimerStatus.setTimerSwitchOn(mDolphinDataManager.isWeeklyTimerEnabled());
		mDisabledCover.setVisibility(mViewWeeklyTimerStatus.isTimerSwitchOn() ? View.GONE : View.VISIBLE);

		mAdapter = new WeeklyDelayDaysAdapter();
		mListView = findViewById(R.id.weekly_timer_days_view_ref);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				// Maps the list position to a device day and loads the picker with that day's
				// current time from mData.
				int day = mAdapter.getDay(position);
				mViewDayTimePicker.setData(day, mData.getDayName(day), mData.getDayTime(day));
				mViewFlipper.showNext();
				mViewWeeklyTimerStatus.setVisibility(View.INVISIBLE);
			}
		});

		mViewDayTimePicker = new ViewDayTimePicker(findViewById(R.id.weekly_timer_day_time_set_ref));
		mViewDayTimePicker.setListener(new ViewDayTimePicker.Listener()
		{
			@Override
			public void onSetClicked(int day, Time time)
			{
				mData.setDay(day, time);
				mViewFlipper.showPrevious();
				mAdapter.notifyDataSetChanged();
				mViewWeeklyTimerStatus.setVisibility(View.VISIBLE);

				// Setting a time turns the switch on and removes the cover. A null time leaves the
				// switch as it was.
				if (time != null)
				{
					mViewWeeklyTimerStatus.setTimerSwitchOn(true);
					mDisabledCover.setVisibility(View.GONE);
				}
			}
		});


		mDialogTimeoutDismisser = new DialogTimeoutDismisser();
		// If no program reply has dismissed the progress dialog within 30 seconds,
		// DialogTimeoutDismisser closes the screen.
		GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, 30*1000);
		mProgressBar = DialogFactory.getInstance().createProgressDialog(getContext());
		mProgressBar.show();
		mBLEManager.addBleListener(mBleCallback);

		// Fills the screen now from stored data. onGetWeeklyProgram calls this again while the
		// progress dialog is still showing.
		updateView();

		isInDelay = mDolphinDataManager.isDelayTimeExists();
	}

	private void updateView() {
		mViewWeeklyTimerStatus.setTimerSwitchOn(mDolphinDataManager.isWeeklyTimerEnabled());
		mDisabledCover.setVisibility(mViewWeeklyTimerStatus.isTimerSwitchOn() ? View.GONE : View.VISIBLE);

		// Edits go only into this copy. finish detects changes by comparing it with the manager's
		// data, and saveChanges is what stores it.
		mData = mDolphinDataManager.getWeeklyTimerData().clone();
		mAdapter.setData(mData);

		String[] versionArr=null;
		String psVersion=mDolphinDataManager.getmPSver();


		Log.d("","Nexus, WeeklyTimer power: "+psVersion);


		// A three-part version such as "8.6.2" becomes "8.6". versionArr keeps the split parts for
		// the check below.
		if(psVersion!=null && !psVersion.equals(null)){
			versionArr=psVersion.split("\\.");
			if(versionArr.length == 3){
				psVersion = versionArr[0] + "." + versionArr[1];
			}
		}


		// The weekly repeat option is only shown for power supply versions 8.6 and above
		try {
			if (psVersion != null && !psVersion.equals(null)) {
				// Examples: "8.6" has major 8 and minor 6, so the row is shown. "8.5" hides it,
				// "9.0" shows it and "7.9" hides it. A non-numeric part or a missing minor throws,
				// is caught below, and leaves the row's visibility unchanged.
				if (versionArr != null && Integer.parseInt(versionArr[0]) == 8) {
					if (Integer.parseInt(versionArr[1]) >= 6) {
						findViewById(R.id.repeatWeeklyLayout).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.repeatWeeklyLayout).setVisibility(View.GONE);
					}
				} else if (Integer.parseInt(versionArr[0]) > 8) {
					findViewById(R.id.repeatWeeklyLayout).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.repeatWeeklyLayout).setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			LogUtil.e("Version returned as Letter instead of Integer");
		}

	}



	private void saveChanges(Changes flag) {
		// DATA and BOTH store the edited copy in the manager; REPEATER leaves the stored program
		// alone.
		if (flag !=Changes.REPEATER) {
			mDolphinDataManager.setWeeklyTimerData(mData);
		}

		// The timer counts as enabled only when the switch is on and at least one day is set.
		boolean weeklyTimerEnabled = mViewWeeklyTimerStatus.isTimerSwitchOn() && mData.isEmpty() == false;
		Log.d("", "Weekly weeklyTimerEnabled =  "+weeklyTimerEnabled);

		// The stored and new states are both off, so no program is sent. If the switch is on,
		// which here means every day is empty, only the repeat flag is sent and reread after 2
		// seconds.
		if ((!mDolphinDataManager.isWeeklyTimerEnabled() && weeklyTimerEnabled == false))
		{
			if(mViewWeeklyTimerStatus.isTimerSwitchOn()){
				mBLEManager.setWeeklyRepeat(repeaterState);
				GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mBLEManager.getWeeklyRepeat();
					}
				},2000);
			}
			return;
		}

		mDolphinDataManager.setWeeklyTimerEnabled(weeklyTimerEnabled);
		if (weeklyTimerEnabled)
		{
			switch (flag) {
				case BOTH:
					mDolphinDataManager.setPS_state(ConfigParamsRead.PS_state.hold);
					mBLEManager.setWeeklyProgram(mData);
					mBLEManager.setWeeklyRepeat(repeaterState);
					saveInPref(mData);
					break;

				case REPEATER:
					mBLEManager.setWeeklyRepeat(repeaterState);
					break;

				case DATA:
					mDolphinDataManager.setPS_state(ConfigParamsRead.PS_state.hold);
					mBLEManager.setWeeklyProgram(mData);
					saveInPref(mData);
					break;
			}
		}
		else{
			// Disabling sends an empty program. The power supply state becomes hold if a delay
			// time is set, otherwise off, and off also turns the robot off.
			ConfigParamsRead.PS_state state= mDolphinDataManager.getDelayTime() == 0 ? ConfigParamsRead.PS_state.off : ConfigParamsRead.PS_state.hold;

			mDolphinDataManager.setPS_state(state);

			mBLEManager.setWeeklyProgram(new WeeklyTimerData());
			if (state == ConfigParamsRead.PS_state.off)
			{
				mBLEManager.turnOffRobot();
			}
		}


		// Rereads the repeat flag after 2 seconds so that onGetWeeklyRepeat syncs the checkbox and
		// the manager's flag with the device.
		GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mBLEManager.getWeeklyRepeat();
			}
		},2000);
	}

	private void saveInPref(WeeklyTimerData data)
	{
		SharedPreferences shared = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		// Stores both the time-until text and the formatted date of the nearest upcoming scheduled
		// start.
		Calendar nextOperationDate = getNextOperationDate(data);
		String resText = MyDateUtils.getTimeDiff(nextOperationDate, Calendar.getInstance());
		shared.edit().putString("weeklyTimerText", resText).apply();
		shared.edit().putString("weeklyNextOperation", Utils.setProperDate(nextOperationDate.getTime().getTime())).apply();
	}

	@Override
	public void finish()
	{
		// Read before the comparisons below, so an unsaved checkbox change is counted.
		repeaterState=mViewWeeklyTimerStatus.isRepeatCheckboxOn();

		// On the day picker page, Back returns to the list instead of closing; the progress that
		// onBackPressed shows is closed with it.
		if (mViewFlipper.getCurrentView() != mViewFlipper.getChildAt(0))
		{
			mViewFlipper.showPrevious();
			mViewWeeklyTimerStatus.setVisibility(View.VISIBLE);
			mProgressBar.dismiss();
		}
		else
		{
			Changes pendingChange = Changes.DATA;
			// Closes without asking when the program is unchanged, the repeat flag matches, and
			// either no day is set or the switch matches the stored enabled state.
			if (mData.equals(mDolphinDataManager.getWeeklyTimerData()) &&
					(mData.isEmpty() == true ||
							mDolphinDataManager.isWeeklyTimerEnabled() == mViewWeeklyTimerStatus.isTimerSwitchOn()) 	&&
					repeaterState== DolphinDataManager.getInstance().isWeeklyTimerRepeatEnabled())
			{
				super.finish();
			}
			else
			{
				// cnt counts the changed categories. A program or switch change alone gives DATA,
				// a repeat change alone gives REPEATER, and both give cnt 2 and BOTH.
				int cnt=0;
				if (!mData.equals(mDolphinDataManager.getWeeklyTimerData()) ||
					mDolphinDataManager.isWeeklyTimerEnabled() != mViewWeeklyTimerStatus.isTimerSwitchOn())
				{
					cnt=1;
					pendingChange=Changes.DATA;
				}
				if(repeaterState!= DolphinDataManager.getInstance().isWeeklyTimerRepeatEnabled()) {
					cnt++;
					pendingChange=Changes.REPEATER;
				}
				if(cnt==2){
					pendingChange=Changes.BOTH;
				}

				final Changes change = pendingChange;
				String msg =isInDelay? getString(R.string.change_timer_are_you_sure_message_2): getString(R.string.change_timer_are_you_sure_message);
				DialogFactory.getInstance().createYesNoDialog(this, msg, new Callback()
				{
					@Override
					public void onComplete(Object data, Error error)
					{
						// Answering no keeps the screen open with the edits unsaved, and closes the
						// progress that onBackPressed shows.
						boolean shouldSave = (Boolean) data;
						if (shouldSave)
						{
							saveChanges(change);
							// The delay time is cleared only after saveChanges, which reads it to
							// choose between the off and hold states.
							mDolphinDataManager.setDelayTime(0);
							WeeklyTimerActivity.super.finish();
						}
						else
						{
							mProgressBar.dismiss();
						}
					}
				}).show();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mDialogTimeoutDismisser != null)
		{
			GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
		}
		mBLEManager.removeBleListener(mBleCallback);
		if (mProgressBar != null)
		{
			mProgressBar.dismiss();
		}

		try {
			// Any failure from unbinding is ignored so that super.onDestroy still runs.
			unbindService(this);
		}catch (Exception e){}
		super.onDestroy();
	}

	@Override
	public void onServiceUpdateStatus(){
		super.onServiceUpdateStatus();
	}

	@Override
	public void onStateClick(ConfigParamsRead.PS_state state)
	{
		super.onStateClick(state);
		// Switches the weekly timer off and closes through super.finish, which skips this class's
		// save prompt.
		mViewWeeklyTimerStatus.setTimerSwitchOn(false);
		mDisabledCover.setVisibility(View.VISIBLE);
		mDolphinDataManager.setWeeklyTimerEnabled(false);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Shown before super.onBackPressed reaches finish. Paths there that keep the screen open
		// dismiss it, and onDestroy dismisses it otherwise.
		mProgressBar.show();
		Log.d("","mProgressBar show");
		super.onBackPressed();
	}

	private class TimerStatusListener implements ViewWeeklyTimerStatus.Listener
	{
		@Override
		public void onTimerSwitchClicked(boolean on)
		{
			if (on)
			{
				mDisabledCover.setVisibility(View.GONE);
			}
			else
			{
				mDisabledCover.setVisibility(View.VISIBLE);

				// Turning the timer off while the picker is open also returns to the day list.
				if (mViewFlipper.getCurrentView() != mViewFlipper.getChildAt(0))
				{
					mViewFlipper.showPrevious();
					mViewWeeklyTimerStatus.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onRepeatCheckboxClicked(boolean isChecked)
		{
			// Only recorded here; the device receives it when saveChanges runs.
			repeaterState=isChecked;
		}
	}

	private class DialogTimeoutDismisser implements Runnable
	{
		@Override
		public void run()
		{
			// Acts only if no program reply has arrived. It calls this class's finish, so the same
			// change check and prompt apply.
			if (!isFinishing() && mProgressBar.isShowing())
			{
				mProgressBar.dismiss();
				finish();
			}
		}
	}

	private class BleCallbackInstnce extends BleCallback
	{
		@Override
		public void onGetWeeklyProgram(WeeklyTimerData data)
		{
			// updateView reloads from the data manager rather than from the data argument. Once
			// the dialog is gone, later replies leave mData and its edits untouched.
			if (mProgressBar != null && mProgressBar.isShowing())
			{
				mProgressBar.dismiss();
				updateView();
			}
		}

		@Override
		public void onGetWeeklyRepeat(boolean onoff) {
			super.onGetWeeklyRepeat(onoff);
			// Updates the stored flag that finish compares repeaterState against.
			mViewWeeklyTimerStatus.setRepeatCheckbox(onoff);
			DolphinDataManager.getInstance().setWeeklyTimerRepeatEnabled(onoff);
		}
	}

	/**
	 * Returns the nearest upcoming scheduled operation time, or null if no day is scheduled.
	 * */
	public Calendar getNextOperationDate(WeeklyTimerData timerData)
	{
		Calendar now = Calendar.getInstance();
		Calendar nextOperation = null;


		for (int deviceDayOfTheWeek = 0; deviceDayOfTheWeek < 7; deviceDayOfTheWeek++)
		{
			Time time = timerData.getDayTime(deviceDayOfTheWeek);

			if (time != null)
			{
				int calDayOfTheWeek = WeeklyTimerData.getCalendarDayOfTheWeekFromDeviceDay(deviceDayOfTheWeek);
				// Example: it is Wednesday 10:00 and Monday is set to 09:00. Setting DAY_OF_WEEK
				// moves to Monday of the current calendar week, which is earlier than now, so
				// 604800000 ms (seven days) is added, giving next Monday at 09:00.
				Calendar scheduleTime = Calendar.getInstance();
				scheduleTime.set(Calendar.DAY_OF_WEEK, calDayOfTheWeek);
				scheduleTime.set(Calendar.HOUR_OF_DAY, time.getHour());
				scheduleTime.set(Calendar.MINUTE, time.getMinute());
				scheduleTime.set(Calendar.SECOND, 0);
				scheduleTime.set(Calendar.MILLISECOND, 0);

				// Already passed this week, move it to next week
				if (scheduleTime.getTimeInMillis() < now.getTimeInMillis())
					scheduleTime.setTimeInMillis(scheduleTime.getTimeInMillis() + 604800000);

				Log.d(TAG, "Adding schedule to next operation calc:\n" + scheduleTime.getTime().toString());
				// Across all seven device days, the earliest upcoming time is kept.
				if (nextOperation == null || scheduleTime.getTimeInMillis() < nextOperation.getTimeInMillis())
					nextOperation = scheduleTime;
			}
		}
		return nextOperation;
	}

}
