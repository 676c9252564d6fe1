/*
 * Runs an over-the-air update flow as an Android service that is both started and bound. Start
 * intents carry a command and maintenance flags. The service then binds to a device-control
 * service, asks it to check for an update, and receives the answer as JSON in mCallback. A
 * validated ROM either opens UpdateActivity or goes to the client callback registered through the
 * binder. Clients can then download the zip with ThinDownloadManager or move a local zip into the
 * install directory, after which a recovery command is written and the device reboots. Fields set
 * by the latest start intent and binder call are shared by all these callbacks.
 */
package com.android.update.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.update.R;
import com.android.update.Update;
import com.android.update.newui.UpdateActivity;
import com.android.update.utils.SharedPreferences;
import com.android.update.utils.Utils;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;
import com.wetek.services.newapiretrofit.models.Rom;
import com.wetek.services.volley.GsonInstance;
import com.wetek.wbcotalibrary.aidl.IBundleCallbackTest;
import com.wetek.wbcotalibrary.aidl.IResponseOTAUpdateCallback;
import com.wetek.wbcotalibrary.aidl.IWBCOTABundleService;
import com.wetek.wbcotalibrary.aidl.IWBCOTAService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;

public class OTAUpdateService2 extends Service {

    public static final String EXTRA_COMMAND_PAYLOAD = "COMMAND_PAYLOAD";
    public static final String EXTRA_COMMAND = "com.android.update.extra.COMMAND";
    public static final String EXTRA_IS_LOCAL_ALLOWED = "EXTRA_IS_LOCAL_ALLOWED";
    /**
     * These two keys are private, so only the five-argument newIntent can set the maintenance
     * flags that onOTAResult checks.
     */
    private static final String EXTRA_IS_IN_MAINTENANCE_WINDOW = "EXTRA_IS_IN_MAINTENANCE_WINDOW";
    private static final String EXTRA_MAINTENANCE_ACTIVE = "EXTRA_MAINTENANCE_ACTIVE";
    private static String TAG = OTAUpdateService2.class.getSimpleName();
    /**
     * Filled from the start intent; onOTAResult later overwrites isLocalAllowed from the
     * PREF_ALLOW_LOCAL preference before opening the activity.
     */
    boolean isLocalAllowed;
    boolean isInTimeWindow;
    boolean isMaintenanceActive;
    /**
     * Set on the bind intent together with the explicit component, so the remote service can tell
     * this binding apart.
     */
    private static final String ACTION_OTA = "com.wbc.ACTION_OTA";
    // message type
    private static final int ERROR_DOWNLOADING = 0;
    /**
     * Passed to submitErrorinfo for space and recovery-command failures, while ERROR_DOWNLOADING
     * is used for failed downloads.
     */
    private static final int ERROR_INSTALLING = 1;
    /**
     * Set in onServiceConnected and cleared on disconnect; while it is null, checkOTAUpdate binds
     * instead of calling it.
     */
    private IWBCOTABundleService iRemoteService;
    /**
     * Set both on connection and before each remote check, and onDestroy only unbinds while it is
     * true.
     */
    private boolean isBound;
    /**
     * One-shot flag: it is cleared before UpdateActivity is launched, so a later result in the
     * same service instance goes to the client callback instead.
     */
    boolean startActivity;
    /**
     * ROM bundle taken from a start intent; when present together with a client callback,
     * onStartCommand skips the remote check.
     */
    Bundle updateFound;

    /**
     * Every binder method replaces this with its caller's callback, so results, progress and
     * errors go to the most recent caller.
     */
    private IResponseOTAUpdateCallback iResponseUpdateCallback;

    /**
     * All three command values set startActivity, so only an intent without these values, such as
     * the default -1, routes a result to the client callback.
     */
    public static final int COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC = 0;
    public static final int COMMAND_CHECK_FOR_UPDATES_FROM_GUI = 1;
    public static final int COMMAND_CHECK_FOR_UPDATES_FROM_SOCKET = 2;
    /**
     * Highest progress already forwarded; starting at -1 lets a first report of 0 through.
     */
    private int mDownloadPercentage = -1;
    ThinDownloadManager mDownloadManager = new ThinDownloadManager();
    /**
     * Id returned by the download manager for the running download, or -1 when there is none to
     * cancel.
     */
    private int mDownloadId = -1;

