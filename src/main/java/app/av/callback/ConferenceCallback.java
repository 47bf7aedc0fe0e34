package app.av.callback;

import java.util.HashMap;
import java.util.List;

public interface ConferenceCallback {
    /**
     * Delivers one event for callId together with its HTTP status code and the response items as a
     * raw list.
     */
    void onEvent(String callId, String event, int httpCode, List jsonResponse);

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
