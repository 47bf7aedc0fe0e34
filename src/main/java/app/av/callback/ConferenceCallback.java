package app.av.callback;

import java.util.HashMap;
import java.util.List;

public interface ConferenceCallback {
    /**
     * Sends one request: the HTTP method name ("GET", "POST", "PUT", "DELETE"), the URL, the command
     * id and the form's name/value pairs, or null.
     */
    void sendRequest(String method, String url, int cmd, List nvps);

    void refreshSAMLResponse();

    // service specific properties
    String getSamlResponse();

    String getToken();

    // registration
    boolean isSipTrunkingAllowed();

    String getSoftphoneDevice();

    // other
    String getEndpointForLogin();

    int getProtocolVersion();

    boolean isSutEnabled();

    boolean isSmartCloud();

    HashMap getOptions();

    String getSessionUser();
}
