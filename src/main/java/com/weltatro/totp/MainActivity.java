/*
 * Hosts the Flutter UI and answers Dart calls on a device method channel with native features: APK
 * install and inspection, app and device metadata, secret wrapping through a helper, sensitive
 * clipboard copy and clear, FIDO URI launching, storage permission, and a rescue backup file kept
 * in a folder under public Documents. handleDeviceMethodCall switches on the method name and
 * replies at once, except for the storage permission request and the file picker. Those two park
 * their Result in a field and answer later from onRequestPermissionsResult, onResume or
 * onActivityResult. The rescue calls share the file name vault_rescue.enc: writes go to disk and,
 * on API 29 and up, through MediaStore, while reads and deletes scan six folders and then
 * MediaStore collections. The push bridge sees launch and new intents first, and gets first claim
 * on permission results.
 */
package com.weltatro.totp;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.activity.EdgeToEdge;

import com.weltatro.totp.passkey.PasskeyProviderBridge;
import com.weltatro.totp.push.AiPushBridge;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.DeviceCallRouter;
import unnamed.RescueFileFilter;

/**
 * Besides the channel handler, the activity owns the two pending replies, so the activity
 * callbacks below must be the ones that complete them.
 */
public final class MainActivity extends FlutterFragmentActivity {
    /**
     * Reply held for a runtime storage permission request. It is cleared by whichever of
     * onRequestPermissionsResult or onResume answers first, so only one reply is sent. A new
     * request overwrites it.
     */
    private MethodChannel.Result pendingPermissionResult;
    /**
     * Reply held while the document picker is open. It is completed and cleared in
     * onActivityResult for REQUEST_CODE_PICK_BACKUP.
     */
    private MethodChannel.Result pendingPickResult;
    /**
     * Request codes tell the picker result and the storage permission result apart from other
     * requests that reach this activity.
     */
    private final int REQUEST_CODE_PICK_BACKUP = 1001;
    private final int REQUEST_CODE_STORAGE_PERMISSION = 1003;
    /**
     * The Dart side must open a MethodChannel with exactly this name, or none of the calls below
     * arrive.
     */
    private final String channelName = "com.weltatro.totp/device";
    private final AiPushBridge aiPushBridge = new AiPushBridge();
    private final PasskeyProviderBridge passkeyProviderBridge = new PasskeyProviderBridge();

