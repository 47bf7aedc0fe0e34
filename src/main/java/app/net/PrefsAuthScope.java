/*
 * Builds an auth scope for one scheme from the stored host, port and realm; unset values fall back
 * to any host, port -1 (any port) and any realm.
 */
package app.net;

import android.content.SharedPreferences;

import org.apache.http.auth.AuthScope;

public class PrefsAuthScope extends AuthScope {
    public PrefsAuthScope(SharedPreferences sharedPreferences, String scheme) {
        super(sharedPreferences.getString("com.pelrara.android.common.HttpClient.auth_host", AuthScope.ANY_HOST), sharedPreferences.getInt("com.pelrara.android.common.HttpClient.auth_port", -1), sharedPreferences.getString("com.pelrara.android.common.HttpClient.auth_realm", AuthScope.ANY_REALM), scheme);
    }
}
