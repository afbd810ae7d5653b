package com.mivedor.app.eo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivedor.app.core.DRUApplication;

/**
 * Locks the app when the screen goes off while a PIN is set, by raising the PIN time-out.
 */
public class ScreenStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && DRUApplication.getApplicationModel().userHasPin()) {
            DRUApplication.getApplicationModel().notifyTimeOut();
        }
    }
}
