// Stand-in for the device-control service interface (no registry serves it), written from the
// callers in OTAUpdateService2, UpdateActivity, GetConfigsWork and RebootCheckWork.
package com.wetek.wbcotalibrary.aidl;

import com.wetek.wbcotalibrary.aidl.IBundleCallbackTest;
import com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback;

interface IWBCOTABundleService {
    void getConfigurations(IResponseConfigsCallback callback);
    void checkOTAUpdate(IBundleCallbackTest callback);
    void submitErrorinfo(int type, String message);
    void registerRom(String buildNumber, String path);
    void checkReboot();
}
