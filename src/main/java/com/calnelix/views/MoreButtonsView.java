/*
 * Binds the ten buttons of the More screen to a listener. Their layout labels are translated once,
 * and every button starts disabled until enableButtons runs. Nine of the clicks go straight to a
 * listener method. The power button instead reads the cached PS state from DolphinDataManager at
 * the moment of the tap and passes the result of ViewTopBar.stateAsked to onStateClick. Visibility
 * is managed apart from the enabled state: power supply settings, manual mode, tic-tac and
 * calibration can each be hidden, and the tic-tac label can switch between two translated texts.
 */
package com.calnelix.views;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.views.ViewTopBar;
import com.calnelix.R;

/**
 * The "More" screen buttons. Every click goes to the listener. The buttons stay disabled until
 * enableButtons is called on the first status update.
 */
public class MoreButtonsView {

    private MoreButtonsViewListener mListener;
    /**
     * Kept as a field because the tic-tac text setters translate again after construction.
     */
    private NetworkManager mNetworkManager;
    private Button mPowerButton;
    private Button mPowerSupplySettingsButton;
    private Button mTicTacButton;
    private Button mManualModeButton;
    private Button mWeeklyTimerButton;
    private Button mDelayButton;
    private Button mCleanModeButton;
    private Button mCycleTimeButton;
    private Button mLinkAndInfoButton;
    private Button mCalibrationButton;

    public MoreButtonsView(View view, MoreButtonsViewListener listener) {
        mListener = listener;
        mNetworkManager = NetworkManager.getInstance(view.getContext());

        mPowerButton = view.findViewById(R.id.more_power_btn);
        mPowerSupplySettingsButton = view.findViewById(R.id.more_power_supply_btn);
        mTicTacButton = view.findViewById(R.id.more_tic_tac_btn);
        mManualModeButton = view.findViewById(R.id.more_manual_mode_btn);
        mWeeklyTimerButton = view.findViewById(R.id.more_weekly_timer_btn);
        mDelayButton = view.findViewById(R.id.more_delay_btn);
        mCleanModeButton = view.findViewById(R.id.more_clean_mode_btn);
        mCycleTimeButton = view.findViewById(R.id.more_cycle_time_btn);
        mLinkAndInfoButton = view.findViewById(R.id.more_link_info_btn);
        mCalibrationButton = view.findViewById(R.id.more_calibration_btn);

        // Buttons are disabled here and enabled only in enableButtons, so a tap before that call
        // does nothing. Every button, including ones hidden later, shares this gate.
        for (Button button : getButtons()) {
            button.setText(mNetworkManager.translateString(button.getText().toString()));
            button.setEnabled(false);
        }

        mPowerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read when the button is tapped, not when it is built, so it is the
                // latest value written to DolphinDataManager. After clear(), that value is null
                // until a new one is stored.
                mListener.onStateClick(ViewTopBar.stateAsked(DolphinDataManager.getInstance().getPS_state()));
            }
        });
        mPowerSupplySettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPowerSupplySettingsClick();
            }
        });
        mTicTacButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTicTacModeClicked();
            }
        });
        mManualModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onManualModeClick();
            }
        });
        mWeeklyTimerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onWeeklyTimerClick();
            }
        });
        mDelayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDelayModeClick();
            }
        });
        mCleanModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCleanModeClick();
            }
        });
        mCycleTimeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCycleTimeClick();
            }
        });
        mLinkAndInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLinkAndInfoClick();
            }
        });
        mCalibrationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCalibrationClick();
            }
        });
    }

    /**
     * Used by the constructor and by enableButtons. A button left out of this list keeps its
     * untranslated text and is never enabled.
     */
    private Button[] getButtons() {
        return new Button[]{mPowerButton, mPowerSupplySettingsButton, mTicTacButton, mManualModeButton, mWeeklyTimerButton,
                mDelayButton, mCleanModeButton, mCycleTimeButton, mLinkAndInfoButton, mCalibrationButton};
    }

    /**
     * Enables all ten at once. Hidden buttons become enabled too, but they stay out of view until
     * their visibility is restored.
     */
    public void enableButtons() {
        for (Button button : getButtons()) {
            button.setEnabled(true);
        }
    }

    /**
     * Shows the power-supply settings button.
     */
    public void enablePowerMenu(boolean enable) {
        // Passing false sets GONE rather than INVISIBLE. The button then gives up its space, and
        // the buttons after it move up.
        mPowerSupplySettingsButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * The robot-type group (manual drive) is offered only for some robot types.
     */
    public void showButtons() {
        // Changes only the manual mode button; the other buttons keep their current visibility.
        mManualModeButton.setVisibility(View.VISIBLE);
    }

    public void hideButtons() {
        mManualModeButton.setVisibility(View.GONE);
    }

    /**
     * Nothing in this class makes the tic-tac button visible again, so once hidden it stays hidden
     * for the life of this view.
     */
    public void hideTicTac() {
        mTicTacButton.setVisibility(View.GONE);
    }

    /**
     * Each call reads the resource and translates it again, so the label follows the current
     * translation. The two setters differ only in which string they pick.
     */
    public void setTurnOnTicTacText() {
        mTicTacButton.setText(mNetworkManager.translateString(mTicTacButton.getContext().getString(R.string.more_turn_on_tic_tac)));
    }

    public void setTurnOffTicTacText() {
        mTicTacButton.setText(mNetworkManager.translateString(mTicTacButton.getContext().getString(R.string.more_turn_off_tic_tac)));
    }

    /**
     * Behaves like enablePowerMenu: false removes the button from the layout flow.
     */
    public void showCalibration(boolean show) {
        mCalibrationButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public interface MoreButtonsViewListener {
        void onStateClick(ConfigParamsRead.PS_state state);

        void onPowerSupplySettingsClick();

        void onTicTacModeClicked();

        void onManualModeClick();

        void onWeeklyTimerClick();

        void onDelayModeClick();

        void onCleanModeClick();

        void onCycleTimeClick();

        void onLinkAndInfoClick();

        void onCalibrationClick();
    }
}
