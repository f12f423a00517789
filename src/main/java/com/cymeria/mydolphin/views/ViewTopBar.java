/*
 * Looks up the six controls by id, translates their labels, puts the state, alert and bag controls
 * in their unknown look, and forwards every tap to one Listener. Two pieces of state live here.
 * mStatus is the last power-supply state passed to setStatus, which a state tap turns into the
 * opposite request through stateAsked. mIsSignalOn is flipped by the bar itself before it reports.
 * Everything else is drawn from values the caller passes in, and each setter replaces one
 * background or text.
 */
package com.cymeria.mydolphin.views;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;

/**
 * The bar on top of every robot screen: back, power-supply state, Bluetooth signal, alert,
 * filter bag and exit. It only shows what it is given; every tap goes to the listener.
 */
public class ViewTopBar {

    private TextView mBackButton;
    private TextView mStateButton;
    private TextView mSignalButton;
    private TextView mAlertButton;
    private TextView mBagButton;
    private TextView mExitButton;
    private NetworkManager mNetworkManager;
    private Listener mListener;
    /**
     * This is null until setStatus gets a value; stateAsked treats null like off.
     */
    private ConfigParamsRead.PS_state mStatus;
    /**
     * RSSI reading starts on once connected; each tap on the signal toggles it.
     */
    private boolean mIsSignalOn = true;

    public ViewTopBar(View view) {
        mNetworkManager = NetworkManager.getInstance(view.getContext());
        mBackButton = view.findViewById(R.id.top_bar_back);
        mStateButton = view.findViewById(R.id.top_bar_state);
        mSignalButton = view.findViewById(R.id.top_bar_signal);
        mAlertButton = view.findViewById(R.id.top_bar_alert);
        mBagButton = view.findViewById(R.id.top_bar_bag);
        mExitButton = view.findViewById(R.id.top_bar_exit);

        // The state control is left out because setStatus, just below, sets its text from a string
        // resource.
        for (TextView textView : new TextView[]{mBackButton, mSignalButton, mAlertButton, mBagButton, mExitButton}) {
            textView.setText(translate(textView.getText().toString()));
        }
        // These calls give the grey starting look without notifying the listener.
        setStatus(null);
        setAlertEnabled(false);
        setBagFilterStatus(null);

        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.backOnClick(v);
            }
        });
        mStateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mStatus is read at tap time, so the request follows the latest setStatus; for
                // example, after setStatus(hold) a tap sends off.
                if (mListener != null)
                    mListener.onStateClick(stateAsked(mStatus));
            }
        });
        mSignalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the listener runs, so bluetoothOnClick receives the
                // new state, and the first tap sends false.
                mIsSignalOn = !mIsSignalOn;
                mSignalButton.setBackgroundResource(mIsSignalOn ? R.drawable.bg_blue : R.drawable.bg_grey);
                if (mListener != null) mListener.bluetoothOnClick(mIsSignalOn);
            }
        });
        mAlertButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.alertOnClick(v);
            }
        });
        mBagButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.bagOnClick(v);
            }
        });
        mExitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.exitOnClick(v);
            }
        });
    }

    /**
     * The state a tap on the power control asks for: on or hold asks to turn off; off or unknown
     * asks to turn on.
     */
    public static ConfigParamsRead.PS_state stateAsked(ConfigParamsRead.PS_state current) {
        boolean isRunning = current == ConfigParamsRead.PS_state.on || current == ConfigParamsRead.PS_state.hold;
        // For example, hold gives off, off gives on, and null gives on, since null matches neither
        // running value.
        return isRunning ? ConfigParamsRead.PS_state.off : ConfigParamsRead.PS_state.on;
    }

    private String translate(String text) {
        return mNetworkManager.translateString(text);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Null (not known yet) is shown as off.
     */
    public void setStatus(ConfigParamsRead.PS_state status) {
        mStatus = status;
        // These defaults cover off and null; any value other than on or hold is also shown as off.
        int text = R.string.top_bar_state_off;
        int background = R.drawable.bg_grey;
        if (status == ConfigParamsRead.PS_state.on) {
            text = R.string.top_bar_state_on;
            background = R.drawable.bg_green;
        } else if (status == ConfigParamsRead.PS_state.hold) {
            text = R.string.top_bar_state_hold;
            background = R.drawable.bg_orange;
        }
        // The string resource runs through translateString, just as the layout labels do in the
        // constructor.
        mStateButton.setText(translate(mStateButton.getContext().getString(text)));
        mStateButton.setBackgroundResource(background);
    }

    /**
     * The RSSI in dBm.
     */
    public void setSignal(int rssi) {
        // The value is not translated or range-checked; for example, -67 shows as "-67 dBm".
        mSignalButton.setText(rssi + " dBm");
    }

    /**
     * Red while the robot reports an error. The alert stays clickable either way.
     */
    public void setAlertEnabled(boolean enabled) {
        mAlertButton.setBackgroundResource(enabled ? R.drawable.bg_red : R.drawable.bg_grey);
    }

    /**
     * 0 clean (green), 1 full (red), null not known yet (grey).
     */
    public void setBagFilterStatus(Integer filterStatus) {
        int background = R.drawable.bg_grey;
        if (filterStatus != null) {
            // Any non-zero value, such as 2, is shown red like 1.
            background = filterStatus == 0 ? R.drawable.bg_green : R.drawable.bg_red;
        }
        mBagButton.setBackgroundResource(background);
    }

    public void displayFilterBag(boolean show) {
        // GONE rather than INVISIBLE, so the bar lays out again without the bag's space.
        mBagButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void hidePSIcon(boolean hide) {
        // This works through displayFilterBag, so hidePSIcon(true) hides the bag button and false
        // shows it.
        displayFilterBag(!hide);
    }

    /**
     * On the first screen there is nothing to go back to: the back button is hidden and the exit
     * button (which asks, then leaves the app) takes its part.
     */
    public void setBackAsExit(boolean backAsExit) {
        // Only the back button changes here; nothing in this class changes the exit button's
        // visibility.
        mBackButton.setVisibility(backAsExit ? View.GONE : View.VISIBLE);
    }

    public void enableBackButton(boolean enable) {
        // Disabling only stops taps; the button stays visible.
        mBackButton.setEnabled(enable);
    }

    /**
     * The bar opens no popup of its own, so there is nothing to close.
     */
    public void dismissAllPopups() {
    }

    public interface Listener {
        void backOnClick(View v);

        void exitOnClick(View v);

        void alertOnClick(View v);

        void bagOnClick(View v);

        void bluetoothOnClick(boolean isOnNow);

        void onStateClick(ConfigParamsRead.PS_state state);
    }
}
