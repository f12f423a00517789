/*
 * Shows or hides a device status panel inside a given root view, with rows for clean mode, next
 * operation, delay, weekly timer and cycle time. Most setters check the shared DolphinDataManager
 * power-supply state before showing a row. Each setter that shows a row also makes the root
 * visible through show(). The constructor clears the clean-mode and delay rows and then hides the
 * panel, so nothing appears until a setter runs.
 */
package com.calnelix.views;

import android.view.View;
import android.widget.TextView;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.calnelix.R;

public class ViewDeviceScreenInfoOld {

	private TextView mCleanModeText;
	private View mCleanModeWrapper;
	private TextView mNextOperationText;
	private View mNextOperationWrapper;
	private View mDelayModeWrapper;
	private View mWeeklyTimerWrapper;
	private TextView mDelayTitle;
	private View mView;
	private View mCycleTimeWrapper;
	private TextView mCycleTimeText;
	
	/**
	 * The view must contain every id looked up here. hide() runs last because setCleanModeText("")
	 * already calls show() whenever the state is not off.
	 */
	public ViewDeviceScreenInfoOld(View view){
		
		mView=view;
		
		mCleanModeWrapper =view.findViewById(R.id.clean_mode_wrapper);
		mCleanModeText=view.findViewById(R.id.clean_mode_txt);
		
		mNextOperationWrapper=view.findViewById(R.id.next_operation_wrapper);
		mNextOperationText=view.findViewById(R.id.next_operation_txt);
		
		mDelayModeWrapper=view.findViewById(R.id.delay_mode_wrapper);
		mWeeklyTimerWrapper=view.findViewById(R.id.weekly_timer_wrapper);
		
		mDelayTitle=view.findViewById(R.id.txtDelayTitle);

		mCycleTimeWrapper=view.findViewById(R.id.operation_cycle_time_wrapper);
		mCycleTimeText=view.findViewById(R.id.operation_cycle_time_txt);
		
		setCleanModeText("");
		clearDelayMode();
		hide();
	}
	
	/**
	 * Only the hold state changes anything: it shows the root and the delay row. The text is not
	 * written here; setTextInfo sets the row title.
	 */
	public void setDelayText(String delayText){
				if(DolphinDataManager.getInstance().getmPS_state()==ConfigParamsRead.PS_state.hold){
					
				
			    	show();
			    	mDelayModeWrapper.setVisibility(View.VISIBLE);
				}
	}
	
	public void setWeeklyTimerText(String weeklyTimerText){
		
		// The argument must not be null. An empty string hides the row with INVISIBLE, which keeps
		// its layout space, unlike the GONE used by the clear methods.
		if(weeklyTimerText.equals("")){
			mWeeklyTimerWrapper.setVisibility(View.INVISIBLE);
			return ;
		}
		
				if(DolphinDataManager.getInstance().getmPS_state()==ConfigParamsRead.PS_state.hold){
					
				
			       	show();
			        	mWeeklyTimerWrapper.setVisibility(View.VISIBLE);
				}
	}
	
	public void setNextOperationText(String text){
				if(DolphinDataManager.getInstance().getmPS_state()==ConfigParamsRead.PS_state.hold){
			       	show();
			        	mNextOperationText.setText(text);
			        	mNextOperationWrapper.setVisibility(View.VISIBLE);

			}
	}
	
	
	/**
	 * Unlike the other setters, this one ignores the power-supply state. The text gets a ": "
	 * prefix, so "45 min" shows as ": 45 min".
	 */
	public void setCycleTimeText(String text){
		show();
		mCycleTimeText.setText(": "+text);
		mCycleTimeWrapper.setVisibility(View.VISIBLE);
	}
	public void setCleanModeText(String cleaningModeText){
		// Any state other than off shows the root, and a null or empty mode then hides only this
		// row. The off state clears the row without touching the root.
		if(DolphinDataManager.getInstance().getmPS_state()!=ConfigParamsRead.PS_state.off){  	
	       	show();
	       	if(cleaningModeText==null||cleaningModeText.length()==0 ){
	       		mCleanModeText.setText("");
	       		mCleanModeWrapper.setVisibility(View.GONE);
	       	}else{
	       		mCleanModeText.setText(": "+cleaningModeText);
	       		mCleanModeWrapper.setVisibility(View.VISIBLE);
	       	}
		}else{
			mCleanModeText.setText("");
			mCleanModeWrapper.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resets the next-operation, delay and weekly rows but leaves clean mode and cycle time as
	 * they are.
	 */
	public void clearDelayMode(){
		mNextOperationWrapper.setVisibility(View.GONE);  
		mNextOperationText.setText("");
    	mDelayModeWrapper.setVisibility(View.GONE);
    	mWeeklyTimerWrapper.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the cycle time along with the weekly row, as clearDelayModeOnly does with the delay
	 * row.
	 */
	public void clearWeeklyModeOnly() {
		mWeeklyTimerWrapper.setVisibility(View.GONE);
		mCycleTimeWrapper.setVisibility(View.GONE);
		mCycleTimeText.setText("");
	}
	
	public void clearDelayModeOnly() {
		mDelayModeWrapper.setVisibility(View.GONE);
		mCycleTimeWrapper.setVisibility(View.GONE);
		mCycleTimeText.setText("");
	}
	
	public void clearCycleTimeOnly() {
		mCycleTimeWrapper.setVisibility(View.GONE);
		mCycleTimeText.setText("");
	}
	
	public void show(){
		mView.setVisibility(View.VISIBLE);
	}

	public void hide(){
		mView.setVisibility(View.GONE);	
	}
	
	public void setTextInfo(String text){
		mDelayTitle.setText(text);
		
		mDelayModeWrapper.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the shown text, including the ": " prefix added by setCleanModeText, or an empty
	 * string once the row is cleared.
	 */
	public String getCleanMode(){
		return mCleanModeText.getText().toString();
	}

	
	/**
	 * Maps a clean mode to its capitalised string resource id. Null, or a mode without a case,
	 * returns -1, so callers must check the id before resolving it.
	 */
	public int getCleanModeText(ConfigParamsRead.CleanMode cleanMode){
		int stringId=-1;
		if(cleanMode!=null){
			switch (cleanMode) {
			case regular:
				stringId=R.string.regular_mode_capital;
				break;
			case ultraclean:
				stringId=R.string.ultraclean_capital;
				break;
			case floor_only:
				stringId=R.string.floor_only_capital;
				break;
			case fast_mode:
				stringId=R.string.fast_mode_capital;
				break;
			case waterline:
				stringId=R.string.water_line_capital;
				break;
			case line_to:
				stringId=R.string.line_to_capital;
				break;
			case tic_tac:
				stringId=R.string.tic_tac_capital;
				break;
			default:
				break;
			}
		}
		return stringId;		
	}
	

	
}
