/*
 * Receives OPPO data messages through the compatible callback service. processMessage has an empty
 * body, so every message is discarded.
 */
package com.weltatro.totp.push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

import org.jetbrains.annotations.NotNull;

public final class LcOppoCompatibleDataService extends CompatibleDataMessageCallbackService {
    @Override
    public void processMessage(@NotNull Context context, @NotNull DataMessage message) {
        // OPPO 通道的数据消息在此不做处理。
    }
}
