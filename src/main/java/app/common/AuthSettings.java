/*
 * Loads authentication, certificate, header and compression settings from a SharedPreferences
 * store into public fields, and keeps them current by listening for changes to that store. The
 * constructor reads every key once, splits the semicolon-separated lists into arrays, then
 * registers itself as the change listener. After that, onSharedPreferenceChanged re-reads one key
 * per call. The setters only write to the store with commit and never assign a field, so a field
 * changes only when the listener runs for its key. getInstance holds one shared object built from
 * the application context.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrara.android.common.LotusApplication;

/**
 * Auth settings.
 */
public class AuthSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both certificate flags default to false when their keys are absent.
     */
    public boolean rejectUntrustedCerts;
    public boolean acceptUntrustedCerts;
    public boolean authFormTam;
    /**
     * Read from the HttpClient compression key; 0 when unset.
     */
    public int compressionMode = 0;
    public String authFormName;
    public String alternativeAuthUrl;
    public String authFormHostname;
    public String requestHeader;
    public String requestHeaderValue;
    public String managedRequestHeader;
    public String managedRequestHeaderValue;
    /**
     * The list fields stay null while their key has never been stored; otherwise they hold the
     * stored string split on semicolons.
     */
    public String[] authFormUrls = null;
    public String[] errorUrls = null;
    public String[] authFormHeaders = null;
    public String[] usernameFields = null;
    public String[] passwordFields = null;
    public String infoPagePattern = null;
    /**
     * Integer read from the authType key. When auth_form_tam is true at construction, the value 4
     * is ORed into it and written back.
     */
    public int authType = 0;
    public Context context;
    /**
     * The store that is actually read and listened to: either the constructor argument or the
     * LotusApplication fallback.
     */
    public SharedPreferences preferences;
    /**
     * Set by the first getInstance call. The constructor can also be called directly, which gives
     * separate objects that each register their own listener.
     */
    public static AuthSettings instance;
    public String authUrl = null;


    /**
     * Only the first call's context is used, converted to its application context; later calls
     * return the same object whatever context they pass.
     */
    public static AuthSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AuthSettings(context.getApplicationContext(), null);
        }
        return instance;
    }

    /**
     * A null preferences argument falls back to the store from
     * LotusApplication.getSharedPreferences. Absent keys read as null for strings, false for
     * booleans and 0 for ints.
     */
    public AuthSettings(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences != null ? preferences : LotusApplication.getSharedPreferences(this.context);

        rejectUntrustedCerts = this.preferences.getBoolean("RejectUntrustedCerts", false);
        acceptUntrustedCerts = this.preferences.getBoolean("AcceptUntrustedCerts", false);
        authFormHostname = this.preferences.getString("com.pelrara.android.common.auth_form_hostname", null);
        infoPagePattern = this.preferences.getString("com.pelrara.android.common.info_page_pattern", null);
        authFormName = this.preferences.getString("com.pelrara.android.common.auth_form_name", null);
        alternativeAuthUrl = this.preferences.getString("alternativeAuthUrl", null);
        compressionMode = this.preferences.getInt("com.pelrara.android.common.HttpClient.use.compression", 0);
        requestHeader = this.preferences.getString("key_app_request_header", null);
        requestHeaderValue = this.preferences.getString("key_app_request_header_value", null);
		authType = this.preferences.getInt("com.pelrara.android.common.authType", 0);
        authFormTam = this.preferences.getBoolean("com.pelrara.android.common.auth_form_tam", false);
        managedRequestHeader = this.preferences.getString("key_managed_request_header", null);
        managedRequestHeaderValue = this.preferences.getString("key_managed_request_header_value", null);
        authUrl = this.preferences.getString("authUrl", null);

        // String.split drops trailing empty pieces, so "a;b;" gives ["a", "b"], while an empty
        // stored string gives one empty element rather than an empty array.
        String authFormUrlsStr = this.preferences.getString("com.pelrara.android.common.auth_form_urls", null);
        if (authFormUrlsStr != null) {
            authFormUrls = authFormUrlsStr.split(";");
        }

        String errorUrlsStr = this.preferences.getString("com.pelrara.android.common.auth_form_error_urls", null);
        if (errorUrlsStr != null) {
            errorUrls = errorUrlsStr.split(";");
        }

        String authFormHeadersStr = this.preferences.getString("com.pelrara.android.common.auth_form_headers", null);
        if (authFormHeadersStr != null) {
            authFormHeaders = authFormHeadersStr.split(";");
        }

        String usernameFieldsStr = this.preferences.getString("com.pelrara.android.common.auth_form_username_fields", null);
        if (usernameFieldsStr != null) {
            usernameFields = usernameFieldsStr.split(";");
        }

        String passwordFieldsStr = this.preferences.getString("com.pelrara.android.common.auth_form_password_fields", null);
        if (passwordFieldsStr != null) {
            passwordFields = passwordFieldsStr.split(";");
        }

        // Registered before the TAM write below, so the commit in setAuthType also reaches
        // onSharedPreferenceChanged when the stored value changes, and the listener reads the same
        // value back into authType.
        this.preferences.registerOnSharedPreferenceChangeListener(this);

        // The compound assignment updates the field before the write, so authType already includes
        // 4. For example, a stored 1 becomes 5, and a stored 5 stays 5.
        if (authFormTam) {
            // add the TAM flag to the stored auth type
            setAuthType(authType |= 4);
        }
    }

    public String getAlternativeAuthUrl() {
        return alternativeAuthUrl;
    }

    public String getRequestHeader() {
        return requestHeader;
    }

    public String getRequestHeaderValue() {
        return requestHeaderValue;
    }

    public String getAuthFormHostname() {
        return authFormHostname;
    }

    public String[] getErrorUrls() {
        return errorUrls;
    }

    public String[] getAuthFormHeaders() {
        return authFormHeaders;
    }

    public String[] getAuthFormUrls() {
        return authFormUrls;
    }

    public String getAuthFormName() {
        return authFormName;
    }

    public String[] getPasswordFields() {
		return passwordFields;
	}

    public String[] getUsernameFields() {
		return usernameFields;
	}

    public boolean isAuthFormTam() {
        return authFormTam;
    }

    public int getAuthType() {
        return authType;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public int getCompressionMode() {
        return compressionMode;
    }

    /**
     * Handles one key per call. Removing a list key keeps the previous array, while removing a
     * scalar key resets it to its default. The managed header keys are read only in the constructor. Changing
     * auth_form_tam here does not touch authType.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("RejectUntrustedCerts".equals(key)) {
            rejectUntrustedCerts = sharedPreferences.getBoolean("RejectUntrustedCerts", false);
        } else if ("AcceptUntrustedCerts".equals(key)) {
            acceptUntrustedCerts = sharedPreferences.getBoolean("AcceptUntrustedCerts", false);
        } else if ("com.pelrara.android.common.auth_form_hostname".equals(key)) {
            authFormHostname = sharedPreferences.getString("com.pelrara.android.common.auth_form_hostname", null);
        } else if ("com.pelrara.android.common.auth_form_urls".equals(key)) {
            String authFormUrlsStr = sharedPreferences.getString("com.pelrara.android.common.auth_form_urls", null);
            if (authFormUrlsStr != null) {
                authFormUrls = authFormUrlsStr.split(";");
            }
        } else if ("com.pelrara.android.common.auth_form_error_urls".equals(key)) {
            String errorUrlsStr = sharedPreferences.getString("com.pelrara.android.common.auth_form_error_urls", null);
            if (errorUrlsStr != null) {
                errorUrls = errorUrlsStr.split(";");
            }
        } else if ("com.pelrara.android.common.auth_form_headers".equals(key)) {
            String authFormHeadersStr = sharedPreferences.getString("com.pelrara.android.common.auth_form_headers", null);
            if (authFormHeadersStr != null) {
                authFormHeaders = authFormHeadersStr.split(";");
            }
        } else if ("com.pelrara.android.common.auth_form_username_fields".equals(key)) {
            String usernameFieldsStr = sharedPreferences.getString("com.pelrara.android.common.auth_form_username_fields", null);
            if (usernameFieldsStr != null) {
                usernameFields = usernameFieldsStr.split(";");
            }
        } else if ("com.pelrara.android.common.auth_form_password_fields".equals(key)) {
            String passwordFieldsStr = sharedPreferences.getString("com.pelrara.android.common.auth_form_password_fields", null);
            if (passwordFieldsStr != null) {
                passwordFields = passwordFieldsStr.split(";");
            }
        } else if ("com.pelrara.android.common.info_page_pattern".equals(key)) {
            infoPagePattern = sharedPreferences.getString("com.pelrara.android.common.info_page_pattern", null);
        } else if ("com.pelrara.android.common.auth_form_name".equals(key)) {
            authFormName = sharedPreferences.getString("com.pelrara.android.common.auth_form_name", null);
        } else if ("alternativeAuthUrl".equals(key)) {
            alternativeAuthUrl = sharedPreferences.getString("alternativeAuthUrl", null);
        } else if ("authUrl".equals(key)) {
            authUrl = sharedPreferences.getString("authUrl", null);
        } else if ("com.pelrara.android.common.HttpClient.use.compression".equals(key)) {
            compressionMode = sharedPreferences.getInt("com.pelrara.android.common.HttpClient.use.compression", 0);
        } else if ("key_app_request_header".equals(key)) {
            requestHeader = sharedPreferences.getString("key_app_request_header", null);
        } else if ("key_app_request_header_value".equals(key)) {
            requestHeaderValue = sharedPreferences.getString("key_app_request_header_value", null);
        } else if ("com.pelrara.android.common.authType".equals(key)) {
			authType = sharedPreferences.getInt("com.pelrara.android.common.authType", 0);
        } else if ("com.pelrara.android.common.auth_form_tam".equals(key)) {
            authFormTam = sharedPreferences.getBoolean("com.pelrara.android.common.auth_form_tam", false);
        }

    }

    public String getInfoPagePattern() {
        return infoPagePattern;
    }

    public String getManagedRequestHeader() {
        return managedRequestHeader;
    }

    public String getManagedRequestHeaderValue() {
        return managedRequestHeaderValue;
    }

    public boolean isRejectUntrustedCerts() {
        return rejectUntrustedCerts;
    }

    /**
     * Writes synchronously with commit but leaves compressionMode as it is; the field picks up the
     * new value through the change listener.
     */
    public void setCompressionMode(int compressionMode) {
        preferences.edit().putInt("com.pelrara.android.common.HttpClient.use.compression", compressionMode).commit();
    }

    public boolean isAcceptUntrustedCerts() {
        return acceptUntrustedCerts;
    }

    /**
     * Stores the URL only; the authUrl field follows through the listener.
     */
    public void setAuthUrl(String authUrl) {
        preferences.edit().putString("authUrl", authUrl).commit();
    }

    /**
     * Used by the constructor to persist the TAM bit; like the other setters, it assigns no field
     * directly.
     */
    public void setAuthType(int authType) {
        preferences.edit().putInt("com.pelrara.android.common.authType", authType).commit();
    }

	/**
	 * A later change here does not recompute authType; only a newly constructed AuthSettings with
	 * the flag set ORs in 4.
	 */
	public void setAuthFormTam(boolean authFormTam) {
        preferences.edit().putBoolean("com.pelrara.android.common.auth_form_tam", authFormTam).commit();
    }
}
