// Stand-in for the device-control library's configuration callback, written from its callers.
package com.wetek.wbcotalibrary.aidl;

interface IResponseConfigsCallback {
    void onConfigsResultSchedule(boolean isVerificationEnabled, int interval, boolean canInstallInBackground, boolean allowLocal);
    void onConfigsResult(boolean isVerificationEnabled, int verificationInterval, boolean allowLocal);
}
