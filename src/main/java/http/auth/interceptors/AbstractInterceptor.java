/*
 * Base class for the response interceptors in this package. It holds the client that subclasses
 * use for preferences, context, cookies and password.
 */
package http.auth.interceptors;

import app.net.SettingsHttpClient;

import org.apache.http.HttpResponseInterceptor;

public abstract class AbstractInterceptor implements HttpResponseInterceptor {

    public SettingsHttpClient client;

    public AbstractInterceptor(SettingsHttpClient client) {
        this.client = client;
    }
    /**
     * @return the client
     */
    public synchronized SettingsHttpClient getClient() {
        return client;
    }

}
