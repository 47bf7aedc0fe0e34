/*
 * Stores and reads an integer authentication mode in SharedPreferences and logs each value. A
 * missing entry reads as 0, which is also the value SettingsHttpClient writes whenever credentials
 * change.
 */
package app.net;

import android.content.SharedPreferences;

import app.log.AppLogger;

public class AuthenticationPrefs
{
    public static void setAuthenticationMode(final SharedPreferences sharedPreferences, final int n) {
        AppLogger.fine("SetAuthenticationLockoutMode - enter(%d)", new Object[] { n });
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("com.pelrara.android.common.AuthenticationMode", n);
        // commit() makes the write synchronous, so a read that follows sees the new mode.
        edit.commit();
    }

    public static int getAuthenticationMode(final SharedPreferences sharedPreferences) {
        final int mode = sharedPreferences.getInt("com.pelrara.android.common.AuthenticationMode", 0);
        AppLogger.fine("GetAuthenticationLockoutMode - exit(%d)", new Object[] { mode });
        return mode;
    }
}
