/*
 * Wraps an existing row of TextView buttons. The constructor translates each label through
 * NetworkManager and wires tap and long-press callbacks that carry the child's index.
 * setSelectedButton restyles the row and remembers the index that getSelectedButtonText later
 * reads. Every child of the wrapper must be a TextView, since each one is cast. excludeItems and
 * enableLimitedMode change only visibility and enabled state, so hidden buttons still count in the
 * positions.
 */
package com.cymeria.mydolphin.views;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

import java.util.List;

/**
 * The clean mode buttons are the children of the wrapper, in the layout's order; a child's index
 * is its position. A tap chooses the mode, a long press asks for its info.
 */
public class ViewCleanModeButtons {

    private LinearLayout mButtonsWrapper;
    private ColorStateList mTextColors;
    /**
     * -1 means none selected; any index outside the children also reads as none in
     * getSelectedButtonText.
     */
    private int mSelectedButton = -1;
    private Listener mListener;

    public ViewCleanModeButtons(LinearLayout buttonsWrapper) {
        mButtonsWrapper = buttonsWrapper;
        NetworkManager networkManager = NetworkManager.getInstance(buttonsWrapper.getContext());
        for (int i = 0; i < buttonsWrapper.getChildCount(); i++) {
            final int position = i;
            final TextView button = (TextView) buttonsWrapper.getChildAt(i);
            // Each pass overwrites this, so it ends holding the last child's colors from before
            // any restyling; setSelectedButton gives these back to every unselected button. With
            // no children it stays null.
            mTextColors = button.getTextColors();
            button.setText(networkManager.translateString(button.getText().toString()));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is read at tap time, so the listener gets the translated label set
                    // above.
                    if (mListener != null) mListener.onButtonClicked(position, button.getText().toString());
                }
            });
            button.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) mListener.onInfoClicked(position);
                    // Returning true consumes the long press, so no tap fires after it.
                    return true;
                }
            });
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Marks one button as the robot's current mode.
     */
    public void setSelectedButton(int position) {
        // Passing -1, or any index past the last child, leaves every button unselected. For
        // example, with position 2 of 4 buttons, child 2 gets the blue background and white text,
        // and children 0, 1 and 3 lose their background and take mTextColors.
        mSelectedButton = position;
        for (int i = 0; i < mButtonsWrapper.getChildCount(); i++) {
            TextView button = (TextView) mButtonsWrapper.getChildAt(i);
            if (i == position) {
                button.setBackgroundResource(R.drawable.bg_blue);
                button.setTextColor(Color.WHITE);
            } else {
                button.setBackgroundResource(0);
                button.setTextColor(mTextColors);
            }
        }
    }

    /**
     * The text of the selected button, or "" while none is selected.
     */
    public String getSelectedButtonText() {
        if (mSelectedButton < 0 || mSelectedButton >= mButtonsWrapper.getChildCount()) {
            return "";
        }
        return ((TextView) mButtonsWrapper.getChildAt(mSelectedButton)).getText().toString();
    }

    /**
     * Limited mode lets the user see the modes but not change them.
     */
    public void enableLimitedMode() {
        // Disabled children ignore taps and long presses, so neither listener method fires; no
        // method in this class enables them again.
        for (int i = 0; i < mButtonsWrapper.getChildCount(); i++) {
            mButtonsWrapper.getChildAt(i).setEnabled(false);
        }
    }

    /**
     * Hides the buttons at the given positions.
     */
    public void excludeItems(List<Integer> positions) {
        for (Integer position : positions) {
            // Out-of-range positions are skipped. Hidden buttons keep their index, so a tap on a
            // visible button still reports its layout position.
            if (position >= 0 && position < mButtonsWrapper.getChildCount()) {
                mButtonsWrapper.getChildAt(position).setVisibility(View.GONE);
            }
        }
    }

    public interface Listener {
        void onButtonClicked(int position, String text);

        void onInfoClicked(int position);
    }
}
