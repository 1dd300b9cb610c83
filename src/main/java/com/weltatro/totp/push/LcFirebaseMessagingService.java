/*
 * Receives FCM callbacks. onNewToken forwards a trimmed, non-empty token to AiPushBridge under
 * platform "fcm", but only when the channel router accepts FCM tokens. onMessageReceived builds
 * the data map if needed and then requires a non-empty requestId. Type AI_AUTH_CLEARED clears that
 * request's local notification. Type AI_AUTH_REQUEST posts one, taking its title and body from the
 * message's notification part or from built-in English or Chinese text. Every other type is
 * dropped.
 */
package com.weltatro.totp.push;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * FCM 消息接收服务：
 * 1) Token 刷新回传 AiPushBridge
 * 2) AI 授权推送落地为系统通知
 */
public final class LcFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "LcFcmService";

    @Override
    public void onNewToken(@NonNull String token) {
        String trimmed = StringsKt.trim(token).toString();
        if (trimmed.length() == 0) {
            return;
        }
        // The router can reject FCM refreshes when an OEM channel is preferred; in that case the
        // token is logged and dropped rather than forwarded.
        if (!AiPushChannelRouter.Companion.shouldAcceptFcmToken(this)) {
            Log.i(TAG, "Ignoring FCM token refresh because OEM push channel is preferred");
            return;
        }
        AiPushBridge.Companion.onNativeTokenReceived("fcm", trimmed, "prod");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Bundle raw = message.bundle;
        Map<String, String> dataMap = message.data;
        // The data map is filled lazily from the raw bundle. Only String values are kept, and
        // transport keys are skipped: those starting with google. or gcm., plus from, message_type
        // and collapse_key. The result is stored back on the message so later reads reuse it.
        if (dataMap == null) {
            dataMap = new ArrayMap<>(0);
            for (String key : raw.keySet()) {
                Object value = raw.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                String strValue = (String)value;
                if (
                    !key.startsWith("google.") &&
                    !key.startsWith("gcm.") &&
                    !key.equals("from") &&
                    !key.equals("message_type") &&
                    !key.equals("collapse_key")
                ) {
                    dataMap.put(key, strValue);
                }
            }
            message.data = dataMap;
        }
        String type = dataMap.get("type");
        if (type == null) {
            type = "";
        } else {
            String trimmedType = StringsKt.trim(type).toString();
            type = trimmedType == null ? "" : trimmedType;
        }

        String requestId = dataMap.get("requestId");
        if (requestId == null) {
            requestId = "";
        } else {
            String trimmedRequestId = StringsKt.trim(requestId).toString();
            requestId = trimmedRequestId == null ? "" : trimmedRequestId;
        }
        // A missing or blank requestId drops the message before the type is examined, so even a
        // clear event needs one.
        if (requestId.length() == 0) {
            return;
        }

        if (type.equals("AI_AUTH_CLEARED")) {
            AiLocalNotificationHelper.INSTANCE.clearNotifications(this, CollectionsKt.listOf(requestId));
            return;
        }

        if (!type.equals("AI_AUTH_REQUEST")) {
            return;
        }

        // domain defaults to "service" when targetDomain is missing, empty or whitespace only. It
        // is used only in the fallback body.
        String targetDomain = dataMap.get("targetDomain");
        String domain = "service";
        if (targetDomain != null) {
            String trimmedTargetDomain = StringsKt.trim(targetDomain).toString();
            if (trimmedTargetDomain != null) {
                String trimmedDomain = trimmedTargetDomain.length() > 0 ? trimmedTargetDomain : null;
                if (trimmedDomain == null) {
                    trimmedDomain = "service";
                }
                domain = trimmedDomain;
            }
        }
        // Chinese text is chosen when the default locale language, lowercased with Locale.ROOT,
        // starts with zh. For example, zh gives Chinese and en gives English.
        String language = Locale.getDefault().getLanguage();
        Locale locale = Locale.ROOT;
        String lowerLanguage = language.toLowerCase(locale);
        boolean isZh = StringsKt.startsWith(lowerLanguage, "zh", false);
        String title;
        // The notification part is built from the raw bundle only when none is cached and the
        // bundle carries notification keys. The same check before the body is then a no-op,
        // because the field is already set.
        if (message.notification == null && NotificationParams.isNotification(raw)) {
            message.notification = new RemoteMessage.Notification(new NotificationParams(raw));
        }
        RemoteMessage.Notification notification = message.notification;
        if (notification != null) {
            String notificationTitle = notification.title;
            if (notificationTitle != null) {
                String trimmedNotificationTitle = StringsKt.trim(notificationTitle).toString();
                if (trimmedNotificationTitle != null) {
                    String trimmedTitle = trimmedNotificationTitle.length() > 0 ? trimmedNotificationTitle : null;
                    // A blank or missing title falls back to the localized default title.
                    title = trimmedTitle == null ? (isZh ? "AI 凭据授权申请" : "AI Credential Request") : trimmedTitle;
                } else {
                    title = isZh ? "AI 凭据授权申请" : "AI Credential Request";
                }
            } else {
                title = isZh ? "AI 凭据授权申请" : "AI Credential Request";
            }
        } else {
            title = isZh ? "AI 凭据授权申请" : "AI Credential Request";
        }

        String body;
        if (message.notification == null && NotificationParams.isNotification(raw)) {
            message.notification = new RemoteMessage.Notification(new NotificationParams(raw));
        }
        RemoteMessage.Notification notificationPayload = message.notification;
        if (notificationPayload != null) {
            String notificationBody = notificationPayload.body;
            if (notificationBody != null) {
                String trimmedNotificationBody = StringsKt.trim(notificationBody).toString();
                if (trimmedNotificationBody != null) {
                    String trimmedBody = trimmedNotificationBody.length() > 0 ? trimmedNotificationBody : null;
                    // A blank or missing body falls back to the localized prompt plus domain. For
                    // example, with targetDomain "api" and an English locale it becomes "Tap to
                    // review request for api".
                    body = trimmedBody == null ? ((isZh ? "点击确认是否授权 " : "Tap to review request for ") + domain) : trimmedBody;
                } else {
                    body = (isZh ? "点击确认是否授权 " : "Tap to review request for ") + domain;
                }
            } else {
                body = (isZh ? "点击确认是否授权 " : "Tap to review request for ") + domain;
            }
        } else {
            body = (isZh ? "点击确认是否授权 " : "Tap to review request for ") + domain;
        }
        AiLocalNotificationHelper.INSTANCE.notifyAiAuthRequest(this, requestId, title, null, body, true);
    }
}
