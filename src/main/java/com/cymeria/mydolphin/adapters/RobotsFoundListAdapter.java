/*
 * Keeps an ordered list of scan results for display, plus a map keyed by robot ID that add uses to
 * reject repeats. setMap lets the caller share its own map, which setData then clears and refills,
 * so setMap should run before any robots are added. New rows appear in the order they arrive.
 */
package com.cymeria.mydolphin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The robots found by the scan. The map, shared with the caller, holds the listed robots by ID,
 * so a robot is listed once.
 */
public class RobotsFoundListAdapter extends BaseAdapter {

    private Context mContext;
    private NetworkManager mNetworkManager;
    private ArrayList<Robot> mRobots = new ArrayList<Robot>();
    /**
     * Once setMap runs, this is the caller's map. setData clears it, so any entries the caller
     * kept there are lost.
     */
    private HashMap<String, Robot> mMap = new HashMap<String, Robot>();

    public RobotsFoundListAdapter(Context context, NetworkManager networkManager) {
        mContext = context;
        mNetworkManager = networkManager;
    }

    public void setMap(HashMap<String, Robot> map) {
        mMap = map;
    }

    /**
     * Replaces the list with a copy of the given robots.
     */
    public void setData(ArrayList<Robot> data) {
        // Copies the list, so later changes to the caller's list do not show here without another
        // setData call.
        mRobots = new ArrayList<Robot>(data);
        mMap.clear();
        // Unlike add, this loop does not skip repeats. Two robots with the same ID are both
        // listed, and the map keeps the later one.
        for (Robot robot : mRobots) {
            mMap.put(robot.getID(), robot);
        }
        notifyDataSetChanged();
    }

    /**
     * A robot whose ID is already in the map is skipped. Repeated scan reports of one device
     * therefore leave the list unchanged and trigger no redraw.
     */
    public void add(Robot robot) {
        if (mMap.containsKey(robot.getID())) {
            return;
        }
        mMap.put(robot.getID(), robot);
        mRobots.add(robot);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRobots.size();
    }

    @Override
    public Object getItem(int position) {
        return mRobots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row shows the robot's picture, its description (the BLE name until validation gives one)
     * and its motor unit serial.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_robot_found, parent, false);
        }
        Robot robot = mRobots.get(position);
        // TextUtils.isEmpty is true for both null and "", and either falls back to the model name.
        // Only the description is translated; the model name is shown as it is.
        String name = TextUtils.isEmpty(robot.getDescription()) ? robot.getModel() : mNetworkManager.translateString(robot.getDescription());
        ((ImageView) convertView.findViewById(R.id.robot_found_image)).setImageResource(robot.getImageResource());
        ((TextView) convertView.findViewById(R.id.robot_found_name)).setText(name);
        ((TextView) convertView.findViewById(R.id.robot_found_serial)).setText(robot.getMUSerial());
        return convertView;
    }
}
