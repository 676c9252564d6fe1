/*
 * Fetches OTA settings from the device control service and turns them into a schedule for the OTA
 * polling work. enqueuePeriodicRequest registers one unique periodic job that runs only when a
 * network is connected. Each run's doWork binds to the service and, once connected, asks it for
 * configurations through mCallback, then unbinds. The service replies on one of two callback
 * methods, and both lead into scheduleOTAPeriodic. That method stores the allow-local flag as a
 * preference, then either enqueues or cancels the polling work.
 */
package com.android.update.works;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.update.R;
import com.android.update.Update;
import com.android.update.utils.Utils;
import com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.wetek.wbcotalibrary.aidl.IWBCOTABundleService;

import java.util.concurrent.TimeUnit;

public class GetConfigsWork extends Worker {

    public final static String TAG = "GetConfigsWork";
    public static final String ACTION_OTA = "com.wbc.ACTION_OTA";
    /**
     * Set when the service connects and cleared when it disconnects; it is only used for the
     * single configurations call.
     */
    IWBCOTABundleService iRemoteService;
    private ServiceConnection serviceConnection;
    /**
     * Binder stub handed to the service; its methods run when the service replies, which is after
     * doWork has already returned.
     */
    private IResponseConfigsCallback mCallback = new IResponseConfigsCallback.Stub() {
        @Override
        public void onConfigsResultSchedule(boolean isVerificationEnabled, int interval,
                boolean canInstallInBackground, boolean allowLocal)
                throws RemoteException {
            Log.i(TAG,"onConfigsResultSchedule");
            scheduleOTAPeriodic(isVerificationEnabled, interval, canInstallInBackground, allowLocal);
        }

        @Override
        public void onConfigsResult(boolean isVerificationEnabled, int verificationInterval,
                boolean allowLocal) throws RemoteException {
            Log.i(TAG, "onConfigsResult");
            // This reply carries no background-install flag, so polling is scheduled with that
            // flag set to false.
            scheduleOTAPeriodic(isVerificationEnabled, verificationInterval, false, allowLocal);
        }

        private void scheduleOTAPeriodic(boolean isVerificationEnabled, int interval,
                boolean canInstallInBackground, boolean allowLocal) {
            Log.i(TAG, "After getting values: isVerificationEnabled = " + isVerificationEnabled
                    + " interval = " + interval + " isInTimeWindow="
                    + canInstallInBackground + " allowLocal= " + allowLocal);
            // Saved before the delay and the enabled check, so the allow-local preference is
            // updated even when polling ends up cancelled.
            Utils.saveBooleanPreference(getApplicationContext(), Utils.PREF_ALLOW_LOCAL,
                    allowLocal);
            // Wait 20 seconds before scheduling
            try {
                // Blocks the calling thread for the full 20 seconds; an interrupt only cuts the
                // wait short, and scheduling still goes ahead.
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Both conditions must hold; for example, enabled with an interval of 0 cancels
            // polling, just as disabled does.
            if (isVerificationEnabled && interval > 0) {
                Log.i(TAG, "Ota enabled, scheduling periodic verification...");
                JobPoolingOTAUpdateWork.enqueueRequest(interval, canInstallInBackground,
                        canInstallInBackground, allowLocal);
            } else {
                Log.i(TAG, "Ota disabled, cancelling periodic verification...");
                JobPoolingOTAUpdateWork.cancelRequest();
            }
        }
    };

    public GetConfigsWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueuePeriodicRequest(int interval, TimeUnit intervalUnit) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The first run waits 20 seconds; enqueuing under TAG with REPLACE swaps out any earlier
        // schedule instead of adding a second one.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(GetConfigsWork.class, interval, intervalUnit)
                .setConstraints(constraints)
                .setInitialDelay(20, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(Update.getInstance()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "Connecting to device control service...");
        // A new connection is made for each run and kept in the field, so the callback can unbind
        // itself through this.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "Service is connected");
                iRemoteService = IWBCOTABundleService.Stub.asInterface(service);
                boolean isVerificationEnabled = false;
                int interval = 0;
                Log.i(TAG, "isVerificationEnabled= " + isVerificationEnabled + " interval = " + interval);
                try {
                    iRemoteService.getConfigurations(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The configurations come back through mCallback, so the binding is no longer needed.
                getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "Service is disconnected");
                iRemoteService = null;
            }
        };

        // The target package comes from a resource string, while the service class name is fixed.
        ComponentName componentName = new ComponentName(getApplicationContext().getString(R.string.device_control_package), "com.android.devicecontrol.services.DeviceControlService");
        Intent intent = new Intent(ACTION_OTA);
        intent.setComponent(componentName);
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Binding is asynchronous and success is returned at once, so the work reports success
        // whether or not the service ever connects or replies.
        return Result.success();
    }
}
