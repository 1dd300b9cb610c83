/*
 * Drives MainActivity's device channel from the Dart side under Robolectric: each test sends
 * method calls through the Dart helper, then checks the reply and what the app leaves behind, such
 * as started intents, clipboard contents, files and MediaStore rows. A fresh activity is started
 * before each test, so no state carries between them. Replies are read once the main looper is
 * idle. A call whose answer waits on an activity result or a permission result stays unanswered
 * until the test delivers that result.
 */
package com.weltatro.totp;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    /**
     * Recreated for every test by startApp; holds the running activity and its messenger.
     */
    private Dart dart;

    @Before
    public void startApp() {
        dart = Dart.start();
    }

    /**
     * A Reply with answered false means the app is still waiting on something, not that the call
     * failed.
     */
    private Dart.Reply device(String method, Object arguments) {
        return dart.call(Dart.DEVICE, method, arguments);
    }

    @Test
    public void installApkStartsTheInstallerWithAFileProviderUri() throws Exception {
        // The APK lives in the app's files dir, which the expected content URI below shows under
        // the provider's files path.
        File apk = new File(dart.activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        assertEquals(true, device("installApk", Map.of("filePath", apk.getPath())).value);
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals("content://com.weltatro.totp.fileprovider/files/update.apk", started.getData().toString());
        // Without the read grant the installer could not open the content URI, so the flag is
        // checked separately from the URI.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkRefusesBlankAndMissingPaths() {
        // A whitespace-only path counts as missing arguments, not a missing file; a non-blank path
        // to nothing gives FILE_NOT_FOUND.
        assertEquals("INVALID_ARGS", device("installApk", Map.of("filePath", "  ")).errorCode);
        assertEquals("FILE_NOT_FOUND", device("installApk", Map.of("filePath", "/nowhere/app.apk")).errorCode);
    }

    @Test
    public void getApkArchiveInfoReadsAPackageAndNullForOtherFiles() throws Exception {
        File apk = new File(dart.activity.getCacheDir(), "app.apk");
        // Copies the packaged resources from the build output under a .apk name; the assertions
        // expect it to parse as this app's own package, hence isSamePackage is true.
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Map<?, ?> info = (Map<?, ?>) device("getApkArchiveInfo", Map.of("filePath", apk.getPath())).value;
        assertEquals("com.weltatro.totp", info.get("packageName"));
        assertEquals(true, info.get("isSamePackage"));
        assertEquals("3.3.0", info.get("versionName"));
        // Compared with 65L because the map holds a Long, not an Integer.
        assertEquals(65L, info.get("versionCode"));

        File text = new File(dart.activity.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        Dart.Reply reply = device("getApkArchiveInfo", Map.of("filePath", text.getPath()));
        // A readable file that is not a package is answered with null rather than an error, while
        // leaving out filePath is INVALID_ARGS.
        assertTrue(reply.answered);
        assertNull(reply.value);
        assertEquals("INVALID_ARGS", device("getApkArchiveInfo", Collections.emptyMap()).errorCode);
    }

    @Test
    public void getAppInstallInfoReportsThisPackage() {
        Map<?, ?> info = (Map<?, ?>) device("getAppInstallInfo", null).value;
        assertEquals("com.weltatro.totp", info.get("packageName"));
        assertEquals("3.3.0", info.get("versionName"));
        assertEquals("android", info.get("os"));
        assertEquals(Build.VERSION.SDK_INT, info.get("sdkInt"));
    }

    @Test
    public void deviceSecretWrapsAndUnwraps() {
        String secret = "c2LtalH3KH2kf4Uccd2lYTbyHxZsJsu0HNGcdC2vFuQ=";
        // Wrapping gives a three-part, colon-separated string starting with ak1:, and unwrapping
        // it must return the exact input text.
        String wrapped = (String) device("wrapDeviceSecret", Map.of("plaintext", secret)).value;
        assertTrue(wrapped.startsWith("ak1:"));
        assertEquals(3, wrapped.split(":").length);
        assertEquals(secret, device("unwrapDeviceSecret", Map.of("ciphertext", wrapped)).value);
        // Blank plaintext and a ciphertext without the ak1 prefix both answer null rather than an
        // error.
        assertNull(device("wrapDeviceSecret", Map.of("plaintext", " ")).value);
        assertNull(device("unwrapDeviceSecret", Map.of("ciphertext", "v2:abc:def")).value);
        String[] parts = wrapped.split(":");
        // Putting the middle segment in place of the last one must make unwrapping fail, and the
        // failure comes back as null, not as a channel error.
        assertNull(device("unwrapDeviceSecret", Map.of("ciphertext", "ak1:" + parts[1] + ":" + parts[1])).value);
    }

    @Test
    public void deviceUniqueIdIsAndroidIdOrTheFallback() {
        // With ANDROID_ID unset the channel answers the fixed default_device_id; once it is set,
        // the stored value comes back unchanged.
        Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("default_device_id", device("getDeviceUniqueId", null).value);
        Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", device("getDeviceUniqueId", null).value);
    }

    @Test
    public void sensitiveClipboardIsMarkedAndCleared() {
        ClipboardManager clipboard = (ClipboardManager) dart.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(true, device("copySensitiveClipboard", Map.of("text", "hunter2")).value);
        assertEquals("hunter2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(clipboard.getPrimaryClip().getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        assertEquals(true, device("clearSensitiveClipboard", null).value);
        // Clearing must remove the primary clip altogether, not just replace it with empty text.
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void fidoUriLaunchesTheFirstVariantWithAHandler() {
        // Makes starting an activity with no resolving handler fail, so the first call reports
        // launched false with reason no_handler.
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        Map<?, ?> none = (Map<?, ?>) device("launchFidoPasskeyUri", Map.of("uri", "FIDO:/abc")).value;
        assertEquals(false, none.get("launched"));
        assertEquals("no_handler", none.get("reason"));

        ComponentName handler = new ComponentName("com.example.fido", "com.example.fido.Hybrid");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("fido");
        shadowOf(dart.activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(dart.activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
        // Surrounding spaces and an upper-case scheme are accepted: the started intent carries the
        // trimmed URI with the scheme in lower case.
        Map<?, ?> launched = (Map<?, ?>) device("launchFidoPasskeyUri", Map.of("uri", " FIDO:/abc ")).value;
        assertEquals(true, launched.get("launched"));
        assertEquals("fido:/abc", shadowOf(dart.activity).getNextStartedActivity().getData().toString());
        // A bare fido:/ with nothing after it is answered with reason invalid_uri.
        assertEquals("invalid_uri", ((Map<?, ?>) device("launchFidoPasskeyUri", Map.of("uri", "fido:/")).value).get("reason"));
    }

    @Test
    public void rescueBackupIsWrittenFoundReadAndDeleted() {
        // Registers FakeMediaStore as the provider for the media authority, so rows written
        // through MediaStore can be counted.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        assertEquals(false, device("checkRescueBackupExists", null).value);
        assertEquals(true, device("writeRescueToMediaStore", Map.of("content", "vault-rescue-v1")).value);
        assertEquals(1, media.rowCount());
        // Besides the single MediaStore row, writing also leaves a direct file in the public
        // Documents directory.
        File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SampleVendorTOTP/vault_rescue.enc");
        assertTrue(direct.exists());
        assertEquals(true, device("checkRescueBackupExists", null).value);
        assertEquals("vault-rescue-v1", device("readRescueFromMediaStore", null).value);

        // With the direct file gone the text still comes back through MediaStore.
        assertTrue(direct.delete());
        assertEquals("vault-rescue-v1", device("readRescueFromMediaStore", null).value);

        // Deleting removes the row, after which reading answers null; a write call without content
        // is INVALID_ARGS.
        assertEquals(true, device("deleteRescueFromMediaStore", null).value);
        assertEquals(0, media.rowCount());
        assertNull(device("readRescueFromMediaStore", null).value);
        assertEquals("INVALID_ARGS", device("writeRescueToMediaStore", Collections.emptyMap()).errorCode);
    }

    @Test
    public void appSettingsOpenOnThisPackage() {
        assertEquals(true, device("openAppSettings", null).value);
        Intent settings = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.weltatro.totp", settings.getData().toString());
    }

    /** Robolectric's device has no external storage volume, so the API 30 path cannot run here. */
    @Test
    public void storagePermissionBelowApi30IsCheckedAndAnsweredByTheRequestResult() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 29 so the pre-API-30 branch runs; the finally block restores it
        // because the field is static and shared with later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertEquals(false, device("checkStoragePermission", null).value);
            Dart.Reply reply = device("requestStoragePermission", null);
            // Without the permission, the request stays unanswered until
            // onRequestPermissionsResult arrives; a grant result of 0 is PERMISSION_GRANTED and
            // turns the reply into true.
            assertFalse(reply.answered);
            ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
            assertEquals("android.permission.READ_EXTERNAL_STORAGE", request.requestedPermissions[0]);
            dart.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
            assertEquals(true, reply.value);

            // Once the permission is held, check and request both answer true at once, without a
            // new request.
            shadowOf(dart.activity.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
            assertEquals(true, device("checkStoragePermission", null).value);
            assertEquals(true, device("requestStoragePermission", null).value);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pickedRescueFileIsReadAndCancelAnswersNull() throws Exception {
        Dart.Reply picked = device("pickRescueFile", null);
        // The pick reply stays pending while the ACTION_OPEN_DOCUMENT picker is out; RESULT_OK
        // with a file URI makes the app read that file and answer its text.
        ShadowActivity.IntentForResult pick = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File file = new File(dart.activity.getCacheDir(), "backup.enc");
        Files.write(file.toPath(), "picked-backup".getBytes(StandardCharsets.UTF_8));
        shadowOf(dart.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("picked-backup", picked.value);

        Dart.Reply cancelled = device("pickRescueFile", null);
        pick = shadowOf(dart.activity).getNextStartedActivityForResult();
        // A cancelled pick still answers, so the Dart call completes with null instead of staying
        // pending.
        shadowOf(dart.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // A method name the router does not handle answers notImplemented rather than an error.
        assertTrue(device("formatDisk", null).notImplemented);
    }
}
