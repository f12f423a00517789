/*
 * Binds one day row of a weekly schedule: the day label, a 24-hour TimePicker, and Set and Clear
 * buttons whose labels pass through NetworkManager's translation. setData chooses which day the
 * row stands for. Both buttons report that day index to the listener; Set also packs the picker's
 * current hour and minute into a Time. Until setData is called, the buttons report day 0.
 */
package com.cymeria.mydolphin.views;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Time;

/**
 * Start time of one day of the weekly program. Set hands the picked time to the listener, Clear
 * hands null (no cleaning that day).
 */
public class ViewDayTimePicker {

    private TextView mDayName;
    private TimePicker mTimePicker;
    /**
     * This stays 0 until setData is called; it is the index the listener receives, not the shown
     * name.
     */
    private int mDay;
    private Listener mListener;

    public ViewDayTimePicker(View view) {
        mDayName = view.findViewById(R.id.day_time_picker_day);
        mTimePicker = view.findViewById(R.id.day_time_picker_time);
        mTimePicker.setIs24HourView(true);
        Button setButton = view.findViewById(R.id.day_time_picker_set);
        Button clearButton = view.findViewById(R.id.day_time_picker_clear);

        NetworkManager networkManager = NetworkManager.getInstance(view.getContext());
        setButton.setText(networkManager.translateString(setButton.getText().toString()));
        clearButton.setText(networkManager.translateString(clearButton.getText().toString()));

        setButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hours 0-23 and minutes 0-59 fit in a byte, so byteValue loses nothing; for
                // example, 18:30 becomes Time(18, 30).
                if (mListener != null)
                    mListener.onSetClicked(mDay, new Time(mTimePicker.getCurrentHour().byteValue(), mTimePicker.getCurrentMinute().byteValue()));
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onSetClicked(mDay, null);
            }
        });
    }

    /**
     * Shows a day; with no time set the picker keeps its last time.
     */
    public void setData(int day, String dayName, Time time) {
        mDay = day;
        mDayName.setText(dayName);
        // The picker is not reset, so pressing Set right after a null-time setData sends the
        // leftover time for the new day.
        if (time != null) {
            mTimePicker.setCurrentHour(time.getHour());
            mTimePicker.setCurrentMinute(time.getMinute());
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onSetClicked(int day, Time time);
    }
}
