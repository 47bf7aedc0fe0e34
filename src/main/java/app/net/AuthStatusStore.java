package app.net;

import android.content.SharedPreferences;

/** Keeps the last authentication status (1 = an information page was met) and the URL it came from. */
public class AuthStatusStore
{
    public static void setStatus(SharedPreferences prefs, int status, String url)
    {
        prefs.edit().putInt("com.pelrara.android.common.AuthStatus", status)
                .putString("com.pelrara.android.common.AuthStatusUrl", url).commit();
    }
}
