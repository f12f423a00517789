/*
 * Shows one row per device day of a WeeklyTimerData, with the day name and start time. The row
 * count stays 0 until data is set, which keeps getItem and getView from reading a null data
 * object.
 */
package com.cymeria.mydolphin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;

/**
 * The seven days of the weekly program, one row each in device-day order, with the start time
 * or "Off". Empty until setData.
 */
public class WeeklyDelayDaysAdapter extends BaseAdapter {

    private static final int DAYS = 7;
    private WeeklyTimerData mData;

    public void setData(WeeklyTimerData data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * The device day shown at a row.
     */
    public int getDay(int position) {
        // Maps rows to days one to one: row 0 is device day 0. getItem and getView both go through
        // this method, so any display reordering belongs here.
        return position;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : DAYS;
    }

    @Override
    public Object getItem(int position) {
        return mData.getDayTime(getDay(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_weekly_day, parent, false);
        }
        int day = getDay(position);
        // A null Time means no start on that day, and the row shows the translated off string.
        // Otherwise the row shows the Time's own string form.
        Time time = mData.getDayTime(day);
        ((TextView) convertView.findViewById(R.id.weekly_day_name)).setText(mData.getDayName(day));
        ((TextView) convertView.findViewById(R.id.weekly_day_time)).setText(time != null ? time.toString()
                : NetworkManager.getInstance(parent.getContext()).translateString(parent.getContext().getString(R.string.weekly_day_off)));
        return convertView;
    }
}
