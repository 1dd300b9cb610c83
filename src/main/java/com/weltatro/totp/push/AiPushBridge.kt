/*
 * Connects Flutter to native push handling over one MethodChannel. Flutter calls in to register
 * for push, ask for notification permission, post or clear local notifications and fetch a pending
 * tap, while native code calls out with onPushTokenUpdated and onNotificationTapped. The latest
 * token and any unhandled tap id live in companion state guarded by stateLock, so they outlive
 * bridge instances and can arrive before Flutter is attached. attach replays both, and every
 * outgoing call is posted to the main looper. A permission request parks its Result until
 * onRequestPermissionsResult answers it.
 */
package com.weltatro.totp.push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.Locale

class AiPushBridge {
    private val router = AiPushChannelRouter()
    private var channel: MethodChannel? = null
    /**
     * Held weakly so the bridge does not keep a destroyed activity alive. handleMethodCall treats
     * a cleared reference as having no activity.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Result of an in-flight requestPermission call; onRequestPermissionsResult answers it once.
     */
    private var pendingPermissionResult: MethodChannel.Result? = null

    fun attach(activity: Activity, flutterEngine: FlutterEngine) {
        activityRef = WeakReference(activity)
        // Makes this instance the target for tokens that arrive later through the static
        // onNativeTokenReceived.
        activeBridgeRef = WeakReference(this)
        AiLocalNotificationHelper.ensureChannel(activity.applicationContext)

        val methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_NAME
        )
        methodChannel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
        channel = methodChannel
        // Replaying after the channel is set delivers a tap or token that arrived while no Flutter
        // engine was attached.
        flushPendingTapIfAttached()
        emitCachedTokenIfAttached()
    }

    /**
     * Only the per-instance channel and activity are dropped. The cached token and pending tap
     * stay in companion state for the next attach.
     */
    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        activityRef = null
    }

    /**
     * The tap is stored before the flush, so with no channel attached it waits for attach or
     * consumePendingTap.
     */
    fun handleIntent(intent: Intent?) {
        val requestId = extractRequestId(intent) ?: return
        synchronized(stateLock) {
            pendingTapRequestId = requestId
        }
        flushPendingTapIfAttached()
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_CODE_POST_NOTIFICATIONS) {
            return false
        }
        // An empty grantResults array, as when the request was interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
        // This is null when the prompt came from maybePromptNotificationsOnce, so no caller is
        // answered.
        pendingPermissionResult?.success(granted)
        pendingPermissionResult = null
        return true
    }

    private fun emitCachedTokenIfAttached() {
        val methodChannel = channel ?: return
        val cached = synchronized(stateLock) { latestToken } ?: return
        emitTokenOnChannel(
            methodChannel,
            cached.first,
            cached.second,
            cached.third
        )
    }

    private fun flushPendingTapIfAttached() {
        val methodChannel = channel ?: return
        // Reading and clearing the id under the lock delivers each tap once, whether through this
        // push or through consumePendingTap.
        val requestId = synchronized(stateLock) {
            val pending = pendingTapRequestId
            pendingTapRequestId = null
            pending
        } ?: return
        // Posting keeps invokeMethod on the main thread, whatever thread the caller is on.
        mainHandler.post {
            methodChannel.invokeMethod("onNotificationTapped", mapOf("requestId" to requestId))
        }
    }

    private fun hasPostNotificationsPermission(activity: Activity): Boolean {
        // Below API 33 there is no runtime grant, so the app-wide notification switch stands in
        // for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(activity).areNotificationsEnabled()
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * The flag is saved before the prompt, so this path never shows the dialog again after it is
     * denied or dismissed. requestPermission can still prompt explicitly.
     */
    private fun maybePromptNotificationsOnce(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        if (hasPostNotificationsPermission(activity)) {
            return
        }
        val prefs = activity.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val prompted = prefs.getBoolean(KEY_PROMPTED_NOTIFICATIONS, false)
        if (prompted) {
            return
        }
        prefs.edit().putBoolean(KEY_PROMPTED_NOTIFICATIONS, true).apply()
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE_POST_NOTIFICATIONS
        )
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = activityRef?.get()
        when (call.method) {
            "registerRemotePush" -> {
                if (activity == null) {
                    result.success(false)
                    return
                }
                AiLocalNotificationHelper.ensureChannel(activity.applicationContext)
                maybePromptNotificationsOnce(activity)
                // Each token the router reports goes through the static cache, so it is kept even
                // if no bridge is attached when it arrives.
                router.registerBestChannel(activity.applicationContext) { platform, token, pushEnv ->
                    onNativeTokenReceived(platform, token, pushEnv)
                }
                // Sends any token cached earlier, so Flutter has one now without waiting for the
                // router.
                emitCachedTokenIfAttached()
                result.success(true)
            }

            "requestPermission" -> {
                if (activity == null) {
                    result.success(false)
                    return
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    result.success(NotificationManagerCompat.from(activity).areNotificationsEnabled())
                    return
                }
                if (hasPostNotificationsPermission(activity)) {
                    result.success(true)
                    return
                }
                // A second request while one is pending answers the older Result with false, so
                // every Result gets exactly one reply.
                pendingPermissionResult?.success(false)
                pendingPermissionResult = result
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_CODE_POST_NOTIFICATIONS
                )
            }

            "notifyAiAuthRequest" -> {
                // A missing requestId becomes empty and skips posting. The call still reports
                // true, as does a clear with no activity.
                val requestId = (call.argument<String>("requestId") ?: "").trim()
                val title = (call.argument<String>("title") ?: "AI Auth Request").trim()
                val subtitle = call.argument<String>("subtitle")
                val body = call.argument<String>("body")
                if (activity != null && requestId.isNotEmpty()) {
                    AiLocalNotificationHelper.notifyAiAuthRequest(
                        activity.applicationContext,
                        requestId,
                        title,
                        subtitle,
                        body
                    )
                }
                result.success(true)
            }

            "clearAiAuthNotifications" -> {
                // An absent list becomes empty, which clearNotifications treats as cancel all.
                val requestIds =
                    call.argument<List<String>>("requestIds")
                        ?: emptyList()
                if (activity != null) {
                    AiLocalNotificationHelper.clearNotifications(activity.applicationContext, requestIds)
                }
                result.success(true)
            }

            "consumePendingTap" -> {
                // Pull path for Flutter to read a tap it may have missed; it returns null when
                // nothing is pending.
                val requestId = synchronized(stateLock) {
                    val pending = pendingTapRequestId
                    pendingTapRequestId = null
                    pending
                }
                result.success(requestId)
            }

            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "AiPushBridge"
        private const val CHANNEL_NAME = "com.weltatro.totp/ai_notifications"
        private const val PREFS_NAME = "lc_ai_push_prefs"
        private const val KEY_PROMPTED_NOTIFICATIONS = "prompted_post_notifications"
        const val REQUEST_CODE_POST_NOTIFICATIONS = 1004
        private val mainHandler = Handler(Looper.getMainLooper())
        private val stateLock = Any()

        /**
         * Points at the last attached bridge so static token callbacks can reach its channel. The
         * reference is weak so a discarded bridge can be collected.
         */
        @Volatile
        private var activeBridgeRef: WeakReference<AiPushBridge>? = null

        // platform, token, push environment
        @Volatile
        private var latestToken: Triple<String, String, String>? = null

        @Volatile
        private var pendingTapRequestId: String? = null

        fun extractRequestId(intent: Intent?): String? {
            if (intent == null) return null
            val data = intent.data
            val requestIdFromDeepLink = if (data?.scheme == "weltatro" && data.host == "ai-auth") {
                data.getQueryParameter("requestId")?.trim()?.ifEmpty { null }
            } else {
                null
            }
            if (data?.scheme == "weltatro") {
                // Any weltatro data and the extra are consumed so re-handling the same intent
                // does not replay the tap.
                intent.data = null
            }
            // The notification extra takes precedence over the deep link and is removed once read.
            val extra = intent.getStringExtra(AiLocalNotificationHelper.EXTRA_REQUEST_ID)?.trim()?.ifEmpty { null }
            if (!extra.isNullOrEmpty()) {
                intent.removeExtra(AiLocalNotificationHelper.EXTRA_REQUEST_ID)
                return extra
            }
            return requestIdFromDeepLink
        }

        /**
         * A blank platform or token is ignored. The token is cached before delivery, so with no
         * bridge or channel it is replayed on the next attach. tokenType reaches Flutter as
         * pushEnv.
         */
        fun onNativeTokenReceived(platform: String, token: String, tokenType: String = "prod") {
            val normalizedPlatform = platform.trim().lowercase(Locale.ROOT)
            val normalizedToken = token.trim()
            if (normalizedPlatform.isEmpty() || normalizedToken.isEmpty()) {
                return
            }
            Log.i(
                TAG,
                "Push token received platform=$normalizedPlatform len=${normalizedToken.length}"
            )
            synchronized(stateLock) {
                latestToken = Triple(normalizedPlatform, normalizedToken, tokenType)
            }
            val bridge = activeBridgeRef?.get() ?: return
            val methodChannel = bridge.channel ?: return
            emitTokenOnChannel(methodChannel, normalizedPlatform, normalizedToken, tokenType)
        }

        /**
         * Returns null until a token is received. AiLocalNotificationHelper uses this to choose
         * tagged or id-based notifications.
         */
        fun activePushPlatform(): String? = synchronized(stateLock) { latestToken?.first }

        private fun emitTokenOnChannel(
            methodChannel: MethodChannel,
            platform: String,
            token: String,
            tokenType: String
        ) {
            // Example: "Google" and "Pixel 8" give "Google Pixel 8". Equal values collapse to one
            // through distinct, and both blank give "Android".
            val deviceLabel = listOf(Build.MANUFACTURER, Build.MODEL)
                .map { it?.trim().orEmpty() }
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString(" ")
                .ifEmpty { "Android" }
            mainHandler.post {
                methodChannel.invokeMethod(
                    "onPushTokenUpdated",
                    mapOf(
                        "platform" to platform,
                        "deviceToken" to token,
                        "pushEnv" to tokenType,
                        "deviceName" to deviceLabel
                    )
                )
            }
        }
    }
}
