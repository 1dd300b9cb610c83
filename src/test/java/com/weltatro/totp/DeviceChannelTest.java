package com.weltatro.totp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    @Test
    public void getAppInstallInfoReportsThisPackage() {
        Dart dart = Dart.start();
        Map<?, ?> info = (Map<?, ?>) dart.call(Dart.DEVICE, "getAppInstallInfo", null).value;
        assertEquals("com.weltatro.totp", info.get("packageName"));
        assertEquals("3.3.0", info.get("versionName"));
        assertEquals("android", info.get("os"));
    }
}
