// Part of the FCM stand-in: the Google Play services version the app asks for.
package unnamed;

public final class PlayServicesVersion {
    public static final int MIN_APK_VERSION = 12451000;

    private PlayServicesVersion() {
    }
}