    /**
     * Leaves out the maintenance flags, so onStartCommand reads both as false and the
     * maintenance-window check in onOTAResult never stops the result.
     */
    public static Intent newIntent(Context c, int checkOptions, boolean isLocalAllowed) {
        Intent batchUpdateSvcIntent
                = new Intent(c, OTAUpdateService2.class);
        batchUpdateSvcIntent.putExtra(EXTRA_COMMAND, checkOptions);
        batchUpdateSvcIntent.putExtra(EXTRA_IS_LOCAL_ALLOWED, isLocalAllowed);
        return batchUpdateSvcIntent;
    }

    public static Intent newIntent(Context c, int checkOptions, boolean isMaintenanceActive, boolean isTimeWindow, boolean isLocalAllowed) {
        Intent batchUpdateSvcIntent = new Intent(c, OTAUpdateService2.class);
        batchUpdateSvcIntent.putExtra(EXTRA_COMMAND, checkOptions);
        batchUpdateSvcIntent.putExtra(EXTRA_MAINTENANCE_ACTIVE, isMaintenanceActive);
        batchUpdateSvcIntent.putExtra(EXTRA_IS_IN_MAINTENANCE_WINDOW, isTimeWindow);
        batchUpdateSvcIntent.putExtra(EXTRA_IS_LOCAL_ALLOWED, isLocalAllowed);
        return batchUpdateSvcIntent;
    }

    /**
     * Stays -1 until a start intent carries EXTRA_COMMAND.
     */
    int mCommand = -1;

    /**
     * Only acts while a download id is known: cancels it, forgets the id, then deletes files in
     * /cache whose names start with "DB-J". The null directory filter keeps the search to /cache
     * itself and does not enter its subdirectories. No callback is told about the cancel.
     */
    private void cancelDownload() {
        if (mDownloadId != -1) {
            mDownloadManager.cancel(mDownloadId);
            mDownloadId = -1;
            Iterator<File> iterableFiles =
                    FileUtils.iterateFiles(
                            new File("/cache"), new AbstractFileFilter() {
                                @Override
                                public boolean accept(File file, String s) {
                                    return s.startsWith("DB-J");
                                }
                            }, null);
            while (iterableFiles.hasNext()) {
                FileUtils.deleteQuietly(iterableFiles.next());
            }
        }
    }

