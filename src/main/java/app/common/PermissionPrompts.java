/*
 * Keeps a static set of permissions the user chose not to be prompted for again and launches the
 * configured activity to request a permission. The set is stored in SharedPreferences as a
 * colon-joined string under "dontPromptAgainPermissions". initialize must run before any method
 * that reads preferences or activityClass. serializeDontPrompt, removeDontPrompt, addDontPrompt
 * and isDontPrompt load the set on first use, but the clear* and is*PromptDisabled methods read it
 * directly, so it must already be loaded when they are called. Contacts, calendar and storage
 * permissions are handled as read/write pairs, and a stored entry for either member marks the
 * whole pair as disabled.
 */
package app.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PermissionPrompts {

    public static String permissionExtra = "permission";
    public static String initialRequestExtra = "initial-request";
    public static String fromPreferencesExtra = "from-preferences-ui";

    public static Class activityClass;
    /**
     * Raw set of permission strings that stays null until loadDontPromptAgain fills it.
     */
    public static Set dontPromptAgain;
    public static SharedPreferences preferences;

    public static void initialize(Class activityClass, SharedPreferences preferences) {
        PermissionPrompts.activityClass = activityClass;
        PermissionPrompts.preferences = preferences;
    }

    public static void launchPermissionRequest(Context context, String permission) {
        Intent i = new Intent(context, activityClass);
        i.putExtra(permissionExtra, permission);
        context.startActivity(i);
    }

    public static boolean shouldPrompt(Context context, String permission) {
        return !isPermissionGranted(context, permission);
    }

    public static boolean isContactsPermission(String permission) {
        return permission.equals(Manifest.permission.WRITE_CONTACTS)
                || permission.equals(Manifest.permission.READ_CONTACTS);
    }

    public static void loadDontPromptAgain() {
        // The serialized form starts with ":", so splitting yields a leading empty token, e.g.
        // ":a:b" gives "", "a" and "b".
        String[] perms = preferences.getString("dontPromptAgainPermissions", "").split(":");
        dontPromptAgain = new HashSet(Arrays.asList(perms));
    }

    /**
     * Removes both calendar entries only when at least one is present and reports whether it did.
     * Nothing is persisted here; removeDontPrompt writes the preferences afterwards.
     */
    public static boolean clearCalendarPermissions() {
        if (isCalendarPromptDisabled()) {
            dontPromptAgain.remove(Manifest.permission.WRITE_CALENDAR);
            dontPromptAgain.remove(Manifest.permission.READ_CALENDAR);
            return true;
        }
        return false;
    }

    public static boolean clearContactsPermissions() {
        if (isContactsPromptDisabled()) {
            dontPromptAgain.remove(Manifest.permission.WRITE_CONTACTS);
            dontPromptAgain.remove(Manifest.permission.READ_CONTACTS);
            return true;
        }
        return false;
    }

    public static boolean clearStoragePermissions() {
        if (isStoragePromptDisabled()) {
            dontPromptAgain.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            dontPromptAgain.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
            return true;
        }
        return false;
    }

    public static boolean isCalendarPermission(String permission) {
        return permission.equals(Manifest.permission.WRITE_CALENDAR)
                || permission.equals(Manifest.permission.READ_CALENDAR);
    }

    public static String serializeDontPrompt() {
        // Load the stored set on first use
        if (dontPromptAgain == null) {
            loadDontPromptAgain();
        }

        // Each entry gets a leading ":", e.g. {"a", "b"} becomes ":a:b" in HashSet iteration
        // order.
        StringBuilder allPermissions = new StringBuilder();
        for (String permission : (Set<String>) dontPromptAgain) {
            allPermissions.append(":").append(permission);
        }

        return allPermissions.toString();
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // A null context counts as not granted, so no stored choice is cleared.
        boolean granted = context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            // The permission was granted elsewhere, so drop any earlier "don't prompt again" choice for it.
            if (isDontPrompt(permission)) {
                removeDontPrompt(permission);
            }
        }
        return granted;
    }

    public static boolean isStoragePromptDisabled() {
        return dontPromptAgain.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || dontPromptAgain.contains(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean isContactsPromptDisabled() {
        return dontPromptAgain.contains(Manifest.permission.WRITE_CONTACTS)
                || dontPromptAgain.contains(Manifest.permission.READ_CONTACTS);
    }

    public static boolean isStoragePermission(String permission) {
        return permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean removeDontPrompt(String permission) {
        // Load the stored set on first use
        if (dontPromptAgain == null) {
            loadDontPromptAgain();
        }

        boolean idValSuccess;
        // If this is a Contacts permission, check to see if we can clear them both
        if (isContactsPermission(permission)) {
            idValSuccess = clearContactsPermissions();
        } else if (isCalendarPermission(permission) && isCalendarPromptDisabled()) {
            idValSuccess = clearCalendarPermissions();
        } else if (isStoragePermission(permission) && isStoragePromptDisabled()) {
            idValSuccess = clearStoragePermissions();
        } else {
            idValSuccess = true;
            dontPromptAgain.remove(permission);
        }

        if (idValSuccess) {
            // apply() queues the write rather than waiting for it to finish.
            preferences.edit().putString("dontPromptAgainPermissions", serializeDontPrompt()).apply();
            return true;
        }

        return false;
    }

    public static boolean addDontPrompt(String permission) {
        // Load the stored set on first use
        if (dontPromptAgain == null) {
            loadDontPromptAgain();
        }

        // A permission that is already stored returns false and causes no write.
        if (!dontPromptAgain.contains(permission)) {
            dontPromptAgain.add(permission);
            preferences.edit().putString("dontPromptAgainPermissions", serializeDontPrompt()).apply();
            return true;
        }
        return false;
    }

    public static boolean isDontPrompt(String permission) {
        // Load the stored set on first use
        if (dontPromptAgain == null) {
            loadDontPromptAgain();
        }

        // Both members of a pair share one answer, e.g. READ_CONTACTS reports true when only
        // WRITE_CONTACTS is stored.
        if (isContactsPermission(permission)) {
            return isContactsPromptDisabled();
        } else if (isCalendarPermission(permission)) {
            return isCalendarPromptDisabled();
        } else if (isStoragePermission(permission)) {
            return isStoragePromptDisabled();
        } else {
            return dontPromptAgain.contains(permission);
        }
    }

    /**
     * Works like launchPermissionRequest but also passes extra under fromPreferencesExtra.
     */
    public static void launchRequestWithExtra(Context context, String permission, String extra) {
        Intent i = new Intent(context, activityClass);
        i.putExtra(permissionExtra, permission);
        i.putExtra(fromPreferencesExtra, extra);
        context.startActivity(i);
    }

    public static boolean isCalendarPromptDisabled() {
        return dontPromptAgain.contains(Manifest.permission.WRITE_CALENDAR)
                || dontPromptAgain.contains(Manifest.permission.READ_CALENDAR);
    }
}
