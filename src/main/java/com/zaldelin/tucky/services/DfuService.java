package com.zaldelin.tucky.services;

import android.app.Activity;

import com.zaldelin.tucky.activities.UpdateTuckyActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Runs the Tucky firmware update started by UpdateTuckyActivity through DfuServiceInitiator.
 */
public class DfuService extends DfuBaseService {

    /**
     * The update notification, when shown, opens the update screen.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return UpdateTuckyActivity.class;
    }
}
