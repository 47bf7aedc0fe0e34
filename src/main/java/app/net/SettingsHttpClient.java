/*
 * Builds an Apache DefaultHttpClient whose interceptors, credentials, proxy, TLS setup and
 * connection parameters come from SharedPreferences and a flag bitmask given at construction. The
 * flags choose which request and response interceptors are added, in a fixed order. They also
 * choose how the password is kept: in memory or fed by a TokenSource with 0x1, and encrypted in
 * preferences with 0x2. The connection manager, params and credentials are created lazily by the
 * parent the first time they are needed, and each reads current preferences. When the client owns
 * its preferences, it listens for changes and rebuilds the https scheme, credentials, proxy route
 * planner or params as the changed key requires.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.crypto.AppCrypto;
import app.crypto.PasswordStore;
import app.log.AppLogger;
import app.net.interceptors.request.AuthCookieInterceptor;
import app.net.interceptors.request.AuthRequestInterceptor;
import app.net.interceptors.request.BasicRequestInterceptor;
import app.net.interceptors.request.CompressionRequestInterceptor;
import app.net.interceptors.request.ContentRequestInterceptor;
import app.net.interceptors.request.CookieInterceptor;
import app.net.interceptors.request.CookieRequestInterceptor;
import app.net.interceptors.request.FinalRequestInterceptor;
import app.net.interceptors.request.HeaderRequestInterceptor;
import app.net.interceptors.request.ProxyRequestInterceptor;
import app.net.interceptors.request.RequestHeadersInterceptor;
import app.net.interceptors.request.RequestIdInterceptor;
import http.auth.interceptors.AuthLockoutInterceptor;
import http.auth.interceptors.BasicAuthInterceptor;
import http.auth.interceptors.ContentDecodingInterceptor;
import http.auth.interceptors.ContentTypeInterceptor;
import http.auth.interceptors.CookieClearInterceptor;
import http.auth.interceptors.CookieListenerInterceptor;
import http.auth.interceptors.EmptyPasswordInterceptor;
import http.auth.interceptors.ErrorLogInterceptor;
import http.auth.interceptors.FormAuthInterceptor;
import http.auth.interceptors.IgnoreAuthInterceptor;
import http.auth.interceptors.InfoPageInterceptor;
import http.auth.interceptors.ResponseDebugInterceptor;
import http.auth.interceptors.RetryAuthInterceptor;
import http.auth.interceptors.SiteminderRedirectInterceptor;

import com.pelrara.android.common.LotusApplication;
import com.pelrara.android.common.storage.crypto.MissingSecretException;

import java.net.ProxySelector;
import java.net.Socket;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestTargetHost;

public class SettingsHttpClient extends DefaultHttpClient implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Fallback user agent that configureParams uses when no user agent string is stored.
     */
    public static String defaultUserAgent;
    /**
     * Preference keys whose change makes onSharedPreferenceChanged reapply configureParams to the
     * live params object.
     */
    public static List refreshKeys;
    /**
     * Password held in memory. With flag 0x1 it is the only copy; with flag 0x2, getPassword
     * overwrites it from the decrypted preference on every call.
     */
    public String cachedPassword;
    /**
     * Read at each TLS alias check rather than captured, so replacing or clearing it affects later
     * handshakes; null makes every check return false.
     */
    public AliasAuthorizer aliasAuthorizer;
    /**
     * When null, the TLS callbacks return a null client alias.
     */
    public ClientAliasChooser aliasChooser;
    public HeaderProvider headerProvider;
    /**
     * Interceptors are chosen from these bits only in the constructor, while getPassword,
     * setPassword and createCredentialsProvider re-read them on every call; 0x1 is checked before
     * 0x2.
     */
    public int flags;
    /**
     * Either the caller's preferences or the app-wide ones; the setting getters below fall back to
     * their defaults when this is null.
     */
    public SharedPreferences prefs;
    public ArrayList<CookieListener> cookieListeners;
    public ArrayList<StateListener> stateListeners;
    /**
     * Consulted only when flag 0x1 is set and no password is cached.
     */
    public TokenSource tokenSource;
    public Context context;

    static {
        final String[] cookieNames = new String[6];
        cookieNames[0] = "token";
        cookieNames[1] = "DomAuthSessId";
        cookieNames[2] = "LtpaToken";
        cookieNames[3] = "LtpaToken2";
        cookieNames[4] = "LLN2Cookie";
        cookieNames[5] = "LLN2TravelerCookie";
        SettingsHttpClient.refreshKeys = new ArrayList();
        SettingsHttpClient.defaultUserAgent = "Acme Android";
        SettingsHttpClient.refreshKeys.add("com.pelrara.android.common.max_http_connections");
        SettingsHttpClient.refreshKeys.add("com.pelrara.android.common.conn_pool_timeout");
        SettingsHttpClient.refreshKeys.add("com.pelrara.android.common.HttpClient.socket_timeout");
        SettingsHttpClient.refreshKeys.add("com.pelrara.android.common.HttpClient.connection_timeout");
        SettingsHttpClient.refreshKeys.add("com.pelrara.android.common.socket_buffer_size");
        SettingsHttpClient.refreshKeys.add("com.pelrara.android.common.HttpClient.user_agent_string");
    }

    public SettingsHttpClient(final Context context, final SharedPreferences prefs, final int flags, final CookieStore cookieStore) {
        super();
        this.context = context;
        this.flags = flags;
        // Only the app-wide preferences fetched here get this client registered as change
        // listener; changes to preferences passed in by the caller are read on demand but do not
        // trigger reconfiguration.
        if (prefs == null) {
            this.prefs = LotusApplication.getSharedPreferences(this.context);
            this.prefs.registerOnSharedPreferenceChangeListener(this);
        }
        else {
            this.prefs = prefs;
        }
        // A null store leaves the parent's default cookie store in place.
        if (cookieStore != null) {
            this.setCookieStore(cookieStore);
        }
        // Interceptors run in the order they are added. Bits 0x4, 0x8, 0x200 and 0x800 each add
        // one request and one response interceptor, and 0x80 adds one request and two response
        // interceptors. For example, flags 0x88 add RequestHeadersInterceptor and
        // CookieInterceptor on the request side, and InfoPageInterceptor, FormAuthInterceptor and
        // a redirect interceptor on the response side.
        if ((flags & 0x40) == 0x40) {
            this.addRequestInterceptor(new CookieRequestInterceptor(this));
        }
        // BasicRequestInterceptor, RequestIdInterceptor, AuthRequestInterceptor and
        // ContentRequestInterceptor are added whatever the flags.
        this.addRequestInterceptor(new BasicRequestInterceptor(this));
        if ((flags & 0x8) == 0x8) {
            this.addRequestInterceptor(new RequestHeadersInterceptor(this));
        }
        this.addRequestInterceptor(new RequestIdInterceptor(this));
        this.addRequestInterceptor(new AuthRequestInterceptor(this));
        if ((flags & 0x800) == 0x800) {
            this.addRequestInterceptor(new AuthCookieInterceptor(this));
        }
        if ((flags & 0x20) == 0x20) {
            this.addRequestInterceptor(new CompressionRequestInterceptor(this));
        }
        if ((flags & 0x80) == 0x80) {
            this.addRequestInterceptor(new CookieInterceptor(this));
        }
        if ((flags & 0x200) == 0x200) {
            this.addRequestInterceptor(new ProxyRequestInterceptor(this));
        }
        if ((flags & 0x4) == 0x4) {
            this.addRequestInterceptor(new HeaderRequestInterceptor(this));
        }
        this.addRequestInterceptor(new ContentRequestInterceptor(this));
        if ((flags & 0x10) == 0x10) {
            this.addResponseInterceptor(new CookieListenerInterceptor(this));
        }
        if ((flags & 0x2000) == 0x2000) {
            this.addResponseInterceptor(new BasicAuthInterceptor(this));
        }
        if ((flags & 0x80) == 0x80) {
            this.addResponseInterceptor(new SiteminderRedirectInterceptor(this));
        }
        // IgnoreAuthInterceptor, EmptyPasswordInterceptor, ContentDecodingInterceptor and
        // ContentTypeInterceptor are added whatever the flags; the optional response interceptors
        // slot in between them in this fixed order.
        this.addResponseInterceptor(new IgnoreAuthInterceptor(this));
        if ((flags & 0x400) == 0x400) {
            this.addResponseInterceptor(new RetryAuthInterceptor(this));
        }
        this.addResponseInterceptor(new EmptyPasswordInterceptor(this));
        if ((flags & 0x800) == 0x800) {
            this.addResponseInterceptor(new CookieClearInterceptor(this));
        }
        if ((flags & 0x1000) == 0x1000) {
            this.addResponseInterceptor(new AuthLockoutInterceptor(this));
        }
        this.addResponseInterceptor(new ContentDecodingInterceptor(this));
        if ((flags & 0x4) == 0x4) {
            this.addResponseInterceptor(new ResponseDebugInterceptor(this));
        }
        if ((flags & 0x8) == 0x8) {
            this.addResponseInterceptor(new InfoPageInterceptor(this));
        }
        if ((flags & 0x80) == 0x80) {
            this.addResponseInterceptor(new FormAuthInterceptor(this));
        }
        if ((flags & 0x200) == 0x200) {
            this.addResponseInterceptor(new ErrorLogInterceptor(this));
        }
        this.addResponseInterceptor(new ContentTypeInterceptor(this));
        // Replace the default Host header interceptor with our own
        this.getRequestProcessor().removeRequestInterceptorByClass(RequestTargetHost.class);
        // Appended directly to the processor, so it runs after the request interceptors added
        // above but before FinalRequestInterceptor.
        this.getRequestProcessor().addRequestInterceptor(new HostHeaderFilter(this));
        // Retries follow NoResponseRetryHandler: at most five executions, and only for missing
        // responses and SSL errors.
        this.setHttpRequestRetryHandler(new NoResponseRetryHandler());
        // Keeps pooled connections for the time a Keep-Alive header states, or indefinitely when
        // none is sent.
        this.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
        this.cookieListeners = new ArrayList<CookieListener>();
        this.stateListeners = new ArrayList<StateListener>();
        this.tokenSource = null;
        // Added last so it sees each request after every other request interceptor.
        this.addRequestInterceptor(new FinalRequestInterceptor(this));
        // Installs the system default ProxySelector. The getConnectionManager() call inside makes
        // the parent build the connection manager through createClientConnectionManager, which
        // reads ports and params from prefs, so prefs must already be set at this point.
        this.setProxy((String)null, 0);
    }

    /**
     * Static accessors that the anonymous classes below use to reach this instance's members.
     */
    public static int intSettingOf(final SettingsHttpClient settingsHttpClient, final String s, final int n) {
        return settingsHttpClient.getIntSetting(s, n);
    }

    public static ClientAliasChooser aliasChooserOf(final SettingsHttpClient settingsHttpClient) {
        return settingsHttpClient.aliasChooser;
    }

    public static AliasAuthorizer aliasAuthorizerOf(final SettingsHttpClient settingsHttpClient) {
        return settingsHttpClient.aliasAuthorizer;
    }

    public static Context contextOf(final SettingsHttpClient settingsHttpClient) {
        return settingsHttpClient.context;
    }

    /**
     * No cookie store is passed, so the parent's default store is used.
     */
    public static SettingsHttpClient create(final Context context, final SharedPreferences prefs, final int flags) {
        return new SettingsHttpClient(context, prefs, flags, null);
    }

    /**
     * Registers https on the port stored in preferences, 443 by default. The callbacks read
     * aliasChooser, aliasAuthorizer and context at call time, so changes made after registration
     * apply to later handshakes. If the factory cannot be built, the exception is logged and no
     * https scheme is registered.
     */
    public final void registerHttpsScheme(final SchemeRegistry schemeRegistry) {
        final int httpsPort = this.prefs.getInt("com.pelrara.android.common.HttpClient.https_port", 443);
        CertificateSocketFactory certificateSocketFactory = null;
        try {
            final CertificateSocketFactory.SslCallbacks sslCallbacks = new CertificateSocketFactory.SslCallbacks() {
                @Override
                public Context getContext() {
                    return SettingsHttpClient.contextOf(SettingsHttpClient.this);
                }

                @Override
                public String chooseClientAlias(final String[] array, final Principal[] array2, final Socket socket) {
                    String chooseClientAlias = null;
                    if (SettingsHttpClient.aliasChooserOf(SettingsHttpClient.this) != null) {
                        chooseClientAlias = SettingsHttpClient.aliasChooserOf(SettingsHttpClient.this).chooseClientAlias(array, array2, socket);
                    }
                    return chooseClientAlias;
                }

                @Override
                public boolean isAliasAllowed(final AuthRequest authRequest) {
                    boolean aliasAllowed = false;
                    if (SettingsHttpClient.aliasAuthorizerOf(SettingsHttpClient.this) != null) {
                        aliasAllowed = SettingsHttpClient.aliasAuthorizerOf(SettingsHttpClient.this).checkTrustedCertificate(authRequest, SettingsHttpClient.contextOf(SettingsHttpClient.this));
                    }
                    return aliasAllowed;
                }
            };
            certificateSocketFactory = new CertificateSocketFactory(sslCallbacks);
        }
        catch (Exception ex) {
            AppLogger.fine(ex);
        }
        if (certificateSocketFactory != null) {
            schemeRegistry.register(new Scheme("https", certificateSocketFactory, httpsPort));
        }
    }

    /**
     * Only the pair (null, 0) selects the system default ProxySelector; any other pair, such as
     * (host, 8080), sends every request through that HTTP proxy. Either way, the route planner is
     * rebuilt around the current scheme registry.
     */
    public final void setProxy(final String s, final int n) {
        ProxySelector selector = null;
        if (s == null && n == 0) {
            selector = ProxySelector.getDefault();
        }
        else {
            selector = new FixedProxySelector(s, n);
        }
        this.setRoutePlanner(new ProxySelectorRoutePlanner(this.getConnectionManager().getSchemeRegistry(), selector));
    }

    /**
     * The parent calls this the first time the connection manager is needed. Plain http uses the
     * stored port (80 by default), https goes through registerHttpsScheme, and NTLM is registered
     * in the auth schemes as a side effect.
     */
    public ClientConnectionManager createClientConnectionManager() {
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        final int httpPort = this.prefs.getInt("com.pelrara.android.common.HttpClient.http_port", 80);
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        this.registerHttpsScheme(schemeRegistry);
        this.getAuthSchemes().register("NTLM", new NTLMSchemeFactory());
        // The per-route limit is read from preferences on every call, so a changed value applies
        // without a rebuild; its default of 20 equals the default total in configureParams, which
        // lets one route use the whole pool.
        ConnManagerParams.setMaxConnectionsPerRoute(this.getParams(), new ConnPerRoute() {
            public int getMaxForRoute(final HttpRoute httpRoute) {
                return SettingsHttpClient.intSettingOf(SettingsHttpClient.this, "com.pelrara.android.common.max_http_connections", 20);
            }
        });
        return new LoggingConnManager(this.getParams(), schemeRegistry);
    }

    public Context getContext() {
        return this.context;
    }


    /**
     * Both user id and password must be non-empty. Then Basic credentials are bound to the stored
     * scope, plus NTLM credentials with empty domain and workstation when flag 0x100 is set;
     * otherwise the parent's empty provider is returned. The getPassword call here may fetch a
     * token or decrypt the stored password.
     */
    public CredentialsProvider createCredentialsProvider() {
        final BasicCredentialsProvider basicCredentialsProvider = new BasicCredentialsProvider();
        final String userId = this.getUserId();
        final String password = this.getPassword();
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
            final UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(userId, password);
            basicCredentialsProvider.setCredentials(new PrefsAuthScope(this.prefs, "Basic"), usernamePasswordCredentials);
            if ((this.flags & 0x100) == 0x100) {
                final NTCredentials ntCredentials = new NTCredentials(userId, password, "", "");
                basicCredentialsProvider.setCredentials(new PrefsAuthScope(this.prefs, "NTLM"), ntCredentials);
            }
            return basicCredentialsProvider;
        }
        return super.createCredentialsProvider();
    }


    /**
     * The parent calls this when params are first requested; the new object is then filled from
     * preferences by configureParams.
     */
    public HttpParams createHttpParams() {
        AppLogger.fine("Creating HTTPParams", new Object[0]);
        final HttpParams httpParams = super.createHttpParams();
        this.configureParams(httpParams);
        return httpParams;
    }

    /**
     * Flag 0x1 keeps the password in memory and fetches a token only when the cache is empty. Flag
     * 0x2 decrypts the stored value on each call and yields null when the decryption secret is
     * missing. With neither flag, the cached field is returned as is.
     */
    public String getPassword() {
        if ((this.flags & 0x1) == 0x1) {
            if (TextUtils.isEmpty(this.cachedPassword) && this.tokenSource != null) {
                final String token = this.tokenSource.getToken();
                if (!TextUtils.isEmpty(token)) {
                    // Trace with flag 0x1 and an empty cache: setPassword stores the token, and
                    // its createCredentialsProvider calls getPassword again, which now finds the
                    // cache filled, so the recursion ends after one level.
                    this.setPassword(token);
                }
            }
        }
        else if ((this.flags & 0x2) == 0x2) {
            try {
                this.cachedPassword = PasswordStore.decryptPassword(this.prefs.getString("com.pelrara.android.common.HttpClient.password", ""));
            }
            catch (MissingSecretException ex) {
                AppLogger.fine("Can't get the password, setting to null", new Object[0]);
                this.cachedPassword = null;
            }
        }
        return this.cachedPassword;
    }

    public ArrayList<CookieListener> getCookieListeners() {
        return this.cookieListeners;
    }

    public ArrayList<StateListener> getStateListeners() {
        return this.stateListeners;
    }

    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    /**
     * Returns an empty string when no user id is stored, which makes createCredentialsProvider
     * fall back to the parent's provider.
     */
    public String getUserId() {
        return this.prefs.getString("com.pelrara.android.common.HttpClient.user_id", "");
    }

    public void setAuthListener(final AliasAuthorizer aliasAuthorizer) {
        this.aliasAuthorizer = aliasAuthorizer;
    }

    /** Undoes what the client registered: the prefs change listener and its listener lists. */
    public void release() {
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
        this.cookieListeners.clear();
        this.stateListeners.clear();
    }

    public void clearAuthListener() {
        this.aliasAuthorizer = null;
    }

    /**
     * Only the first matching group of keys is handled. An https port or ssl_enabled change
     * re-registers the https scheme only while ssl_enabled is true; otherwise the current scheme
     * is kept. Credential and auth-scope keys reset the authentication mode to 0 and rebuild the
     * credentials.
     */
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
        if ("com.pelrara.android.common.HttpClient.https_port".equals(s) || "com.pelrara.android.common.HttpClient.ssl_enabled".equals(s)) {
            if (sharedPreferences.getBoolean("com.pelrara.android.common.HttpClient.ssl_enabled", false)) {
                final SchemeRegistry schemeRegistry = this.getConnectionManager().getSchemeRegistry();
                schemeRegistry.unregister("https");
                this.registerHttpsScheme(schemeRegistry);
            }
        }
        else if ("com.pelrara.android.common.HttpClient.user_id".equals(s) || "com.pelrara.android.common.HttpClient.password".equals(s) || "com.pelrara.android.common.HttpClient.auth_host".equals(s) || "com.pelrara.android.common.HttpClient.auth_port".equals(s) || "com.pelrara.android.common.HttpClient.auth_realm".equals(s)) {
            AuthenticationPrefs.setAuthenticationMode(sharedPreferences, 0);
            this.setCredentialsProvider(this.createCredentialsProvider());
        }
        else if ("proxyHost".equals(s) || "proxyPort".equals(s)) {
            // A proxy is applied only when the port is positive and a host is stored; otherwise
            // the current route planner stays.
            final String proxyHost = sharedPreferences.getString("proxyHost", (String)null);
            final int proxyPort = sharedPreferences.getInt("proxyPort", 0);
            if (proxyPort > 0 && proxyHost != null) {
                this.setProxy(proxyHost, proxyPort);
            }
        }
        else if (SettingsHttpClient.refreshKeys.contains(s)) {
            // Example: storing 30000 under the socket timeout key rewrites http.socket.timeout on
            // the live params here, replacing any value set by setTimeout.
            this.configureParams(this.getParams());
        }
    }

    /**
     * Exposes the parent's processor so the constructor can remove and add interceptors on it
     * directly.
     */
    public final synchronized BasicHttpProcessor getRequestProcessor() {
        return this.getHttpProcessor();
    }

    /**
     * With flag 0x1 the value stays in memory. With 0x2 it is encrypted and committed to
     * preferences; when this client listens to those preferences, the key change triggers
     * onSharedPreferenceChanged, which resets the mode and rebuilds credentials a second time.
     * With neither flag the value is not stored, yet the mode is still reset and credentials
     * rebuilt.
     */
    public void setPassword(final String cachedPassword) {
        if ((this.flags & 0x1) == 0x1) {
            this.cachedPassword = cachedPassword;
        }
        else if ((this.flags & 0x2) == 0x2) {
            this.prefs.edit().putString("com.pelrara.android.common.HttpClient.password", AppCrypto.getInstance().encrypt(cachedPassword, true)).commit();
        }
        AuthenticationPrefs.setAuthenticationMode(this.prefs, 0);
        this.setCredentialsProvider(this.createCredentialsProvider());
    }

    /**
     * Runs when params are first created and whenever a refresh key changes, and it always writes
     * every value, so it also replaces timeouts set by setTimeout. Times are in milliseconds:
     * 60000 for socket and connect, and 2000 to wait for a pooled connection. Expect-continue is
     * off and circular redirects are allowed.
     */
    public void configureParams(final HttpParams httpParams) {
        AppLogger.fine("Updating HTTPParams", new Object[0]);
        httpParams.setParameter("http.protocol.expect-continue", Boolean.valueOf(false));
        httpParams.setParameter("http.useragent", this.getStringSetting("com.pelrara.android.common.HttpClient.user_agent_string", SettingsHttpClient.defaultUserAgent));
        httpParams.setParameter("http.protocol.content-charset", "UTF-8");
        httpParams.setParameter("http.socket.timeout", this.getIntSetting("com.pelrara.android.common.HttpClient.socket_timeout", 60000));
        httpParams.setParameter("http.connection.timeout", this.getIntSetting("com.pelrara.android.common.HttpClient.connection_timeout", 60000));
        httpParams.setParameter("http.protocol.handle-authentication", Boolean.valueOf(true));
        httpParams.setParameter("http.protocol.allow-circular-redirects", Boolean.valueOf(true));
        httpParams.setParameter("http.protocol.cookie-policy", "compatibility");
        httpParams.setParameter("http.protocol.reject-relative-redirect", Boolean.valueOf(false));
        httpParams.setParameter("http.conn-manager.timeout", this.getLongSetting("com.pelrara.android.common.conn_pool_timeout", 2000L));
        httpParams.setParameter("http.conn-manager.max-total", this.getIntSetting("com.pelrara.android.common.max_http_connections", 20));
        httpParams.setParameter("http.socket.buffer-size", this.getIntSetting("com.pelrara.android.common.socket_buffer_size", 8192));
    }

    /**
     * This getter and the two setting getters below return the given default when prefs is null or
     * the key is absent.
     */
    public final long getLongSetting(final String s, final long n) {
        long value = n;
        if (this.prefs != null) {
            value = this.prefs.getLong(s, n);
        }
        return value;
    }

    public final int getIntSetting(final String s, final int n) {
        int value = n;
        if (this.prefs != null) {
            value = this.prefs.getInt(s, n);
        }
        return value;
    }

    public HeaderProvider getHeaderProvider() {
        return this.headerProvider;
    }

    public final String getStringSetting(final String s, final String s2) {
        String value = s2;
        if (this.prefs != null) {
            value = this.prefs.getString(s, s2);
        }
        return value;
    }

    /**
     * Sets both the connect and socket timeout to n milliseconds on the live params; the next
     * configureParams run replaces them with stored values.
     */
    public void setTimeout(final int n) {
        final HttpParams httpParams = this.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, n);
        HttpConnectionParams.setSoTimeout(httpParams, n);
    }

    public interface HeaderProvider {
        String processUrl(String p0, HttpContext p1);
    }

    public interface CookieListener {
        void onCookiesChanged(CookieStore p0);
    }

    public interface StateListener {
        void onStateChanged(boolean p0);
    }

    /**
     * Supplies the password when flag 0x1 is set and nothing is cached; a null or empty token
     * leaves the cache empty.
     */
    public interface TokenSource {
        String getToken();
    }
}
