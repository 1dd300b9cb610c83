package com.weltatro.totp;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.Security;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts MainActivity as the system does and plays the Dart side of its channels. */
public final class Dart {
    public static final String DEVICE = "com.weltatro.totp/device";
    public static final String PUSH = "com.weltatro.totp/ai_notifications";
    public static final String PASSKEY = "com.weltatro.totp/passkey_provider";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final BinaryMessenger messenger;

    private Dart(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Installs the keystore stand-in, as the device has its keystore. */
    public static void installKeyStore() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** The device has a biometric or screen lock that verifies the user. */
    public static void enrollUserVerification() {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    /** The user passes the prompt that is showing. */
    public static void verifyUser() {
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    public static Dart start() {
        installKeyStore();
        return new Dart(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Sends a call and returns its reply once the main looper is idle. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.deliverFromDart(channel, new MethodCall(method, arguments), reply);
        idle();
        return reply;
    }

    public List<MethodCall> sent(String channel) {
        idle();
        return messenger.sentToDart(channel);
    }

    /** Waits (up to 5 s) for the app's work on other threads to send method to Dart. */
    public MethodCall awaitSent(String channel, String method) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (MethodCall call : sent(channel)) {
                if (call.method.equals(method)) {
                    return call;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing sent to Dart: " + method);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app answered to one call. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }
}
