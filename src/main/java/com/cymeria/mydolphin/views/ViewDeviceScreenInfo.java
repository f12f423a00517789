/*
 * Drives an already-inflated device status panel: it looks up the panel's rows once, then shows,
 * hides and fills them according to the power-supply state read from the shared DolphinDataManager
 * singleton. The next-operation, cycle-time and clean-mode setters only change their rows while
 * that state is not off, and setDelayText and setWeeklyTimerText only reveal their rows while it
 * is hold. The constructor translates the static titles, clears the clean-mode row and hides the
 * whole panel, so callers must call show() before anything appears. addListener reports panel show
 * and hide transitions by keeping the last seen visibility in the view's tag.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.VisibilityListener;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;

public class ViewDeviceScreenInfo {

    private View mView;

    private TextView mCleanModeText;
    private View mCleanModeWrapper;

    private TextView mNextOperationTitle;
    private TextView mNextOperationText;
    private View mNextOperationWrapper;

    private TextView mDelayTitle;
    private View mDelayModeWrapper;

    private View mWeeklyTimerWrapper;

    private View mCycleTimeWrapper;
    private TextView mCycleTimeText;

    private DolphinDataManager dolphinDataManager;
    private NetworkManager networkManager;
    private TextView mCleaningDetails;

    public ViewDeviceScreenInfo(View view) {
        Context context = view.getContext();
        dolphinDataManager = DolphinDataManager.getInstance();
        networkManager = NetworkManager.getInstance(context);
        mView = view;
        mCleanModeWrapper = view.findViewById(R.id.clean_mode_wrapper);
        mCleanModeText = view.findViewById(R.id.clean_mode_txt);

        mNextOperationWrapper = view.findViewById(R.id.next_operation_wrapper);
        mNextOperationTitle = view.findViewById(R.id.next_operation);
        mNextOperationText = view.findViewById(R.id.next_operation_txt);

        mDelayModeWrapper = view.findViewById(R.id.delay_mode_wrapper);
        mWeeklyTimerWrapper = view.findViewById(R.id.weekly_timer_wrapper);
        mDelayTitle = view.findViewById(R.id.txtDelayTitle);

        mCycleTimeWrapper = view.findViewById(R.id.operation_cycle_time_wrapper);
        mCycleTimeText = view.findViewById(R.id.operation_cycle_time_txt);
        mCleaningDetails = view.findViewById(R.id.cleaning_details);

        // The cycle-time row starts hidden until setCycleTimeText reveals it.
        mCycleTimeWrapper.setVisibility(View.GONE);

        // Any exception from translation is swallowed, so every title from the failing one onward
        // keeps the text it had in the layout.
        try {
            //Translate static texts
            mNextOperationTitle.setText(networkManager.translateString(context.getString(R.string.next_operation_lable)));
            ((TextView) view.findViewById(R.id.cleaning_mode_title)).setText(networkManager.translateString(context.getString(R.string.cleaning_mode)));
            ((TextView) view.findViewById(R.id.cycle_time_title)).setText(networkManager.translateString(context.getString(R.string.cycle_time)));
            ((TextView) view.findViewById(R.id.weekly_active_title)).setText(networkManager.translateString(context.getString(R.string.weekly_is_active)));
            mDelayTitle.setText(networkManager.translateString(context.getString(R.string.delay_is_active)));
        } catch (Exception e) {

        }
        // An empty string hides and clears the clean-mode row in every state, while clearDelayMode
        // only acts when the state is hold.
        setCleanModeText("");
        clearDelayMode();
        // The panel stays gone until a caller calls show().
        hide();
    }

    public void manageCleaningDetails(boolean showCleaningDetails) {
        if (!showCleaningDetails) {
            mCleaningDetails.setVisibility(View.GONE);
        } else {
            mCleaningDetails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The delay row is only revealed in hold state; in any other state its visibility is left
     * unchanged.
     */
    public void setDelayText(String delayText) {
        if (dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
            mDelayModeWrapper.setVisibility(View.VISIBLE);
        }
    }

    public void setWeeklyTimerText(String weeklyTimerText) {
        // An empty string hides the row in any state, a non-empty one shows it only in hold, and
        // any other case leaves it as it was; a null argument throws NullPointerException.
        if (weeklyTimerText.equals("")) {
            mWeeklyTimerWrapper.setVisibility(View.GONE);
        } else if (dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
            mWeeklyTimerWrapper.setVisibility(View.VISIBLE);
        }
    }

    public void setNextOperationText(String text) {
        // When the state is off, neither the text nor the visibility changes, so the row keeps
        // whatever it showed before.
        if (dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            mNextOperationText.setText(text);
            mNextOperationWrapper.setVisibility(View.VISIBLE);
        }
    }

    public void setCycleTimeText(String time) {
        if (dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            // A time of "42 min" is shown as ": 42 min" beside its title.
            mCycleTimeText.setText(": " + time);
            mCycleTimeWrapper.setVisibility(View.VISIBLE);
        }
    }

    public void setCleanModeText(String cleaningModeText) {
        if (dolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off) {
            // Null or "" clears and hides the row, while "Regular" is shown as ": Regular".
            if (cleaningModeText != null && cleaningModeText.length() != 0) {
                mCleanModeText.setText(": " + cleaningModeText);
                mCleanModeWrapper.setVisibility(View.VISIBLE);
            } else {
                mCleanModeText.setText("");
                mCleanModeWrapper.setVisibility(View.GONE);
            }
        } else {
            mCleanModeText.setText("");
            mCleanModeWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the View visibility constant of the clean-mode row, such as View.VISIBLE or
     * View.GONE.
     */
    public int getCleanModeVisibility() {
        return mCleanModeWrapper.getVisibility();
    }

    public void clearDelayMode() {
        // Outside hold both rows keep their current visibility; clearDelayModeWithoutCycle and
        // clearWeeklyModeWithoutCycle hide them in any state.
        if (dolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
            mDelayModeWrapper.setVisibility(View.GONE);
            mWeeklyTimerWrapper.setVisibility(View.GONE);
        }
    }

    public void clearNextOperation() {
        mNextOperationWrapper.setVisibility(View.GONE);
        mNextOperationText.setText("");
    }

    public void clearCycleTimeOnly() {
        mCycleTimeWrapper.setVisibility(View.GONE);
        mCycleTimeText.setText("");
    }

    public void clearWeeklyModeWithoutCycle() {
        mWeeklyTimerWrapper.setVisibility(View.GONE);
    }

    public void clearDelayModeWithoutCycle() {
        mDelayModeWrapper.setVisibility(View.GONE);
    }

    /**
     * Passing false restores the title and colour but does not show the clean-mode row again;
     * setCleanModeText has to do that.
     */
    public void setCleaningModeViews(boolean cleaning) {
        if (cleaning) {
            mNextOperationWrapper.setBackgroundColor(Color.parseColor("#58C8DF"));
            mNextOperationTitle.setText(NetworkManager.getInstance(mView.getContext()).translateString("Cleaning Now"));
            mCleanModeWrapper.setVisibility(View.GONE);
        } else {
            mNextOperationWrapper.setBackgroundColor(Color.parseColor("#FDB515"));
            mNextOperationTitle.setText(NetworkManager.getInstance(mView.getContext()).translateString("Next Operation"));
        }
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mView.setVisibility(View.GONE);
    }

    public void addListener(final VisibilityListener visibilityListener) {
        // The tag holds the last visibility seen as a boxed Integer, and the layout callback
        // compares against it; each call registers one more listener on the tree observer.
        mView.setTag(mView.getVisibility());
        ViewTreeObserver vto = mView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int currentVisibility = mView.getVisibility();
                // Unboxing the tag relies on it still being the Integer set above, so other code
                // must not store something else in this view's tag.
                int previousVisibility = (int) mView.getTag();
                // Listeners fire only on a change, so repeated layouts with the same visibility
                // stay silent, and INVISIBLE counts as a hide.
                if (previousVisibility != currentVisibility) {
                    mView.setTag(mView.getVisibility());
                    if (mView.getVisibility() == View.VISIBLE) {
                        visibilityListener.onShow();
                    } else {
                        visibilityListener.onHide();
                    }
                }
            }
        });
    }

    /**
     * Turns the delay row into a plain message line: the other rows are hidden, the next-operation
     * title is cleared on a transparent background, and the delay row is shown whatever the state
     * is.
     */
    public void setTextInfo(String text) {
        mCleanModeWrapper.setVisibility(View.GONE);
        mNextOperationWrapper.setBackgroundColor(Color.parseColor("#00000000"));
        mNextOperationTitle.setText("");
        // This also empties the clean-mode text, which getCleanMode then returns as "".
        setCleanModeText("");
        mWeeklyTimerWrapper.setVisibility(View.GONE);
        mCycleTimeWrapper.setVisibility(View.GONE);
        mDelayTitle.setText(text);
        mDelayModeWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * The returned text includes the ": " prefix, for example ": Regular", or "" once the row has
     * been cleared.
     */
    public String getCleanMode() {
        return mCleanModeText.getText().toString();
    }

    /**
     * Maps a clean mode to its string resource id, for example tic_tac to
     * R.string.tic_tac_capital; null or any mode not listed gives -1, so callers must check for -1
     * before passing the value to getString.
     */
    public int getCleanModeText(ConfigParamsRead.CleanMode cleanMode) {
        int stringId = -1;
        if (cleanMode != null) {
            switch (cleanMode) {
                case waterline:
                    stringId = R.string.water_line_capital;
                    break;
                case fast_mode:
                    stringId = R.string.fast_mode_capital;
                    break;
                case floor_only:
                    stringId = R.string.floor_only_capital;
                    break;
                case ultraclean:
                    stringId = R.string.ultraclean_capital;
                    break;
                case regular:
                    stringId = R.string.regular_mode_capital;
                    break;
                case line_to:
                    stringId = R.string.line_to_capital;
                    break;
                case tic_tac:
                    stringId = R.string.tic_tac_capital;
                    break;
                default:
            }
        }
        return stringId;
    }

    /**
     * Returns the context of the wrapped panel view.
     */
    public Context getContext() {
        return mView.getContext();
    }
}
