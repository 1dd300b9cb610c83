/*
 * Receives OPPO data messages through the standard callback service and discards them, since
 * processMessage has an empty body.
 */
package com.weltatro.totp.push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

import org.jetbrains.annotations.NotNull;

public final class LcOppoDataService extends DataMessageCallbackService {
    @Override
    public void processMessage(@NotNull Context context, @NotNull DataMessage message) {
        // OPPO 通道的数据消息在此不做处理。
    }
}
