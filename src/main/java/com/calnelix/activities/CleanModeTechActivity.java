/*
 * Extends the base clean-mode screen. After the parent's setup, it hides or shows the PS icon
 * according to isBagIconHide and shows the bag filter status from the last status read.
 */
package com.calnelix.activities;

import android.os.Bundle;

import com.cymeria.mydolphin.activities.CleanModeActivity;

public class CleanModeTechActivity extends CleanModeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
        getTopBar().setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());
    }
}
