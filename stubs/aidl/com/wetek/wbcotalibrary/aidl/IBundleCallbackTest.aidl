// Stand-in for the device-control library's update check callback, written from its callers.
package com.wetek.wbcotalibrary.aidl;

interface IBundleCallbackTest {
    void onOTAResult(in Bundle bundle);
    void onOTAError(String message, int smallMsg);
}
