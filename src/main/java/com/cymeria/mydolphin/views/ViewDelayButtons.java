/*
 * Creates MAX_DELAY_HOURS + 1 buttons in code, which makes seven with positions 0 to 6, styled and
 * spaced through the shared helpers in ViewCycleTimeButtons. The hours word and the off label are
 * translated once through NetworkManager. A tap reports only the position; callers map it to text
 * with getButtonText or to a highlight with setSelectedButton. disableDelayOff and enableDelayOff
 * touch only button 0.
 */
package com.cymeria.mydolphin.views;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

import java.util.ArrayList;

/**
 * The delay buttons, added to the wrapper: position 0 is "delay off", position n a delay of n
 * hours.
 */
public class ViewDelayButtons {

    private static final int MAX_DELAY_HOURS = 6;
    private ArrayList<Button> mButtons = new ArrayList<Button>();
    private Listener mListener;

    public ViewDelayButtons(LinearLayout buttonsWrapper) {
        NetworkManager networkManager = NetworkManager.getInstance(buttonsWrapper.getContext());
        String hours = networkManager.translateString(buttonsWrapper.getContext().getString(R.string.hours));
        for (int i = 0; i <= MAX_DELAY_HOURS; i++) {
            final int position = i;
            Button button = new Button(buttonsWrapper.getContext());
            // Position 3, for example, reads "3 " followed by the translated hours string.
            button.setText(i == 0 ? networkManager.translateString(buttonsWrapper.getContext().getString(R.string.delay_button_off)) : i + " " + hours);
            ViewCycleTimeButtons.setButtonSelected(button, false);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onButtonClicked(position);
                }
            });
            buttonsWrapper.addView(button, ViewCycleTimeButtons.buttonLayoutParams(button));
            mButtons.add(button);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public String getButtonText(int position) {
        // Positions outside 0..6 throw IndexOutOfBoundsException from the list.
        return mButtons.get(position).getText().toString();
    }

    public void setSelectedButton(int position) {
        for (int i = 0; i < mButtons.size(); i++) {
            // Any position outside 0..6 leaves every button grey.
            ViewCycleTimeButtons.setButtonSelected(mButtons.get(i), i == position);
        }
    }

    public void disableDelayOff() {
        mButtons.get(0).setEnabled(false);
    }

    public void enableDelayOff() {
        mButtons.get(0).setEnabled(true);
    }

    public interface Listener {
        void onButtonClicked(int position);
    }
}
