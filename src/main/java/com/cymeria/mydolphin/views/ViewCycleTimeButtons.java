/*
 * Builds its buttons in code, one per TitleValuePair, appends them to the given wrapper, and keeps
 * them in mButtons so selection and disabling can walk them by index. A tap reports the index
 * together with that pair, read from the list given to the constructor, which is kept rather than
 * copied. The two static helpers give ViewDelayButtons the same look and spacing.
 */
package com.cymeria.mydolphin.views;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.TitleValuePair;

import java.util.ArrayList;

/**
 * One button per cycle time, added to the wrapper in the order of the data; the button shows the
 * title (e.g. "2.5 hours").
 */
public class ViewCycleTimeButtons {

    private ArrayList<Button> mButtons = new ArrayList<Button>();
    private Listener mListener;

    public ViewCycleTimeButtons(LinearLayout buttonsWrapper, final ArrayList<TitleValuePair> data) {
        for (int i = 0; i < data.size(); i++) {
            final int position = i;
            Button button = new Button(buttonsWrapper.getContext());
            button.setText(data.get(i).getTitle());
            // Every new button starts grey, so none looks selected until setSelectedButton is
            // called.
            setButtonSelected(button, false);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onButtonClicked(position, data.get(position));
                }
            });
            buttonsWrapper.addView(button, buttonLayoutParams(button));
            mButtons.add(button);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setSelectedButton(int position) {
        for (int i = 0; i < mButtons.size(); i++) {
            // An index outside 0..size-1, such as -1, turns every button grey.
            setButtonSelected(mButtons.get(i), i == position);
        }
    }

    /**
     * Selected blue, others grey; shared with ViewDelayButtons.
     */
    static void setButtonSelected(Button button, boolean selected) {
        button.setBackgroundResource(selected ? R.drawable.bg_blue : R.drawable.bg_grey);
        button.setTextColor(Color.WHITE);
    }

    /**
     * Full width with a small gap below, so the grey buttons stay apart.
     */
    static LinearLayout.LayoutParams buttonLayoutParams(Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // This is 4 dp turned into pixels: at density 2.0 the margin is 8 px, and at 2.625 it is
        // 10.5, rounded to 11.
        params.bottomMargin = Math.round(4 * button.getResources().getDisplayMetrics().density);
        return params;
    }

    public void disableButtons() {
        for (Button button : mButtons) {
            // Disabled buttons ignore taps; no method in this class enables them again.
            button.setEnabled(false);
        }
    }

    public interface Listener {
        void onButtonClicked(int position, TitleValuePair time);
    }
}
