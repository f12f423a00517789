/*
 * Holds the value cells and three row containers of the parameters screen, with one setter per
 * value. Titles are translated once at construction. Values are shown exactly as passed, with no
 * translation or formatting, so callers must supply display-ready text. showWaveData switches the
 * climb row and the two wave rows as a group.
 */
package com.calnelix.views;

import android.view.View;
import android.widget.TextView;

import com.cymeria.mydolphin.data.NetworkManager;
import com.calnelix.R;

/**
 * The robot parameter rows of the parameters and errors screen: a title and a value each. Pool
 * type and line spacing are wave-only rows and stay hidden until showWaveData.
 */
public class ParametersView {

    private TextView mRobotName;
    private TextView mSN;
    private TextView mDolType;
    private TextView mPoolLength;
    private TextView mClimbEvery;
    private TextView mMotor;
    private TextView mPartCycle;
    private TextView mProgramCS;
    private TextView mDolCycle;
    private TextView mCleanValue;
    private TextView mPCB;
    private TextView mTurnNo;
    private TextView mFilterState;
    private TextView mPoolType;
    private TextView mLineSpacing;
    /**
     * Visibility is set on these row containers, not on the text cells, so hiding a row hides its
     * title together with its value.
     */
    private View mClimbEveryRow;
    private View mPoolTypeRow;
    private View mLineSpacingRow;

    public ParametersView(View view) {
        NetworkManager networkManager = NetworkManager.getInstance(view.getContext());

        mRobotName = view.findViewById(R.id.param_robot_name);
        mSN = view.findViewById(R.id.param_serial_no);
        mDolType = view.findViewById(R.id.param_dol_type);
        mPoolLength = view.findViewById(R.id.param_pool_length);
        mClimbEvery = view.findViewById(R.id.param_climb_every);
        mMotor = view.findViewById(R.id.param_motor);
        mPartCycle = view.findViewById(R.id.param_part_cycle);
        mProgramCS = view.findViewById(R.id.param_program_cs);
        mDolCycle = view.findViewById(R.id.param_dol_cycle);
        mCleanValue = view.findViewById(R.id.param_clean_mode);
        mPCB = view.findViewById(R.id.param_pcb);
        mTurnNo = view.findViewById(R.id.param_turn_no);
        mFilterState = view.findViewById(R.id.param_filter_state);
        mPoolType = view.findViewById(R.id.param_pool_type);
        mLineSpacing = view.findViewById(R.id.param_line_spacing);
        mClimbEveryRow = view.findViewById(R.id.param_climb_every_row);
        mPoolTypeRow = view.findViewById(R.id.param_pool_type_row);
        mLineSpacingRow = view.findViewById(R.id.param_line_spacing_row);

        // The titles keep their first character on screen; the PDF report drops it.
        int[] titleIds = {R.id.robotNameTitle, R.id.serialNoTitle, R.id.dolTypeTitle, R.id.poolLengthTitle,
                R.id.climbEveryTitle, R.id.motorTitle, R.id.partCycleTitle, R.id.programCSTitle, R.id.dolCycleTitle,
                R.id.cleanModeTitle, R.id.pcbTitle, R.id.turnNoTitle, R.id.filterStateTitle, R.id.poolTypeTitle,
                R.id.lineSpacingTitle};
        // Each title is translated from its current layout text. A title id left out of this array
        // keeps its untranslated text.
        for (int id : titleIds) {
            // findViewById returns null when the id is not in this layout, and setText would then
            // throw. Every id in the array must therefore exist in the inflated view.
            TextView title = view.findViewById(id);
            title.setText(networkManager.translateString(title.getText().toString()));
        }
    }

    /**
     * The setters only write text and never change visibility. A value set on a hidden row stays
     * out of view until its row is shown.
     */
    public void setRobotName(String robotName) {
        mRobotName.setText(robotName);
    }

    public void setSN(String sn) {
        mSN.setText(sn);
    }

    public void setDolType(String dolType) {
        mDolType.setText(dolType);
    }

    public void setPoolLength(String poolLength) {
        mPoolLength.setText(poolLength);
    }

    public void setClimbEvery(String climbEvery) {
        mClimbEvery.setText(climbEvery);
    }

    public void setMotor(String motor) {
        mMotor.setText(motor);
    }

    public void setPartCycle(String partCycle) {
        mPartCycle.setText(partCycle);
    }

    public void setProgramCS(String programCS) {
        mProgramCS.setText(programCS);
    }

    public void setDolCycle(String dolCycle) {
        mDolCycle.setText(dolCycle);
    }

    public void setCleanValue(String cleanValue) {
        mCleanValue.setText(cleanValue);
    }

    public void setPCB(String pcb) {
        mPCB.setText(pcb);
    }

    public void setTurnNo(String turnNo) {
        mTurnNo.setText(turnNo);
    }

    public void setFilterState(String filterState) {
        mFilterState.setText(filterState);
    }

    public void setmPoolType(String poolType) {
        mPoolType.setText(poolType);
    }

    public void setmLineSpacing(String lineSpacing) {
        mLineSpacing.setText(lineSpacing);
    }

    /**
     * Wave robots have pool type and line spacing but no climb interval.
     */
    public void showWaveData() {
        // This is one-way. Nothing in this class brings the climb row back or hides the wave rows
        // again, so the view must be rebuilt to show a different robot type.
        mPoolTypeRow.setVisibility(View.VISIBLE);
        mLineSpacingRow.setVisibility(View.VISIBLE);
        mClimbEveryRow.setVisibility(View.GONE);
    }
}
