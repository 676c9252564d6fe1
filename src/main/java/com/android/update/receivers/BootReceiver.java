/*
 * Reacts to any broadcast it is registered for, which it logs as boot, by enqueuing a one-off
 * reboot check and then a periodic config fetch every 15 minutes.
 */
package com.android.update.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.update.works.GetConfigsWork;
import com.android.update.works.RebootCheckWork;

import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "UpdateBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onBoot receive");
        Log.i(TAG, "Performing reboot check...");
        RebootCheckWork.enqueueRequest();
        GetConfigsWork.enqueuePeriodicRequest(15, TimeUnit.MINUTES);
    }
}
