/*
 * Robolectric tests for the app's push layer: choosing between an OEM push channel and FCM,
 * sending tokens and taps to Dart over the PUSH method channel, posting and clearing local AI-auth
 * notifications, and the FCM, Honor, vivo, Xiaomi and OPPO services and receivers. Before each
 * test, resetPushState clears the router and bridge statics and grants notification permission.
 * After each test, restoreLocale puts the default locale back. Most tests start the Dart helper,
 * then drive a channel call, a service start or a broadcast. They then check what was sent on
 * Dart.PUSH, what the shadow NotificationManager holds, or which callbacks fired.
 */
package com.weltatro.totp.push;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.heytap.msp.push.HeytapPushManager;
import com.weltatro.totp.Dart;
import com.weltatro.totp.MainActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import io.flutter.plugin.common.MethodCall;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import unnamed.TokenCallback;
import unnamed.TokenCallbackWrapper;
import unnamed.UnavailableCallback;
import unnamed.UnavailableCallbackWrapper;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Captured when JUnit builds the instance for each test, before any test changes it, so
     * restoreLocale can put back the default that fcmMessagesPostAndClearTheRequestNotification
     * switches to Chinese.
     */
    private final Locale locale = Locale.getDefault();
    private Application app;

    @Before
    public void resetPushState() {
        // The app keeps its push state in statics for the life of the process; each test is a
        // fresh process.
        ReflectionHelpers.setStaticField(AiPushChannelRouter.class, "preferredOemPlatform", null);
        ReflectionHelpers.setStaticField(AiPushChannelRouter.class, "fcmFallbackActive", false);
        ReflectionHelpers.setStaticField(AiPushBridge.class, "latestToken", null);
        ReflectionHelpers.setStaticField(AiPushBridge.class, "pendingTapRequestId", null);
        ReflectionHelpers.setStaticField(LcHonorMessageService.class, "onTokenCallback", null);
        app = RuntimeEnvironment.getApplication();
        // Granted up front so tests that post notifications start with permission;
        // requestPermissionIsAnsweredFromTheResult denies it again to force a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Registers a bare package with no version code with the shadow package manager. For
     * com.google.android.gms, code 0 makes the availability check return success, since only a
     * positive code below the minimum counts as outdated.
     */
    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Lists the notifications the shadow NotificationManager still holds; cancelled ones drop out,
     * which the clearing tests rely on.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Payloads sent to Dart are maps; the cast throws ClassCastException if a call carried
     * anything else.
     */
    private static Map<?, ?> args(MethodCall call) {
        return (Map<?, ?>) call.arguments;
    }

    @Test
    public void registerRemotePushOnAHonorDeviceGivesTheHonorToken() throws Exception {
        ShadowBuild.setManufacturer("HONOR");
        // deviceName is expected to be manufacturer and model joined by a space, so these give
        // "HONOR Magic6".
        ShadowBuild.setModel("Magic6");
        Dart dart = Dart.start();
        // The call answers true at once; the token comes later as a separate onPushTokenUpdated
        // call, hence awaitSent.
        assertEquals(true, dart.call(Dart.PUSH, "registerRemotePush", null).value);
        Map<?, ?> token = args(dart.awaitSent(Dart.PUSH, "onPushTokenUpdated"));
        assertEquals("honor", token.get("platform"));
        assertEquals("prod", token.get("pushEnv"));
        assertEquals("HONOR Magic6", token.get("deviceName"));
        assertTrue(((String) token.get("deviceToken")).length() > 0);
    }

    @Test
    public void registerRemotePushElsewhereGivesTheFcmToken() throws Exception {
        // Checked before the install: without com.google.android.gms the FCM provider reports
        // unsupported, so it is the install below that enables it.
        assertFalse(new FcmPushProvider().isSupported(app));
        installPackage("com.google.android.gms");
        Dart dart = Dart.start();
        dart.call(Dart.PUSH, "registerRemotePush", null);
        Map<?, ?> token = args(dart.awaitSent(Dart.PUSH, "onPushTokenUpdated"));
        assertEquals("fcm", token.get("platform"));
        assertTrue(((String) token.get("deviceToken")).length() > 0);
    }

    @Test
    public void placeholderCredentialsKeepMiOppoAndVivoOff() {
        installPackage("com.heytap.mcs");
        installPackage("com.vivo.pushservice");
        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(new XiaomiMiPushProvider().isSupported(app));
        ShadowBuild.setManufacturer("OPPO");
        // The service packages are installed and HeytapPushManager itself reports support, so the
        // false results here do not come from a missing service.
        assertTrue(HeytapPushManager.isSupportPush(app));
        assertFalse(new OppoPushProvider().isSupported(app));
        ShadowBuild.setManufacturer("vivo");
        assertFalse(new VivoPushProvider().isSupported(app));
        AtomicBoolean unavailable = new AtomicBoolean();
        // register on an unsupported provider still answers: the unavailable callback has run by
        // the time of the check below, with no idling in between.
        new VivoPushProvider().register(app, (p, t, e) -> Unit.INSTANCE, () -> {
            unavailable.set(true);
            return Unit.INSTANCE;
        });
        assertTrue(unavailable.get());
    }

    /** An OEM channel: records its callbacks so a test can answer for it. */
    private static final class FakeOem implements OemPushProvider {
        TokenCallback onToken;
        UnavailableCallback onUnavailable;

        @Override
        public String getPlatform() {
            return "honor";
        }

        @Override
        public boolean isSupported(Context context) {
            return true;
        }

        @Override
        public void register(Context context, TokenCallback onToken, UnavailableCallback onUnavailable) {
            this.onToken = onToken;
            this.onUnavailable = onUnavailable;
        }

        @Override
        public void unregister(Context context) {
        }
    }

    private static final class Tokens implements TokenCallback {
        /**
         * A copy-on-write list, because callbacks may add to it from other threads while the test
         * thread reads it.
         */
        final List<String> platforms = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public Unit onToken(String platform, String token, String environment) {
            platforms.add(platform);
            return Unit.INSTANCE;
        }

        /**
         * Polls up to 100 times, 50 ms apart (about five seconds), running Dart.idle between polls
         * so queued work can deliver. On timeout it returns quietly and leaves the caller's
         * assertEquals to report the shortfall.
         */
        void await(int count) throws InterruptedException {
            for (int i = 0; i < 100 && platforms.size() < count; i++) {
                Dart.idle();
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void anUnavailableOemChannelFallsBackToFcmAtOnce() throws Exception {
        installPackage("com.google.android.gms");
        FakeOem oem = new FakeOem();
        Tokens tokens = new Tokens();
        new AiPushChannelRouter(Collections.singletonList(oem), new FcmPushProvider()).registerBestChannel(app, tokens);
        // While the OEM channel is still pending, FCM tokens are refused.
        assertFalse(AiPushChannelRouter.Companion.shouldAcceptFcmToken(app));
        // Reporting unavailable switches to FCM without waiting for the timer the next test
        // covers.
        oem.onUnavailable.invoke();
        tokens.await(1);
        assertEquals(List.of("fcm"), tokens.platforms);
        assertTrue(AiPushChannelRouter.Companion.shouldAcceptFcmToken(app));
    }

    @Test
    public void aSilentOemChannelFallsBackAfterSixSecondsAndALateOemTokenWins() throws Exception {
        installPackage("com.google.android.gms");
        FakeOem oem = new FakeOem();
        Tokens tokens = new Tokens();
        new AiPushChannelRouter(Collections.singletonList(oem), new FcmPushProvider()).registerBestChannel(app, tokens);
        // Five seconds of main-looper time, short of the fallback delay. The sleep and Dart.idle
        // give any FCM work started too early time to report, so the empty check means something.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(5, SECONDS);
        Thread.sleep(300);
        Dart.idle();
        assertTrue(tokens.platforms.isEmpty());
        // One more second makes six, which fires the fallback; the FCM token then comes through.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, SECONDS);
        tokens.await(1);
        assertEquals(List.of("fcm"), tokens.platforms);

        // An OEM token arriving after the fallback is still delivered and makes the OEM channel
        // preferred again, so FCM is refused.
        oem.onToken.onToken("honor", "late-oem-token", "prod");
        assertEquals(List.of("fcm", "honor"), tokens.platforms);
        assertFalse(AiPushChannelRouter.Companion.shouldAcceptFcmToken(app));
        // Once a token has come, a late unavailable report adds nothing: the list stays at two.
        oem.onUnavailable.invoke();
        assertEquals(2, tokens.platforms.size());
    }

    @Test
    public void fcmTokensAreAcceptedOnlyWhenNoOemChannelIsPreferredOrSupported() {
        // With the default Robolectric manufacturer and no preferred platform, FCM is accepted.
        assertTrue(AiPushChannelRouter.Companion.shouldAcceptFcmToken(app));
        ShadowBuild.setManufacturer("HONOR");
        // A HONOR manufacturer alone is enough to refuse FCM, with nothing marked active.
        assertFalse(AiPushChannelRouter.Companion.shouldAcceptFcmToken(app));
        ShadowBuild.setManufacturer("Google");
        // The mark is given padded, mixed-case text and still counts as an OEM preference on a
        // non-OEM device.
        AiPushChannelRouter.Companion.markOemChannelActive(" Honor ");
        assertFalse(AiPushChannelRouter.Companion.shouldAcceptFcmToken(app));
        // A blank name does not bring FCM back after the earlier mark.
        AiPushChannelRouter.Companion.markOemChannelActive("  ");
        assertFalse(AiPushChannelRouter.Companion.shouldAcceptFcmToken(app));
    }

    @Test
    public void onceOnlyWrappersDeliverTheFirstResultAlone() {
        AtomicBoolean delivered = new AtomicBoolean();
        Tokens tokens = new Tokens();
        AtomicInteger unavailable = new AtomicInteger();
        UnavailableCallback count = () -> {
            unavailable.incrementAndGet();
            return Unit.INSTANCE;
        };
        // All three wrappers share one flag: the oppo token sets it first, so the later
        // unavailable call and the vivo token are dropped.
        new TokenCallbackWrapper(delivered, 2, tokens).onToken("oppo", "t1", "prod");
        new UnavailableCallbackWrapper(delivered, count, 1).invoke();
        new TokenCallbackWrapper(delivered, 3, tokens).onToken("vivo", "t2", "prod");
        assertEquals(List.of("oppo"), tokens.platforms);
        assertEquals(0, unavailable.get());

        AtomicBoolean other = new AtomicBoolean();
        // With a fresh flag, two unavailable reports reach the callback only once.
        new UnavailableCallbackWrapper(other, count, 2).invoke();
        new UnavailableCallbackWrapper(other, count, 2).invoke();
        assertEquals(1, unavailable.get());
    }

    @Test
    public void requestPermissionIsAnsweredFromTheResult() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Dart dart = Dart.start();
        Dart.Reply reply = dart.call(Dart.PUSH, "requestPermission", null);
        // The reply stays open until the activity gets the permission result.
        assertFalse(reply.answered);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // 0 is PackageManager.PERMISSION_GRANTED; the pending reply is then answered true.
        dart.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(true, reply.value);
    }

    @Test
    public void aNotificationTapOrLinkReachesDartOnce() {
        Dart dart = Dart.start();
        dart.call(Dart.PUSH, "notifyAiAuthRequest",
                Map.of("requestId", "req_12345678", "title", "AI login", "subtitle", "github.com", "body", "Approve?"));
        Notification notification = notifications().get(0);
        assertEquals("AI login", notification.extras.getString(Notification.EXTRA_TITLE));
        // Subtitle and body are joined with " · " to make the text.
        assertEquals("github.com · Approve?", notification.extras.getString(Notification.EXTRA_TEXT));

        // Replaying the notification's own PendingIntent as a new intent simulates a tap.
        dart.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        MethodCall tap = dart.sent(Dart.PUSH).get(dart.sent(Dart.PUSH).size() - 1);
        assertEquals("onNotificationTapped", tap.method);
        assertEquals("req_12345678", args(tap).get("requestId"));
        // Once the tap has gone to Dart, there is no pending tap left to consume.
        assertNull(dart.call(Dart.PUSH, "consumePendingTap", null).value);

        // An ai-auth deep link with a requestId query parameter takes the same path as a tap.
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weltatro://ai-auth?requestId=link_987654")));
        tap = dart.sent(Dart.PUSH).get(dart.sent(Dart.PUSH).size() - 1);
        assertEquals("link_987654", args(tap).get("requestId"));
    }

    @Test
    public void clearAiAuthNotificationsCancelsTheGivenIdsOrAll() {
        Dart dart = Dart.start();
        for (String id : new String[]{"req_a", "req_b", "req_c"}) {
            dart.call(Dart.PUSH, "notifyAiAuthRequest", Map.of("requestId", id, "title", "AI login"));
        }
        // Only req_a's notification goes; the blank id removes nothing, leaving two of the three.
        dart.call(Dart.PUSH, "clearAiAuthNotifications", Map.of("requestIds", List.of("req_a", " ")));
        assertEquals(2, notifications().size());
        // An empty list cancels every remaining AI-auth notification.
        dart.call(Dart.PUSH, "clearAiAuthNotifications", Map.of("requestIds", List.of()));
        assertEquals(0, notifications().size());
    }

    @Test
    public void notificationIdsAreStableFnvHashes() {
        // Fixed expected values pin the hash, so any change to it fails here; equal inputs must
        // give equal ids.
        assertEquals(0x240c292c, AiLocalNotificationHelper.INSTANCE.stableNotificationId("a"));
        assertEquals(0x011c9dc5, AiLocalNotificationHelper.INSTANCE.stableNotificationId(""));
        assertEquals(AiLocalNotificationHelper.INSTANCE.stableNotificationId("req_12345678"),
                AiLocalNotificationHelper.INSTANCE.stableNotificationId("req_12345678"));
    }

    /**
     * Starts LcFirebaseMessagingService with the messaging-event action and the data as extras,
     * the way a data message is handed to the service.
     */
    private void deliverFcm(Bundle data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(data);
        Robolectric.buildService(LcFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Bundle message(String type, String requestId) {
        Bundle data = new Bundle();
        data.putString("type", type);
        if (requestId != null) {
            data.putString("requestId", requestId);
        }
        return data;
    }

    @Test
    public void fcmMessagesPostAndClearTheRequestNotification() {
        Bundle request = message("AI_AUTH_REQUEST", " req_fcm_1 ");
        request.putString("targetDomain", "example.com");
        // A blank notification title falls back to the default English title, and the text is
        // built from targetDomain.
        request.putString("gcm.n.title", "  ");
        deliverFcm(request);
        Notification posted = notifications().get(0);
        assertEquals("AI Credential Request", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to review request for example.com", posted.extras.getString(Notification.EXTRA_TEXT));

        // The clear uses the unpadded id and still cancels the notification posted for " req_fcm_1
        // ", so the id is trimmed before use.
        deliverFcm(message("AI_AUTH_CLEARED", "req_fcm_1"));
        assertEquals(0, notifications().size());

        // Under a Chinese locale the default title changes, and a given body replaces the domain
        // text.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        Bundle zh = message("AI_AUTH_REQUEST", "req_fcm_2");
        zh.putString("gcm.n.body", "请确认");
        deliverFcm(zh);
        posted = notifications().get(0);
        assertEquals("AI 凭据授权申请", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("请确认", posted.extras.getString(Notification.EXTRA_TEXT));

        deliverFcm(message("AI_AUTH_REQUEST", null));
        deliverFcm(message("OTHER", "req_fcm_3"));
        // A request without requestId and an unknown type post nothing, so only req_fcm_2's
        // notification remains.
        assertEquals(1, notifications().size());
    }

    @Test
    public void fcmTokenRefreshIsForwardedUnlessAnOemChannelIsPreferred() {
        Dart dart = Dart.start();
        LcFirebaseMessagingService service = Robolectric.buildService(LcFirebaseMessagingService.class).create().get();
        service.onNewToken(" fcm-refresh-1 ");
        // The token is trimmed before it reaches Dart.
        assertEquals("fcm-refresh-1", args(dart.sent(Dart.PUSH).get(0)).get("deviceToken"));
        AiPushChannelRouter.Companion.markOemChannelActive("honor");
        service.onNewToken("fcm-refresh-2");
        // Once honor is marked preferred, the refreshed FCM token is dropped, so there is still
        // only one sent call.
        assertEquals(1, dart.sent(Dart.PUSH).size());
    }

    @Test
    public void honorAndVivoReceiversForwardTokens() {
        Dart dart = Dart.start();
        Robolectric.buildService(LcHonorMessageService.class).create().get().onNewToken("honor-token-1");
        assertEquals("honor", args(dart.sent(Dart.PUSH).get(0)).get("platform"));

        // A vivo registration-id broadcast to the app's own package reaches its receiver, and the
        // id goes to Dart as the second call.
        app.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE_REG_ID)
                .setPackage(app.getPackageName()).putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, "vivo-reg-1"));
        Map<?, ?> vivo = args(dart.sent(Dart.PUSH).get(1));
        assertEquals("vivo", vivo.get("platform"));
        assertEquals("vivo-reg-1", vivo.get("deviceToken"));
    }

    /**
     * Sends the MiPush action to this package with the message as a serializable extra, then idles
     * so the receiver's work is done before the asserts.
     */
    private void miBroadcast(String action, java.io.Serializable message) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        Dart.idle();
    }

    @Test
    public void miPushRegisterResultGivesTheTokenOrOneFailure() {
        Tokens tokens = new Tokens();
        AtomicInteger failures = new AtomicInteger();
        LcMiPushReceiver.Companion.bindCallbacks(tokens, () -> {
            failures.incrementAndGet();
            return Unit.INSTANCE;
        });
        miBroadcast(PushMessageReceiver.ACTION_COMMAND_RESULT, new MiPushCommandMessage("register", null, 22022, "bad app"));
        miBroadcast(PushMessageReceiver.ACTION_COMMAND_RESULT, new MiPushCommandMessage("register", List.of(" "), 0, null));
        // A non-zero result code followed by a success with a blank token give one failure between
        // them.
        assertEquals(1, failures.get());
        miBroadcast(PushMessageReceiver.ACTION_COMMAND_RESULT, new MiPushCommandMessage("register", List.of("mi-token"), 0, null));
        assertEquals(List.of("mipush"), tokens.platforms);
        // A real token is delivered as mipush and makes FCM refused, which the default
        // manufacturer alone does not do.
        assertFalse(AiPushChannelRouter.Companion.shouldAcceptFcmToken(app));
    }

    @Test
    public void miPushClickLaunchesTheAppForAValidRequestIdOnly() {
        // "abc" starts no activity, while "abc_1234" launches MainActivity with the id as an
        // extra.
        miBroadcast(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, new MiPushMessage(Map.of("requestId", "abc")));
        assertNull(shadowOf(app).getNextStartedActivity());
        miBroadcast(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED, new MiPushMessage(Map.of("requestId", "abc_1234")));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("abc_1234", launch.getStringExtra("requestId"));
    }

    @Test
    public void oppoDataMessagesAreDiscarded() {
        Dart dart = Dart.start();
        Robolectric.buildService(LcOppoDataService.class, new Intent().putExtra("content", "{\"requestId\":\"req_1\"}"))
                .create().startCommand(0, 1);
        Robolectric.buildService(LcOppoCompatibleDataService.class, new Intent().putExtra("content", "x")).create().startCommand(0, 1);
        assertTrue(notifications().isEmpty());
        // Both OPPO data services receive content, one of them JSON with a requestId, yet post no
        // notification and send nothing to Dart.
        assertTrue(dart.sent(Dart.PUSH).isEmpty());
    }
}
