/*
 * Schedules and runs a periodic update check through WorkManager. enqueueRequest stores three
 * flags in the work's input data and keeps a single schedule under the unique name TAG. Each run
 * of doWork reads the flags back and starts OTAUpdateService2 with the polling command, so the
 * service does the check with those flags. cancelRequest removes the schedule by the same name.
 */
package com.android.update.works;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.update.Update;
import com.android.update.services.OTAUpdateService2;

import java.util.concurrent.TimeUnit;

/**
 * Periodic worker that starts OTAUpdateService2 to poll for an update.
 */
public class JobPoolingOTAUpdateWork extends Worker {

    /**
     * Public, and used both as the log tag and as the unique work name that enqueueRequest and
     * cancelRequest share.
     */
    public final static String TAG = "JobPoolingOTAUpdateWork";
    private static final String KEY_MAINTENANCE_ACTIVE = "KEY_MAINTENANCE_ACTIVE";
    private static final String KEY_IN_TIME_WINDOW = "KEY_IN_TIME_WINDOW";
    private static final String KEY_LOCAL_ALLOWED = "KEY_LOCAL_ALLOWED";

    public JobPoolingOTAUpdateWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Polls every interval hours once a network is connected. REPLACE under the unique name TAG
     * swaps out the previous schedule, so the flags are always the newest.
     */
    public static void enqueueRequest(int interval, boolean isMaintenanceActive,
            boolean isInTimeWindow, boolean isLocalAllowed) {
        // A run waits until some network is connected.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data flags = new Data.Builder()
                .putBoolean(KEY_MAINTENANCE_ACTIVE, isMaintenanceActive)
                .putBoolean(KEY_IN_TIME_WINDOW, isInTimeWindow)
                .putBoolean(KEY_LOCAL_ALLOWED, isLocalAllowed)
                .build();
        // interval counts hours. WorkManager raises anything below its 15-minute minimum to that
        // minimum, so an interval of 0 polls every 15 minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(JobPoolingOTAUpdateWork.class, interval, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(flags)
                .build();
        // Update.getInstance() must already be set, which happens in the application's onCreate.
        WorkManager.getInstance(Update.getInstance()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    public static void cancelRequest() {
        WorkManager.getInstance(Update.getInstance()).cancelUniqueWork(TAG);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "Starting the OTA update check...");
        Data flags = getInputData();
        // A flag missing from the input data reads as false.
        getApplicationContext().startService(OTAUpdateService2.newIntent(getApplicationContext(),
                OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC,
                flags.getBoolean(KEY_MAINTENANCE_ACTIVE, false),
                flags.getBoolean(KEY_IN_TIME_WINDOW, false),
                flags.getBoolean(KEY_LOCAL_ALLOWED, false)));
        // Success is returned once the service is started. The check's outcome is left to the
        // service, so a failed check does not make this work retry.
        return Result.success();
    }
}