    /**
     * Every branch ends by replying once on result and returning. Unknown or null method names get
     * notImplemented. Failures mostly become error codes, but the clipboard, settings,
     * rescue-check and rescue-delete calls report false instead. getDeviceUniqueId falls back to a
     * fixed id.
     */
    private static final void handleDeviceMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "installApk":
                String apkPath = (String) call.argument("filePath");
                if (apkPath != null && !StringsKt.isBlank(apkPath)) {
                    try {
                        File apkFile = new File(apkPath);
                        if (!apkFile.exists()) {
                            result.error("FILE_NOT_FOUND", "APK file does not exist at " + apkPath, null);
                            return;
                        }
                        // The authority is the package name plus ".fileprovider". FileProvider
                        // throws if no provider with that authority covers the file's path, and
                        // that exception surfaces as INSTALL_ERROR.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
                        Intent installIntent = new Intent("android.intent.action.VIEW");
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // The installer may read the content URI.
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(installIntent);
                        // true only means the installer screen was started. The user can still
                        // cancel, and this code never learns whether the package was installed.
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.error("INSTALL_ERROR", e.getMessage(), null);
                        return;
                    }
                } else {
                    result.error("INVALID_ARGS", "filePath cannot be empty", null);
                    return;
                }
            // Reads package name and versions from an APK file without installing it.
            // isSamePackage lets the caller check that an update archive belongs to this app.
            case "getApkArchiveInfo":
                String archivePath = (String) call.argument("filePath");
                if (archivePath == null || StringsKt.isBlank(archivePath)) {
                    result.error("INVALID_ARGS", "filePath cannot be empty", null);
                    return;
                }
                try {
                    PackageManager pm = activity.getPackageManager();
                    int sdkInt = Build.VERSION.SDK_INT;
                    // API 33 added the PackageInfoFlags overload. Older versions use the int-flag
                    // form. Flag 0 asks for basic fields only.
                    PackageInfo info = sdkInt >= 33 ? pm.getPackageArchiveInfo(archivePath, PackageManager.PackageInfoFlags.of(0)) : pm.getPackageArchiveInfo(archivePath, 0);
                    if (info == null) {
                        // A file that is not a parsable package yields null from the package
                        // manager, and this is passed on as a null success rather than an error.
                        result.success(null);
                        return;
                    }
                    // getLongVersionCode exists from API 28. Below it, the int versionCode is
                    // widened to long, so Dart always receives the same type.
                    long versionCode = sdkInt >= 28 ? info.getLongVersionCode() : (long) info.versionCode;
                    String pkgName = info.packageName;
                    result.success(MapsKt.mapOf(new Pair("packageName", pkgName), new Pair("isSamePackage", Intrinsics.areEqual(pkgName, activity.getPackageName())), new Pair("versionName", info.versionName != null ? info.versionName : ""), new Pair("versionCode", versionCode)));
                    return;
                } catch (Exception e) {
                    result.error("ARCHIVE_INFO_ERROR", e.getMessage(), null);
                    return;
                }
            case "getAppInstallInfo":
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    String packageName = activity.getPackageName();
                    int sdkInt = Build.VERSION.SDK_INT;
                    PackageInfo pkgInfo = sdkInt >= 33 ? packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)) : packageManager.getPackageInfo(packageName, 0);
                    String versionName = pkgInfo.versionName != null ? pkgInfo.versionName : "unknown";
                    long versionCode = sdkInt >= 28 ? pkgInfo.getLongVersionCode() : (long) pkgInfo.versionCode;
                    String installSource = null;
                    // On API 30 and up, the installing package is preferred and the initiating
                    // package is the fallback. Any failure here is ignored, and installSource
                    // stays null.
                    if (sdkInt >= 30) {
                        try {
                            InstallSourceInfo source = packageManager.getInstallSourceInfo(packageName);
                            String installingPackageName = source.getInstallingPackageName();
                            installingPackageName = installingPackageName == null ? source.getInitiatingPackageName() : installingPackageName;
                            installSource = installingPackageName;
                        } catch (Exception e) {
                        }
                    }
                    // The older installer query is used when installSource is still null. This
                    // covers API levels below 30, and also API 30 and up when both newer names
                    // were null or the lookup threw.
                    String installerPkg = installSource == null ? packageManager.getInstallerPackageName(packageName) : installSource;
                    // The map also carries device and OS fields. sdkInt is the live Build value,
                    // not the local copy.
                    result.success(MapsKt.mapOf(new Pair("packageName", packageName), new Pair("versionName", versionName), new Pair("versionCode", versionCode), new Pair("installerPackage", installerPkg), new Pair("os", "android"), new Pair("osVersion", Build.VERSION.RELEASE), new Pair("sdkInt", Build.VERSION.SDK_INT), new Pair("manufacturer", Build.MANUFACTURER), new Pair("model", Build.MODEL), new Pair("brand", Build.BRAND)));
                    return;
                } catch (Exception e) {
                    result.error("INSTALL_INFO_ERROR", e.getMessage(), null);
                    return;
                }
            // Both secret calls pass the argument straight to the helper's singleton and send back
            // whatever it returns, with no argument check or error mapping here.
            case "wrapDeviceSecret":
                String plaintext = (String) call.argument("plaintext");
                result.success(DeviceSecretKeystoreHelper.INSTANCE.wrapSecret(plaintext));
                return;
            case "unwrapDeviceSecret":
                String ciphertext = (String) call.argument("ciphertext");
                result.success(DeviceSecretKeystoreHelper.INSTANCE.unwrapSecret(ciphertext));
                return;
            // Settings.Secure ANDROID_ID is returned when present. A null value or any exception
            // yields the literal "default_device_id", so the Dart side always gets a string.
            case "getDeviceUniqueId":
                try {
                    String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    if (androidId == null) {
                        androidId = "default_device_id";
                    }
                    result.success(androidId);
                    return;
                } catch (Exception e) {
                    result.success("default_device_id");
                    return;
                }
            // A null text argument is copied as an empty string. Failures reply false, not an
            // error.
            case "copySensitiveClipboard": {
                String text = (String) call.argument("text");
                if (text == null) {
                    text = "";
                }
                try {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                    ClipData clipData = ClipData.newPlainText("SampleVendor", text);
                    int api = Build.VERSION.SDK_INT;
                    // The description extras mark the clip as sensitive under both the platform
                    // key and a plain "is_sensitive" key.
                    PersistableBundle sensitiveExtras = new PersistableBundle();
                    sensitiveExtras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    sensitiveExtras.putBoolean("is_sensitive", true);
                    clipData.getDescription().setExtras(sensitiveExtras);
                    clipboard.setPrimaryClip(clipData);
                    // Only the length and API level are logged, never the copied text.
                    Log.i("LcClipboard", "copySensitiveClipboard ok len=" + text.length() + " api=" + api);
                    result.success(true);
                    return;
                } catch (Exception e) {
                    Log.w("LcClipboard", "copySensitiveClipboard failed: " + e.getClass().getSimpleName());
                    result.success(false);
                    return;
                }
            }
            case "clearSensitiveClipboard":
                try {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                    int api = Build.VERSION.SDK_INT;
                    // clearPrimaryClip exists from API 28. Earlier versions overwrite the clip
                    // with an empty plain-text clip instead.
                    if (api >= 28) {
                        clipboard.clearPrimaryClip();
                    } else {
                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                    }
                    result.success(true);
                    return;
                } catch (Exception e) {
                    result.success(false);
                    return;
                }
            // Launches a fido:/ URI as a browsable VIEW intent and replies with a map of launched
            // and reason. The reason is "ok", "invalid_uri", "no_handler" or an exception message.
            case "launchFidoPasskeyUri": {
                String rawUri = (String) call.argument("uri");
                String trimmedUri = rawUri != null ? StringsKt.trim(rawUri).toString() : null;
                String fidoUri = trimmedUri == null ? "" : trimmedUri;
                String lowerUri = fidoUri.toLowerCase(Locale.ROOT);
                // The prefix check runs on the lower-cased copy, so any scheme casing passes.
                // Length must exceed 6, so a bare "fido:/" is rejected as invalid_uri.
                if (!StringsKt.startsWith(lowerUri, "fido:/", false) || fidoUri.length() <= 6) {
                    result.success(MapsKt.mapOf(new Pair("launched", false), new Pair("reason", "invalid_uri")));
                    return;
                }
                // Try the URI as given, then with lower-case and upper-case schemes
                String[] variants = {fidoUri, "fido:/" + fidoUri.substring(6), "FIDO:/" + fidoUri.substring(6)};
                // The LinkedHashSet drops duplicate variants but keeps their order. For input
                // "fido:/abc", the three variants collapse to "fido:/abc" then "FIDO:/abc", so two
                // launches are tried at most.
                LinkedHashSet<String> uniqueVariants = new LinkedHashSet<>(MapsKt.mapCapacity(variants.length));
                ArraysKt.toCollection(variants, uniqueVariants);
                Iterator<String> it = uniqueVariants.iterator();
                String lastErr = null;
                // The first variant that starts replies success and stops the loop. A failed
                // variant records its reason and moves on to the next.
                while (true) {
                    if (it.hasNext()) {
                        String uri = it.next();
                        try {
                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                            viewIntent.addCategory("android.intent.category.BROWSABLE");
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(viewIntent);
                            result.success(MapsKt.mapOf(new Pair("launched", true), new Pair("reason", "ok")));
                            break;
                        } catch (ActivityNotFoundException e) {
                            lastErr = "no_handler";
                        } catch (Exception e) {
                            lastErr = e.getMessage();
                            lastErr = lastErr == null ? e.getClass().getSimpleName() : lastErr;
                        }
                    } else {
                        // When every variant fails, the reason comes from the last attempt:
                        // "no_handler" when no app matched, otherwise the exception message or,
                        // lacking one, the exception's class name.
                        result.success(MapsKt.mapOf(new Pair("launched", false), new Pair("reason", lastErr == null ? "no_handler" : lastErr)));
                        break;
                    }
                }
                return;
            }
            // Existence is decided by reading the whole rescue content and checking it is not
            // blank. Any read failure counts as absent.
            case "checkRescueBackupExists":
                try {
                    String rescueContent = activity.readRescueFromMediaStoreInternal();
                    result.success(rescueContent != null && !StringsKt.isBlank(rescueContent));
                    return;
                } catch (Throwable e) {
                    result.success(false);
                    return;
                }
            case "checkStoragePermission":
                result.success(activity.isStoragePermissionGranted());
                return;
            case "openAppSettings":
                try {
                    Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(settingsIntent);
                    result.success(true);
                    return;
                } catch (Exception e) {
                    result.success(false);
                    return;
                }
            // Already granted replies true. On API 30 and up, the check is all-files access, which
            // a runtime dialog cannot grant, so false is returned without asking. The caller can
            // use openAppSettings instead.
            case "requestStoragePermission":
                if (activity.isStoragePermissionGranted()) {
                    result.success(true);
                    return;
                } else if (Build.VERSION.SDK_INT >= 30) {
                    result.success(false);
                    return;
                } else {
                    // The reply is stored before the dialog opens, because the answer comes back
                    // later through onRequestPermissionsResult or onResume. It is cleared if the
                    // request itself throws, so no stale reply stays behind.
                    activity.pendingPermissionResult = result;
                    try {
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, activity.REQUEST_CODE_STORAGE_PERMISSION);
                        return;
                    } catch (Exception e) {
                        activity.pendingPermissionResult = null;
                        result.error("PERMISSION_REQUEST_FAILED", e.getMessage(), null);
                        return;
                    }
                }
            case "writeRescueToMediaStore":
                String content = (String) call.argument("content");
                if (content == null) {
                    result.error("INVALID_ARGS", "content cannot be null", null);
                    return;
                }
                try {
                    // Replies with the helper's boolean. IOExceptions and MediaStore failures
                    // thrown inside it become WRITE_FAILED.
                    result.success(activity.writeRescueToMediaStoreInternal(content));
                    return;
                } catch (Throwable e) {
                    result.error("WRITE_FAILED", e.getMessage(), null);
                    return;
                }
            case "readRescueFromMediaStore":
                try {
                    result.success(activity.readRescueFromMediaStoreInternal());
                    return;
                } catch (Throwable e) {
                    result.error("READ_FAILED", e.getMessage(), null);
                    return;
                }
            // Deletion swallows its own per-path errors, so this usually replies true even when
            // nothing was found or removed.
            case "deleteRescueFromMediaStore":
                try {
                    activity.deleteRescueFromMediaStoreInternal();
                    result.success(true);
                    return;
                } catch (Throwable e) {
                    result.success(false);
                    return;
                }
            // The reply is parked first, and onActivityResult answers it with the file's text,
            // null on cancel, or an error.
            case "pickRescueFile":
                activity.pendingPickResult = result;
                try {
                    Intent pickIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    pickIntent.addCategory("android.intent.category.OPENABLE");
                    pickIntent.setType("*/*");
                    // From API 26, the picker is asked to open in the app's folder under
                    // Documents. Any type is allowed, because the rescue file has no registered
                    // MIME type.
                    if (Build.VERSION.SDK_INT >= 26) {
                        pickIntent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments%2FSampleVendorTOTP"));
                    }
                    activity.startActivityForResult(pickIntent, activity.REQUEST_CODE_PICK_BACKUP);
                    return;
                } catch (Exception e) {
                    activity.pendingPickResult = null;
                    result.error("PICK_FAILED", e.getMessage(), null);
                    return;
                }
            default:
                result.notImplemented();
                return;
        }
    }

    /**
     * The meaning of "granted" changes with API level. From 30, it is the all-files access state.
     * Below 30, it is the READ_EXTERNAL_STORAGE runtime permission.
     */
    private final boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Writes the content to Documents/<app folder>/vault_rescue.enc twice: first as a plain file,
     * then, on API 29 and up, through MediaStore. Below 29, only the direct write's outcome is
     * returned. From 29, the result depends only on the MediaStore write.
     */
    private final boolean writeRescueToMediaStoreInternal(String content) throws IOException {
        // A failed direct write is only logged, never thrown, so the MediaStore path still runs on
        // newer versions.
        boolean directWriteSuccess = false;
        try {
            File rescueDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SampleVendorTOTP");
            if (!rescueDir.exists()) {
                rescueDir.mkdirs();
            }
            FilesKt.writeText(new File(rescueDir, "vault_rescue.enc"), content, Charsets.UTF_8);
            directWriteSuccess = true;
        } catch (Exception e) {
            Log.w("TOTP_RESCUE", "Direct write in writeRescueToMediaStore failed: " + e.getMessage());
        }
        if (Build.VERSION.SDK_INT < 29) {
            return directWriteSuccess;
        }
        // The query matches the first Files row with this display name, whatever folder it sits
        // in. That row is reused and overwritten, and a new one is inserted only when no row
        // matches.
        Uri collection = MediaStore.Files.getContentUri("external");
        Cursor cursor = getContentResolver().query(collection, new String[]{"_id"}, "_display_name = ?", new String[]{"vault_rescue.enc"}, null);
        Uri fileUri = null;
        if (cursor != null) {
            Throwable cursorError = null;
            try {
                if (cursor.moveToFirst()) {
                    fileUri = ContentUris.withAppendedId(collection, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                }
            } catch (Throwable t) {
                cursorError = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(cursor, cursorError);
            }
        }
        // The new row is placed under Documents/<app folder>/ through relative_path. A null insert
        // result means MediaStore refused the row, and false is returned.
        if (fileUri == null) {
            ContentValues values = new ContentValues();
            values.put("_display_name", "vault_rescue.enc");
            values.put("mime_type", "application/octet-stream");
            values.put("relative_path", "Documents/SampleVendorTOTP/");
            fileUri = getContentResolver().insert(collection, values);
            if (fileUri == null) {
                return false;
            }
        }
        // Mode "wt" truncates before writing, so a shorter new backup leaves no tail of older,
        // longer content.
        OutputStream outputStream = getContentResolver().openOutputStream(fileUri, "wt");
        if (outputStream == null) {
            return false;
        }
        // The closeFinally blocks mirror Kotlin's use: the writer and then the stream are closed
        // even when writing throws. A close failure is attached to the original error, which is
        // then rethrown.
        Throwable streamError = null;
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, Charsets.UTF_8), 8192);
            Throwable writerError = null;
            try {
                bufferedWriter.write(content);
            } catch (Throwable t) {
                writerError = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(bufferedWriter, writerError);
            }
        } catch (Throwable t) {
            streamError = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(outputStream, streamError);
        }
        // true is reached only after the content was written and both the writer and the stream
        // closed without error.
        return true;
    }

    /**
     * Best-effort delete of vault_rescue.enc from six disk folders, then of every MediaStore row
     * with that display name in Files and, from API 29, Downloads. Each failure is ignored, and
     * nothing reports how much was deleted.
     */
    private final void deleteRescueFromMediaStoreInternal() {
        // These are the same six candidate folders the reader scans: three spellings each of the
        // Documents and Download locations. Some of them may point to the same place on a device.
        File[] diskFiles = {new File("/storage/emulated/0/Documents/SampleVendorTOTP"), new File("/sdcard/Documents/SampleVendorTOTP"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SampleVendorTOTP"), new File("/storage/emulated/0/Download/SampleVendorTOTP"), new File("/sdcard/Download/SampleVendorTOTP"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SampleVendorTOTP")};
        for (File dir : diskFiles) {
            try {
                File target = new File(dir, "vault_rescue.enc");
                if (target.exists()) {
                    target.delete();
                }
            } catch (Throwable th) {
            }
        }
        // The Downloads collection is added only from API 29, where it first exists. Files is
        // always searched.
        ArrayList<Uri> collections = CollectionsKt.arrayListOf(new Uri[]{MediaStore.Files.getContentUri("external")});
        if (Build.VERSION.SDK_INT >= 29) {
            collections.add(Api29MediaStore.INSTANCE.downloadsExternalUri());
        }
        for (Uri uri : collections) {
            try {
                getContentResolver().delete(uri, "_display_name = ?", new String[]{"vault_rescue.enc"});
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Returns the first non-blank rescue text found, or null. Disk folders are searched first, in
     * array order, then MediaStore collections. An unreadable or blank candidate is logged and
     * skipped, so one bad file does not stop the search.
     */
    private final String readRescueFromMediaStoreInternal() {
        File[] diskFiles = {new File("/storage/emulated/0/Documents/SampleVendorTOTP"), new File("/sdcard/Documents/SampleVendorTOTP"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SampleVendorTOTP"), new File("/storage/emulated/0/Download/SampleVendorTOTP"), new File("/sdcard/Download/SampleVendorTOTP"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SampleVendorTOTP")};
        for (File dir : diskFiles) {
            if (dir.exists() && dir.isDirectory()) {
                // Which names qualify is decided by RescueFileFilter. listFiles returns null for
                // an unreadable folder, and that folder is then skipped.
                File[] files = dir.listFiles(new RescueFileFilter());
                if (files != null) {
                    // Newest files first
                    File[] sorted = Arrays.copyOf(files, files.length);
                    // Sorting works on a copy and is skipped for zero or one file. The comparator
                    // puts the larger lastModified first, so a file modified at 2000 comes before
                    // one at 1000.
                    if (sorted.length > 1) {
                        Arrays.sort(sorted, new Comparator<File>() {
                            @Override
                            public final int compare(File a, File b) {
                                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
                            }
                        });
                    }
                    List<File> sortedFiles = Arrays.asList(sorted);
                    for (File f : sortedFiles) {
                        try {
                            InputStreamReader reader = new InputStreamReader(new FileInputStream(f), Charsets.UTF_8);
                            String fileText;
                            Throwable readError = null;
                            try {
                                fileText = TextStreamsKt.readText(reader);
                            } catch (Throwable t) {
                                readError = t;
                                throw t;
                            } finally {
                                CloseableKt.closeFinally(reader, readError);
                            }
                            // A blank file does not stop the search. The loop goes on to the next
                            // older file and then to the next folder.
                            if (!StringsKt.isBlank(fileText)) {
                                Log.i("TOTP_RESCUE", "Direct read from " + f.getAbsolutePath() + " SUCCESS (" + fileText.length() + " chars)");
                                return fileText;
                            }
                        } catch (Exception e) {
                            Log.w("TOTP_RESCUE", "Direct read from " + f.getAbsolutePath() + " failed: " + e.getMessage());
                        }
                    }
                }
            }
        }
        // The MediaStore fallback is reached only when no disk candidate produced non-blank text.
        ArrayList<Uri> collections = CollectionsKt.arrayListOf(new Uri[]{MediaStore.Files.getContentUri("external")});
        if (Build.VERSION.SDK_INT >= 29) {
            collections.add(Api29MediaStore.INSTANCE.downloadsExternalUri());
        }
        for (Uri collection : collections) {
            try {
                // The LIKE pattern matches any display name containing "rescue" and ending in
                // ".enc", such as vault_rescue.enc or rescue_old.enc. Rows come newest first by
                // date_modified.
                Cursor cursor = getContentResolver().query(collection, new String[]{"_id", "_display_name", "date_modified"}, "_display_name LIKE ?", new String[]{"%rescue%.enc"}, "date_modified DESC");
                if (cursor != null) {
                    Throwable cursorError = null;
                    try {
                        Log.i("TOTP_RESCUE", "MediaStore query count on " + collection + " = " + cursor.getCount());
                        // Each row is turned into a content URI from its collection and _id, then
                        // read fully as UTF-8. A null stream skips the row.
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            Uri uri = ContentUris.withAppendedId(collection, id);
                            try {
                                InputStream stream = getContentResolver().openInputStream(uri);
                                if (stream == null) {
                                    continue;
                                }
                                String text;
                                Throwable streamError = null;
                                try {
                                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
                                    Throwable readerError = null;
                                    try {
                                        text = TextStreamsKt.readText(bufferedReader);
                                    } catch (Throwable t) {
                                        readerError = t;
                                        throw t;
                                    } finally {
                                        CloseableKt.closeFinally(bufferedReader, readerError);
                                    }
                                } catch (Throwable t) {
                                    streamError = t;
                                    throw t;
                                } finally {
                                    CloseableKt.closeFinally(stream, streamError);
                                }
                                // The first non-blank row wins. Blank rows and rows that fail to
                                // read fall through to the next row, and then to the next
                                // collection.
                                if (!StringsKt.isBlank(text)) {
                                    Log.i("TOTP_RESCUE", "openInputStream SUCCESS from " + uri + " (" + text.length() + " chars)");
                                    return text;
                                }
                            } catch (Exception e) {
                                Log.w("TOTP_RESCUE", "Failed reading row " + id + ": " + e.getMessage());
                            }
                        }
                    } catch (Throwable t) {
                        cursorError = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(cursor, cursorError);
                    }
                }
            } catch (Throwable e) {
                // A failed query is logged and the next collection is still tried. When every
                // source fails or is empty, null is returned.
                Log.e("TOTP_RESCUE", "MediaStore query error on " + collection + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Accepts a name that ends in ".enc" or contains "rescue", both case-sensitive. "backup.enc"
     * and "rescue.txt" pass, while "notes.txt" and "Backup.ENC" fail.
     */
    private static final boolean matchesRescueFile(File file) {
        String name = file.getName();
        if (!name.endsWith(".enc")) {
            if (!StringsKt.contains(name, "rescue", false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives access to the MediaStore Downloads collection, which exists only from API 29. Callers
     * here reach it only behind an SDK check.
     */
    public static final class Api29MediaStore {
        public static final Api29MediaStore INSTANCE = new Api29MediaStore();

        private Api29MediaStore() {
        }

        public final Uri downloadsExternalUri() {
            return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * Public static entry that forwards to the private channel handler with the same arguments.
     */
    public static void dispatchDeviceMethodCall(MainActivity receiver, MethodCall call, MethodChannel.Result result) {
        handleDeviceMethodCall(receiver, call, result);
    }

    /**
     * Public static entry that forwards to matchesRescueFile.
     */
    public static boolean isRescueBackupFile(File file) {
        return matchesRescueFile(file);
    }

    /**
     * The push and passkey bridges attach to the engine first. The device channel handler is then
     * registered on the same binary messenger under channelName.
     */
    @Override
    public void configureFlutterEngine(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        this.aiPushBridge.attach(this, flutterEngine);
        this.passkeyProviderBridge.attach(this, flutterEngine);
        // DeviceCallRouter receives this activity, so calls on the channel are handled in this
        // activity's context.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName).setMethodCallHandler(new DeviceCallRouter(this));
    }

    /**
     * EdgeToEdge.enable and FLAG_SECURE are set before super.onCreate, so the window is configured
     * before any Flutter content is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        // Keep the content out of screenshots and recordings
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The push bridge gets the launching intent here, and later intents in onNewIntent.
        this.aiPushBridge.handleIntent(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        this.aiPushBridge.handleIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // launched the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Returning to the activity also resolves a pending storage request with the current grant
     * state. It then clears the field, so the permission callback does not reply a second time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.pendingPermissionResult != null) {
            boolean granted = isStoragePermissionGranted();
            MethodChannel.Result it = this.pendingPermissionResult;
            if (it != null) {
                it.success(granted);
            }
            this.pendingPermissionResult = null;
        }
    }

    /**
     * Only the picker's request code is handled here. The pending reply is taken and cleared
     * first, so it is answered at most once on every path below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.REQUEST_CODE_PICK_BACKUP) {
            MethodChannel.Result result = this.pendingPickResult;
            this.pendingPickResult = null;
            // A cancel, or a result without a URI, replies null rather than an error.
            if (resultCode != RESULT_OK || (data != null ? data.getData() : null) == null) {
                if (result != null) {
                    result.success(null);
                }
                return;
            }
            try {
                Uri uri = data.getData();
                InputStream inputStream = getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    if (result != null) {
                        result.error("READ_EMPTY", "Failed to open input stream", null);
                    }
                    return;
                }
                String content;
                Throwable streamError = null;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    Throwable readerError = null;
                    try {
                        // The whole picked document is read as UTF-8 text and sent back unchanged.
                        // Decoding or I/O failures become READ_ERROR.
                        content = TextStreamsKt.readText(reader);
                    } catch (Throwable t) {
                        readerError = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(reader, readerError);
                    }
                } catch (Throwable t) {
                    streamError = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(inputStream, streamError);
                }
                if (result != null) {
                    result.success(content);
                }
            } catch (Exception e) {
                if (result != null) {
                    result.error("READ_ERROR", e.getMessage(), null);
                }
            }
        }
    }

    /**
     * The push bridge is asked first, and a true return means it consumed the result. Otherwise,
     * only the storage request code is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.aiPushBridge.onRequestPermissionsResult(requestCode, grantResults) || requestCode != this.REQUEST_CODE_STORAGE_PERMISSION) {
            return;
        }
        boolean granted = true;
        // An empty grantResults, as with an interrupted request, counts as denied.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }
        MethodChannel.Result it = this.pendingPermissionResult;
        if (it != null) {
            it.success(granted);
        }
        // Clearing the field makes the following onResume skip its own reply for this request.
        this.pendingPermissionResult = null;
    }
}
