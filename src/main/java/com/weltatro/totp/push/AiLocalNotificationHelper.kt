/*
 * Posts and clears high-priority local notifications for AI credential authorization requests,
 * each keyed by its request id. notifyAiAuthRequest first makes sure the channel exists and
 * permission is held. It then builds a tap intent back into MainActivity that carries the request
 * id, and posts under either a hashed integer id or a string tag with id 0. clearNotifications
 * cancels both forms, so a request is removed whichever form it was posted under.
 * stableNotificationId must stay deterministic, because the same hash is recomputed later to
 * cancel what was posted earlier.
 */
package com.weltatro.totp.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.weltatro.totp.MainActivity
import com.weltatro.totp.R
import java.util.Locale

internal object AiLocalNotificationHelper {
    const val CHANNEL_ID = "ai_auth_high"
    const val EXTRA_REQUEST_ID = "requestId"

    /**
     * Channels exist only from API 26. Creating a channel whose id already exists updates its name
     * and description, so this runs before every post. The name and description follow the default
     * locale at call time, with Chinese text for any language starting with "zh".
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        val language = Locale.getDefault().language.lowercase(Locale.ROOT)
        val isChinese = language.startsWith("zh")
        val name = if (isChinese) "AI 凭据授权通知" else "AI Credential Authorization"
        val desc = if (isChinese) "用于在锁定或后台状态下即时提醒 AI 授权申请" else "High-priority alerts for AI credential approval requests"
        val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH).apply {
            description = desc
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            enableLights(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * On API 33+ the runtime POST_NOTIFICATIONS grant must be held first. On every API level the
     * user's app-wide notification switch must also be on.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                return false
            }
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * replaceExisting defaults to true only while the last cached push token came from the "fcm"
     * platform, as reported by AiPushBridge. Without permission nothing is posted and no error is
     * raised.
     */
    fun notifyAiAuthRequest(
        context: Context,
        requestId: String,
        title: String,
        subtitle: String?,
        body: String?,
        replaceExisting: Boolean = AiPushBridge.activePushPlatform() == "fcm"
    ) {
        ensureChannel(context)
        if (!hasNotificationPermission(context)) {
            return
        }
        val notificationId = stableNotificationId(requestId)
        val launchIntent = buildLaunchIntent(context, requestId)
        // The notification id doubles as the PendingIntent request code, so each request keeps a
        // distinct PendingIntent. FLAG_UPDATE_CURRENT refreshes the requestId extra if an id is
        // reused.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val subtitleSafe = subtitle?.trim()?.takeIf { it.isNotEmpty() }
        val bodySafe = body?.trim()?.takeIf { it.isNotEmpty() }
        // Example: subtitle " " and body "Approve sign-in" give "Approve sign-in". A subtitle and
        // body that are both present join as "subtitle · body". When both are blank, the text
        // falls back to the title.
        val textBody =
            listOf(subtitleSafe, bodySafe)
                .filterNotNull()
                .joinToString(" · ")
                .ifEmpty { title }
        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(textBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(textBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        // Tagged notifications for FCM-delivered requests, plain ids otherwise; the other form is cancelled.
        if (replaceExisting) {
            // Cancelling the other form first keeps one request from showing twice if the push
            // platform changed between posts.
            manager.cancel(notificationId)
            manager.notify(requestId, 0, notification)
            return
        }
        manager.cancel(requestId, 0)
        manager.notify(notificationId, notification)
    }

    fun clearNotifications(context: Context, requestIds: List<String>) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        // An empty list means clear everything this app has posted, not nothing.
        if (requestIds.isEmpty()) {
            manager.cancelAll()
            return
        }
        // Blank ids are dropped. Each remaining id is cancelled in both the hashed-id and tagged
        // forms, because the form used depended on the platform at post time.
        requestIds
            .mapNotNull { it.trim().ifEmpty { null } }
            .forEach {
                manager.cancel(stableNotificationId(it))
                manager.cancel(it, 0)
            }
    }

    /**
     * SINGLE_TOP with CLEAR_TOP hands the extra to a running MainActivity instead of stacking a
     * new instance. NEW_TASK allows the launch from a non-activity context.
     */
    fun buildLaunchIntent(context: Context, requestId: String): Intent =
        Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            putExtra(EXTRA_REQUEST_ID, requestId)
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }

    // FNV-1a hash of the request id, masked to a positive non-zero notification id.
    fun stableNotificationId(requestId: String): Int {
        var hash = 0x811c9dc5.toInt()
        for (ch in requestId) {
            hash = hash xor ch.code
            // Int multiplication wraps on overflow, which gives the 32-bit modular arithmetic the
            // hash needs without a Long.
            hash *= 0x01000193
        }
        // Keeping the low 30 bits gives 0..0x3fffffff. For example, an empty id leaves hash at the
        // seed 0x811c9dc5, which masks to 0x011c9dc5. A zero result becomes 1.
        val id = hash and 0x3fffffff
        return if (id == 0) 1 else id
    }
}
