/*
 * Wires four buttons found in a given layout to a listener interface, one callback per button. At
 * construction, each button's layout text is replaced by its translation. enableButtons and
 * disableButtons switch all four buttons together.
 */
package com.calnelix.views;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.cymeria.mydolphin.data.NetworkManager;
import com.calnelix.R;

/**
 * The four main menu buttons: self test, software update, parameters and errors, more. Each
 * click goes to the listener.
 */
public class MainMenuButtonsView {

    private Button mSelfTestButton;
    private Button mSoftwareUpdateButton;
    private Button mParametersAndErrorsButton;
    private Button mMoreButton;
    /**
     * Every click handler calls this directly, so a null listener would throw on the first tap.
     */
    private MainMenuListener mListener;

    public MainMenuButtonsView(View view, MainMenuListener listener) {
        mListener = listener;
        NetworkManager networkManager = NetworkManager.getInstance(view.getContext());

        mSelfTestButton = view.findViewById(R.id.main_menu_self_test_btn);
        mSoftwareUpdateButton = view.findViewById(R.id.main_menu_software_update_btn);
        mParametersAndErrorsButton = view.findViewById(R.id.main_menu_params_errors_btn);
        mMoreButton = view.findViewById(R.id.main_menu_more_btn);

        // Translation runs once here, on whatever text the layout holds. Text set on these buttons
        // later is not translated.
        for (Button button : getButtons()) {
            button.setText(networkManager.translateString(button.getText().toString()));
        }

        mSelfTestButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelfTestClicked();
            }
        });
        mSoftwareUpdateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSoftwareUpdateClicked();
            }
        });
        mParametersAndErrorsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onParametersAndErrorsClicked();
            }
        });
        mMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onMoreClicked();
            }
        });
    }

    /**
     * Builds a new array from the current fields on each call. A button added to the screen must
     * also be added here, or it will be neither translated nor enabled and disabled with the rest.
     */
    private Button[] getButtons() {
        return new Button[]{mSelfTestButton, mSoftwareUpdateButton, mParametersAndErrorsButton, mMoreButton};
    }

    /**
     * Changes only the enabled state, not visibility. A disabled button ignores taps, so no
     * callback fires.
     */
    public void disableButtons() {
        for (Button button : getButtons()) {
            button.setEnabled(false);
        }
    }

    public void enableButtons() {
        for (Button button : getButtons()) {
            button.setEnabled(true);
        }
    }

    public interface MainMenuListener {
        void onSelfTestClicked();

        void onSoftwareUpdateClicked();

        void onParametersAndErrorsClicked();

        void onMoreClicked();
    }
}
