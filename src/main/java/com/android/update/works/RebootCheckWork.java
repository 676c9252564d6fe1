/*
 * Asks the device control service to run its reboot check, once and only while a network is
 * connected. enqueueRequest schedules a single unique job. doWork binds to the service, and when
 * the connection arrives it calls checkReboot and unbinds straight away. Binding and the remote
 * call follow the same pattern as the configuration fetch, minus any reply callback.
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
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.update.R;
import com.android.update.Update;
import com.wetek.wbcotalibrary.aidl.IWBCOTABundleService;

/**
 * Binds to the device control service and asks it to perform a reboot check
 */
public class RebootCheckWork extends Worker {

    public final static String TAG = "RebootCheckWork";
    private static final String ACTION_OTA = "com.wbc.ACTION_OTA";
    /**
     * Holds the remote interface between connect and disconnect; it is set to null again if the
     * service goes away.
     */
    IWBCOTABundleService iRemoteService;
    private ServiceConnection serviceConnection;

    public RebootCheckWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueRequest() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RebootCheckWork.class)
                .setConstraints(constraints)
                .build();
        // REPLACE means a new enqueue while an earlier request is still pending takes its place,
        // so at most one check is queued at a time.
        WorkManager.getInstance(Update.getInstance())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);

    }

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "Connecting to device control service...");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "Service is connected");
                iRemoteService = IWBCOTABundleService.Stub.asInterface(service);
                Log.i(TAG, "Performing reboot check...");
                try {
                    // A RemoteException is only printed; the unbind below still happens either
                    // way.
                    iRemoteService.checkReboot();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The check is asked for, so the binding is no longer needed.
                getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "Service is disconnected");
                iRemoteService = null;
            }
        };
        ComponentName componentName = new ComponentName(getApplicationContext().getString(R.string.device_control_package), "com.android.devicecontrol.services.DeviceControlService");
        Intent intent = new Intent(ACTION_OTA);
        intent.setComponent(componentName);
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Returns as soon as the bind is requested; the check itself runs later in
        // onServiceConnected, so success says nothing about whether it ran.
        return Result.success();
    }
}
