/*
 * Adapts a caller-supplied list of error entries for a ListView, one row per entry with a
 * description line and a details line. The three detail labels are read from string resources and
 * translated once, in the constructor, and every row reuses them. A language change made after
 * construction shows only in a new adapter.
 */
package com.calnelix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymeria.mydolphin.data.ErrorLogItem;
import com.cymeria.mydolphin.data.NetworkManager;
import com.calnelix.R;

import java.util.List;

/**
 * The robot's error log, in the order given: the description, then time, turn and value, as in
 * the PDF report.
 */
public class ErrorLogAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * This is the caller's list itself, not a copy, so changes made to it later reach the screen
     * only after notifyDataSetChanged.
     */
    private List<ErrorLogItem> mErrors;
    private String mTimeLabel;
    private String mTurnLabel;
    private String mValueLabel;

    public ErrorLogAdapter(Context context, List<ErrorLogItem> errors) {
        mContext = context;
        mErrors = errors;
        NetworkManager networkManager = NetworkManager.getInstance(context);
        mTimeLabel = networkManager.translateString(context.getString(R.string.errors_log_time));
        mTurnLabel = networkManager.translateString(context.getString(R.string.errors_log_turn));
        mValueLabel = networkManager.translateString(context.getString(R.string.errors_log_value));
    }

    @Override
    public int getCount() {
        return mErrors.size();
    }

    @Override
    public Object getItem(int position) {
        return mErrors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row skips inflation. Both text fields are overwritten below, so nothing
            // from the previous item stays on screen.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_error_log, parent, false);
        }
        // The details line joins each label directly to its value, with no separator, so any colon
        // or space has to be in the string resource. For example, time "08:15", counter 42 and
        // value 3 give time label + "08:15   " + turn label + "42   " + value label + "3".
        ErrorLogItem item = mErrors.get(position);
        ((TextView) convertView.findViewById(R.id.error_log_description)).setText(item.getDescription());
        ((TextView) convertView.findViewById(R.id.error_log_details)).setText(mTimeLabel + item.getTime()
                + "   " + mTurnLabel + item.getTurnOnCounter() + "   " + mValueLabel + item.getValue());
        return convertView;
    }
}
