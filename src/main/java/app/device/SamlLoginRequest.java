/*
 * Starts a SAML login by sending a GET for the server's utility page through a proxy request
 * sender, and parses HTML responses for the identity provider URL. The three fields are set once
 * in the constructor. sendRequest forwards to sendRequestWithData with no body, and every request
 * goes out through requestSender.sendCommand with the caller's id.
 */
package app.device;

import app.log.AppLogger;
import e.d.a.a.http.HttpRequest2;
import e.d.a.a.http.STProxyRequestSender;
import e.d.a.a.http.ServiceConstants;
import auth.saml.SamlHelper;
import com.pelrara.android.common.mdm.MDM;

import java.util.List;

/**
 * Loads the initial page and extracts the IDPURL
 * from the script within the HTML returned
 */
public class SamlLoginRequest extends SamlHelper implements ServiceConstants {

    public final STProxyRequestSender requestSender;
    public final String userName;
    public final String baseUrl;

    public SamlLoginRequest(STProxyRequestSender requestSender, String baseUrl, String userName) {
        this.requestSender = requestSender;
        this.baseUrl = baseUrl;
        this.userName = userName;
    }

    public final void sendRequest(HttpRequest2.HttpMethod method, String url, int id, List headers) {
        sendRequestWithData(method, url, id, headers, null);
    }

    public void sendRequestWithData(HttpRequest2.HttpMethod method, String url, int id, List headers, Object data) {

        AppLogger.fine("%s %s", method, url );
        requestSender.sendCommand(method, url, id, headers, data);
    }

    public String extractIdpUrl(String responseText) {

        if (responseText.contains("<script") && responseText.contains("</script>")) {

            // Just locate the script block; the end index falls inside the closing tag
            int codeStart = responseText.indexOf("<script");
            // Adding 7 puts the end index inside the closing tag, so the substring runs from the
            // opening tag to just short of the tag's end.
            int codeEnd  = responseText.indexOf("</script>") + 7;
            final String kaString = responseText.substring(codeStart, codeEnd);

            // skip past "IDPUrl = "
            codeStart = kaString.indexOf("IDPUrl =");
            // Adding 9 skips the 8 characters of "IDPUrl =" and the space after them. Example:
            // IDPUrl = "abc"; gives "abc"; after the split on ';', and the split on the quote mark
            // then yields abc.
            final String searchKey =  kaString.substring(codeStart + 9);
            final String uriString = searchKey.split(";")[0];

            final String idp = uriString.contains("\"")
                               ? uriString.split("\"")[1]
                               : uriString;

            if (idp != null && idp.length() > 0) {
                return idp;
            }
        }

        // "false" is returned as a string when there is no script block or the value is empty.
        return "false";
    }

    public String getAuthUrl() {

        return baseUrl + "/stwebclient/utility.jsp";
    }

    /**
     * Initiates the SAML Login Authorization Sequence
     */
    public void startSamlLogin() {

        String authIDPUrl = getAuthUrl();

        AppLogger.fine("@SAML_LOGIN-REQUEST-AUTH-ENDPOINT authIDPUrl=%s, User=%s, DeviceId=%s",
                authIDPUrl, userName, MDM.instance() != null ? MDM.instance().getMdmDeviceId() : "");

        HttpRequest2.HttpMethod method = HttpRequest2.HttpMethod.GET;
        // The id tags this request so that its response can be matched through the sender.
        int requestId = 100;
        sendRequest(method, authIDPUrl, requestId, null);
    }
}
