/*
 * Keeps the FCM registration token cached in SametimePreferences, with the app version name and
 * the device ANDROID_ID stored in front of it. getRegistrationId strips and checks both prefixes
 * and clears the cache on a mismatch. After an app update or on another device, registerIfNeeded
 * therefore fetches a fresh token from FCMListenerService and stores it again. The class is a
 * lazily created singleton.
 */
package app.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ibm.android.sametime.firebase.FCMListenerService;

import com.google.android.gms.common.GoogleApiAvailability;
import app.session.SametimePreferences;
import app.log.AppLogger;

public class FcmRegistry {

    public static FcmRegistry instance = null;

    public static FcmRegistry getInstance() {
        if (instance == null) {
            instance = new FcmRegistry();
        }
        return instance;
    }

    /**
     * Returns false when Play services are unavailable or no token can be obtained; a valid cached
     * id returns true without asking for a new token.
     */
    public boolean registerIfNeeded(Context context) {
        if (!checkPlayServices(context)) {
            return false;
        }

        String registrationId = getRegistrationId(context);

        if (registrationId == null) {
            registrationId = FCMListenerService.getInstance().getToken();

            if (!TextUtils.isEmpty(registrationId)) {
                storeRegistrationId(context.getApplicationContext(), registrationId);
                return true;
            } else {
                return false;
            }
        }
        return true;

    }

    /**
     * A null context skips the check and returns true. Resolvable and unsupported errors differ
     * only in the log message; both return false.
     */
    public boolean checkPlayServices(Context context) {
        int resultCode;

        // A status of 0 means the services are available
        if (context != null) {
            resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

            if (resultCode != 0) {
                if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                    Log.i("checkPlayServices", "An error has occurred.");
                } else {
                    Log.i("checkPlayServices", "This device is not supported.");
                }

                return false;
            }
        }

        return true;
    }

    public final String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Example: with version name V, device id D and token T, the cache holds "VDT", and matching V
     * then D leaves T. If the version is now W, the check fails, the cache is cleared and null is
     * returned. A null cached value is only logged; an empty one, which is the cleared state,
     * returns null without another clear.
     */
    public String getRegistrationId(Context context) {
        if (context == null) {
            AppLogger.fine("FCM Registration ID is null due to null context!");
            return null;
        }

        String registrationId = null;
        if (getStorage() != null) {
            registrationId = getStorage().getCachedFcmRegisterId();
            if (registrationId == null) {
                AppLogger.fine("FCM Registration ID is null due to MissingSecretException!");
            } else if (registrationId.length() > 0) {
                String registeredVersion = getAppVersion(context);
                if (registrationId.startsWith(registeredVersion)) {
                    registrationId = registrationId.substring(registeredVersion.length());
                    String deviceId = getDeviceId(context);
                    if (registrationId.startsWith(deviceId)) {
                        registrationId = registrationId.substring(deviceId.length());
                        return registrationId;
                    }
                }
                clearRegistrationId();
            }
        }

        return null;
    }

    public boolean isRegistered(Context context) {
        return getRegistrationId(context) != null;
    }

    /**
     * Returns an empty string when the package is not found, so the version prefix then adds
     * nothing.
     */
    public final String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.fine("Could not get package name: %s", e);
        }
        return "";
    }

    public void storeRegistrationId(Context context, String registrationId) {
        final String appVersion = getAppVersion(context);
        final String deviceId = getDeviceId(context);

        AppLogger.fine("FCM Storing registrationId for deviceId: %s, appVersion: %s", deviceId, appVersion);

        String prefixedId = null;
        if (registrationId != null) {
            // Prefix order must match the stripping order in getRegistrationId: version first,
            // then device id.
            prefixedId = appVersion + deviceId + registrationId;
        }

        if (getStorage() != null && prefixedId != null) {
            String newRegisterId = getStorage().cacheFcmRegisterId(prefixedId);
            // A null return from cacheFcmRegisterId is treated as a failed save.
            if (prefixedId != null && newRegisterId == null) {
                AppLogger.fine(
                        "Cannot save FCM Registration ID (Application data is corrupted: MissingSecretException)");
            } else {
                AppLogger.fine("FCM registration completed");
            }
        }
    }

    public SametimePreferences getStorage() {
        return SametimePreferences.getInstance();
    }

    public void clearRegistrationId() {
        AppLogger.fine("FCM Clearing registrationId in cache");
        // The empty string is what getRegistrationId treats as no cached id.
        getStorage().cacheFcmRegisterId("");
    }
}