    /**
     * The target package comes from a string resource and the class name is fixed.
     * BIND_AUTO_CREATE starts the target if needed, and onServiceConnected then runs
     * checkOTAUpdate again.
     */
    private void bindToService() {
        Log.i(TAG, "Binding to Device Control...");
        ComponentName componentName = new ComponentName(getString(R.string.device_control_package), "com.android.devicecontrol.services.DeviceControlService");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setAction(ACTION_OTA);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Either calls the connected remote service with mCallback, or binds first and lets the
     * connection callback call back here. A RemoteException is only printed, and no client hears
     * of it.
     */
    private void checkOTAUpdate() {
        if (iRemoteService != null) {
            Log.i(TAG, "Remote service is not null, checking updates...");
            try {
                isBound = true;
                iRemoteService.checkOTAUpdate(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            bindToService();
        }
    }

    /**
     * Reports the no-update case to the client as a null result and then asks the service to stop.
     * The service only ends once no client remains bound.
     */
    private void proceedInfo(String message, int smallMsg) throws RemoteException {
        Log.i(TAG, message);
        if (iResponseUpdateCallback != null)
            iResponseUpdateCallback.onUpdateResult(null);
        stopSelf();
    }

    /**
     * Forwards the message and code to the client before stopping, so the caller receives the
     * error even though the service is shutting down.
     */
    private void proceedError(String message, int smallmsg) throws RemoteException {
        Log.i(TAG, message);
        if (iResponseUpdateCallback != null)
            iResponseUpdateCallback.onError(message, smallmsg);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "on start command...");
        // get update check setting
        if (intent != null && intent.hasExtra(EXTRA_COMMAND)) {
            mCommand = intent.getIntExtra(EXTRA_COMMAND, -1);
            Log.i(TAG, "Received command: " + mCommand);
            isMaintenanceActive = intent.getBooleanExtra(EXTRA_MAINTENANCE_ACTIVE, false);
            isInTimeWindow = intent.getBooleanExtra(EXTRA_IS_IN_MAINTENANCE_WINDOW, false);
            startActivity = mCommand == COMMAND_CHECK_FOR_UPDATES_FROM_GUI ||
                    mCommand == COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC ||
                    mCommand == COMMAND_CHECK_FOR_UPDATES_FROM_SOCKET;

            Log.i(TAG, "command received: " + mCommand + " startActivity= " + startActivity);
            updateFound = intent.getBundleExtra("EXTRA_VALIDATED_ROM");
            isLocalAllowed = intent.getBooleanExtra(EXTRA_IS_LOCAL_ALLOWED, false);
        }

        Log.i(TAG, "Setting true periodic verification");
        // Written on every start, whatever the command.
        Utils.saveBooleanPreference(Update.getInstance(), "PREF_CHECK_CONFIGS_PERIODICALLY", true);

        // check for update
        if (updateFound != null && iResponseUpdateCallback != null) {
            try {
                // A ROM that was already validated is handed straight back without a new remote
                // check, but only if a client registered a callback through the binder before this
                // start.
                iResponseUpdateCallback.onUpdateResult(updateFound);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Also taken when a ROM bundle exists but no client is bound yet, so the check is then
            // repeated remotely.
            checkOTAUpdate();
        }
        // Service's default return value asks the system to restart the service after it is
        // killed, which is why a null intent is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // One binder object serves every client; the callback each call passes in overwrites the
        // shared one.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    private IWBCOTAService.Stub binder = new IWBCOTAService.Stub() {

        @Override
        public void checkOTAUpdate(IResponseOTAUpdateCallback callback) throws RemoteException {
            iResponseUpdateCallback = callback;
            OTAUpdateService2.this.checkOTAUpdate();
        }

        @Override
        public void startDownload(String urlOTA, boolean noWipeData, IResponseOTAUpdateCallback callback) throws RemoteException {
            iResponseUpdateCallback = callback;
            // Reports either through the callback's onProgress and onError, or through
            // installation and reboot.
            downloadOTA(urlOTA, noWipeData);
        }

        @Override
        public void startlocalUpdate(String otaZipPath, boolean noWipeData, IResponseOTAUpdateCallback callback) throws RemoteException {
            iResponseUpdateCallback = callback;
            // The space check and the cleanup of "DB-J" files happen before the move; a null
            // result means the error was already reported, so nothing is moved.
            File newDestination = prepareDestinationForFile(otaZipPath);
            File fromFile = new File(otaZipPath);
            try {
                if (newDestination != null) {
                    // Commons IO moveFile throws if the destination already exists; that
                    // IOException is reported to the client as an error.
                    FileUtils.moveFile(fromFile, newDestination);
                    proceedWithInstallation(newDestination, noWipeData);
                }
            } catch (IOException e) {
                e.printStackTrace();
                proceedError(e.getMessage(), 0);
            }
        }

        @Override
        public void cancelDownload(IResponseOTAUpdateCallback callback) throws RemoteException {
            iResponseUpdateCallback = callback;
            // Stores the callback but reports nothing through it.
            OTAUpdateService2.this.cancelDownload();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a binding is recorded, because unbinding a connection that is not
        // bound throws.
        if (isBound) {
            Log.i(TAG, "Unbinding from Device Control");
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service is connected, checking OTA Updates...");
            // Wraps the raw binder in the bundle interface; the check then runs on the main
            // thread, where connection callbacks arrive.
            iRemoteService = IWBCOTABundleService.Stub.asInterface(service);
            isBound = true;
            checkOTAUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service is disconnected");
            // The next checkOTAUpdate call sees null and binds again.
            iRemoteService = null;
            isBound = false;
        }
    };

    private File prepareDestinationForFile(String fileUrl) throws RemoteException {
        File newDestinationFile = null;
        String dwlDir = getString(R.string.zip_install_path);
        int lastSlash = fileUrl.lastIndexOf('/');
        String filename = fileUrl.substring(lastSlash, fileUrl.length());
        // prepare download directory
        File dwlFile = new File(dwlDir);
        newDestinationFile = new File(dwlFile, filename);
        Iterator<File> iterableFiles =
                FileUtils.iterateFiles(
                        new File("/cache"), new AbstractFileFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                return s.startsWith("DB-J");
                            }
                        }, null);
        while (iterableFiles.hasNext()) {
            FileUtils.deleteQuietly(iterableFiles.next());
        }

        // Keeps a 2% margin. For example, 500,000,000 usable bytes give about 490,000,000; a
        // 300,000,000-byte local zip leaves about 190,000,000 and passes.
        long freeBytes = Math.round(0.98f * (dwlFile.getUsableSpace()));
        // The size of the file to be moved, in bytes like the free space; a URL has no local size.
        long updateSize = new File(fileUrl).length();
        final long realFreeSpace = freeBytes - updateSize;

        // Zero counts as too little, so the free space must be strictly larger than the update.
        if (realFreeSpace <= 0) {
            final String err = ("Not enough free space to download the OTA update. "
                    + "Available space: " + freeBytes + " - "
                    + "update size: " + updateSize);
            Log.e(TAG, err);
            // The remote service is told first, then the client, which also stops the service.
            iRemoteService.submitErrorinfo(ERROR_INSTALLING, err);
            // notify UI
            proceedError("Not enough free space to download the OTA update. ", 0);
            return null;
        }
        return newDestinationFile;
    }

    private void downloadOTA(String urlInput, final boolean isNoWipeData) throws RemoteException {
        final File destinationFile = prepareDestinationForFile(urlInput);
        // the error has already been reported
        if (destinationFile == null) {
            return;
        }
        // create the download request
        Log.d(TAG, "Downloading file " + urlInput);
        // Retry policy: 5000 ms initial timeout, up to 10 retries, and a 1.5 backoff multiplier.
        // The destination is the prepared file's absolute path.
        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(urlInput.trim()))
                .setRetryPolicy(new DefaultRetryPolicy(5000, 10, 1.5f))
                .setDestinationURI(Uri.parse(destinationFile.getAbsolutePath()))
                .setDownloadContext(destinationFile.getName())
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        Log.i(TAG, "Download completed!");
                        //when the downloading is completed, run ota installation script
                        try {
                            // Sent explicitly because onProgress below forwards only increases and
                            // may never report 100.
                            iResponseUpdateCallback.onProgress(100);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        proceedWithInstallation(destinationFile, isNoWipeData);
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String
                            errorMessage) {

                        Log.e(TAG, "Download failed with error code " + errorCode + " and message " + errorMessage);
                        // when the downloading is failed, notify the OTA handler
                        mDownloadPercentage = 0;
                        try {
                            iRemoteService.submitErrorinfo(ERROR_DOWNLOADING, errorMessage);
                            iResponseUpdateCallback.onError(errorMessage, errorCode);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long
                            downloadedBytes, int progress
                    ) {
                        // Only strictly higher values go to the client: after 42, another 42 is
                        // dropped and 43 is sent. The thread name is logged because listener
                        // callbacks may not arrive on the main thread.
                        if (progress > (mDownloadPercentage)) {
                            Log.i(TAG, "onProgress download: " + mDownloadPercentage + " " + Thread.currentThread().getName());
                            mDownloadPercentage = progress;
                            try {
                                iResponseUpdateCallback.onProgress(progress);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        // The id is kept so cancelDownload can cancel this request.
        mDownloadId = mDownloadManager.add(downloadRequest);
        Log.i(TAG, "Download started with ID " + mDownloadId);
    }

    /**
     * Receives the remote check result; a null bundle means no update, and otherwise the JSON goes
     * through the gates below in order.
     */
    private IBundleCallbackTest mCallback = new IBundleCallbackTest.Stub() {

        @Override
        public void onOTAResult(Bundle bundle) throws RemoteException {
            if (bundle != null) {
                String jsonResponseOTA = bundle.getString("JSON_RESPONSE");
                Log.i(TAG, "On OTA result: " + jsonResponseOTA);

                // The parsed Rom drives the checks, while the original bundle is what gets
                // forwarded later.
                Rom rom = GsonInstance.getInstance().getGson().fromJson(jsonResponseOTA, Rom.class);

                Log.i(TAG, "command: " + mCommand + " isMaintenanceActive=" + isMaintenanceActive + " isInTimeWindow=" + isInTimeWindow);
                // Polling checks during active maintenance but outside the window return here
                // without notifying the client or stopping the service.
                if(mCommand == COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC && isMaintenanceActive && !isInTimeWindow) {
                    Log.i(TAG, "Update is outside maintenance period, stopping and rescheduling it...");
                    return;
                }
                // verify if Rom is validated
                if (rom.getStatus() != 1) {
                    proceedInfo("No new Roms detected", 0);
                    return;
                }

                // verify if package path is null, invalid url or invalid file type
                if (TextUtils.isEmpty(rom.getPath()) ||
                        !URLUtil.isValidUrl(rom.getPath()) ||
                        !rom.getPath().contains("zip")
                ) {
                    proceedError("Package path is empty, has an invalid url and/or invalid extension (must be a zip file)", 0);
                    return;
                }

                // verify if current build and update are same
                try {
                    // When Utils.isEqual returns true for the trimmed build number, the update is
                    // refused as an error; an IOException from it is reported the same way.
                    if (Utils.isEqual(rom.getBuildNumber().trim())) {
                        Log.i(TAG, "Current build and update are the same.");
                        proceedError("Current build and update are the same.", 0);
                        return;
                    }
                } catch (IOException e) {
                    proceedError(e.getMessage(), 0);
                    return;
                }

                // either start the UpdateActivity or hand the result to the bound client
                SharedPreferences.setRom(rom);
                // The ROM is stored before branching because proceedWithInstallation later reads
                // its build number and path back from preferences.
                Log.i(TAG, "StartActivity: " + startActivity);
                if (startActivity) {
                    // The stored preference, not the intent extra, decides what the activity
                    // receives.
                    isLocalAllowed = Utils.getBooleanPreference(getApplicationContext(), "PREF_ALLOW_LOCAL", false);
                    Intent updateActPackInfo = new Intent(OTAUpdateService2.this, UpdateActivity.class);
                    updateActPackInfo.putExtra("EXTRA_VALIDATED_ROM", bundle);
                    updateActPackInfo.putExtra(EXTRA_COMMAND, mCommand);
                    updateActPackInfo.putExtra(EXTRA_IS_LOCAL_ALLOWED, isLocalAllowed);
                    // NEW_TASK is required to start an activity from a service context, and
                    // CLEAR_TASK replaces any existing task of that activity.
                    updateActPackInfo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity = false;
                    startActivity(updateActPackInfo);
                } else {
                    // Without a registered client the validated result is dropped and the service
                    // keeps running.
                    if (iResponseUpdateCallback != null)
                        iResponseUpdateCallback.onUpdateResult(bundle);
                }
            } else {
                // The service is not stopped on this path, unlike proceedInfo.
                Log.i(TAG, "No new ota.");
                if (iResponseUpdateCallback != null)
                    iResponseUpdateCallback.onUpdateResult(null);
            }
        }

        @Override
        public void onOTAError(final String message, int smallMsg) throws RemoteException {
            // Remote errors go through the same path as local ones, so the client is told and the
            // service stops.
            proceedError(message, smallMsg);
        }
    };

    /**
     * Writes the recovery command for the zip, then records the zip path and registers the stored
     * ROM with the remote service before rebooting. A RemoteException from registerRom is printed
     * and does not prevent the reboot. Only an IOException from creating the command stops the
     * flow; it is reported to both the remote service and the client.
     */
    private void proceedWithInstallation(File otaFile, boolean isNoWipeData) {
        Log.i(TAG, "OTA file: " + otaFile.getAbsolutePath());
        try {
            Utils.createUpdateCommand(otaFile.getAbsolutePath(), getResources().getString(R.string.recovery_path), isNoWipeData);
            Log.i(TAG, "The OTA update is ready to be installed");
            SharedPreferences.setLastOtaZipPath(otaFile);
            Rom rom = SharedPreferences.getRom();
            try {
                iRemoteService.registerRom(rom.getBuildNumber(), rom.getPath());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // reboot the system
            Log.i(TAG, "Rebooting to install the update");
            // State is saved and the reboot reason cleared before Utils.reboot is called, so
            // nothing is left to do afterwards.
            SharedPreferences.clearRebootReasonUpdate();
            Utils.reboot();
            stopSelf();
        } catch (IOException e) {
            Log.e(TAG, "Cannot create the recovery update command: " + e.getMessage());
            try {
                iRemoteService.submitErrorinfo(ERROR_INSTALLING, "Cannot create the recovery update command" + e.getMessage());
                // Both reports sit in one try block, so a RemoteException from submitErrorinfo
                // also skips the client notification.
                proceedError("Cannot create recovery command", 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

}
