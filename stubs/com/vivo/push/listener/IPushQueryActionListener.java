// Stand-in for the vivo push SDK, which is not served here.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String registerId);

    void onFail(Integer responseCode);
}
