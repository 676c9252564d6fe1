// Stand-in for the device-control library's update result callback, written from its callers.
package com.wetek.wbcotalibrary.aidl;

interface IResponseOTAUpdateCallback {
    void onUpdateResult(in Bundle bundle);
    void onProgress(int value);
    void onError(String msg, int code);
}
