/*
 * Forwards every call on the device method channel, together with its result, to
 * MainActivity.dispatchDeviceMethodCall along with the activity given at construction, so the
 * answer Dart receives comes entirely from that static method.
 */
package unnamed;

import com.weltatro.totp.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Hands each call on the device channel to MainActivity. */
public final class DeviceCallRouter implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;

    public DeviceCallRouter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity.dispatchDeviceMethodCall(activity, call, result);
    }
}
