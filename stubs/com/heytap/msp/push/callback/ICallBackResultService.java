// Stand-in for the OPPO HeyTap push SDK, which is not served here.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerID, String packageName, String androidVersion);

    void onUnRegister(int responseCode, String packageName, String androidVersion);

    void onSetPushTime(int responseCode, String pushTime);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onError(int responseCode, String errorMessage, String packageName, String androidVersion);
}
