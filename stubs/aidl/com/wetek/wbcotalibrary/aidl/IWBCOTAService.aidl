// Stand-in for the update service interface of the device-control library (no registry serves it),
// written from the callers in UpdateActivity and OTAUpdateService2.
package com.wetek.wbcotalibrary.aidl;

import com.wetek.wbcotalibrary.aidl.IResponseOTAUpdateCallback;

interface IWBCOTAService {
    void checkOTAUpdate(IResponseOTAUpdateCallback callback);
    void startDownload(String urlOTA, boolean noWipeData, IResponseOTAUpdateCallback callback);
    void startlocalUpdate(String otaZipPath, boolean noWipeData, IResponseOTAUpdateCallback callback);
    void cancelDownload(IResponseOTAUpdateCallback callback);
}
