package auth.saml;

import android.net.Uri;
import android.text.TextUtils;

import com.pelrara.android.common.mdm.MDM;

import app.log.AppLogger;
import app.net.FormParser;
import e.d.a.a.http.HttpRequest2.HttpMethod;
import e.d.a.a.http.ServiceConstants;
import e.d.a.a.http.STProxyRequestSender;
import e.d.a.a.http.UrlUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Class SamlLoginTask.
 */
public class SamlLoginTask extends SamlHelper implements ServiceConstants
{
    /** The request sender. */
    public final STProxyRequestSender requestSender;

    /** The username. */
    public final String userName;

    /** The webchatUrl. */
    public final String webchatUrl;

    /** The samlResponse */
    public String samlResponse;

    // The index of the current endpoint within the endpoint array.
    public int endpointIndex;

    // The list of endpoints.
    public String[] endpoints;

    public boolean federated;

    /** The last action that we resolved. */
    public String lastAction;

    public boolean actionResolved = false;

    /**
     * Create a new instance of SamlLoginTask. We pass in the request sender, the
     * webchat url and the user name.
     * 
     * @param requestSender
     *            the request sender
     * @param webchatUrl
     *            idp webchat url
     * @param userName
     *            the user name
     */
    public SamlLoginTask(final STProxyRequestSender requestSender, final String webchatUrl, final String userName)
    {
        this.requestSender = requestSender;
        this.webchatUrl = webchatUrl;
        this.userName = userName;
    }

    /**
     * Add all the params from the FormParser into the specified formParams
     * list. This function will check for param names that are NOT in the
     * exclude list.
     * 
     * 
     * @param dataStream
     *            form data stream object
     * @param formParams
     *            collection of parameters
     * @param excludeNames
     *            the exclude list
     * 
     */
    public void addFormParams(final FormParser dataStream, final List<NameValuePair> formParams,
        final String[] excludeNames)
    {
        if (dataStream == null)
        {
            return;
        }

        final List<?> params = dataStream.fields;
        if (params == null)
        {
            return;
        }

        for (final Object item : params)
        {
            final Map<?, ?> param = (Map<?, ?>) item;
            String paramName = (String) param.get("name");
            String paramValue = (String) param.get("value");

            if (paramName == null || paramValue == null)
            {
                continue;
            }

            if (!Arrays.asList(excludeNames).contains(paramName))
            {
                formParams.add(new BasicNameValuePair(paramName, paramValue));
            }
        }
    }

    /**
     * @param endpointIndex
     *            the endpointIndex to set
     */
    public void setEndpointIndex(final int endpointIndex)
    {
        this.endpointIndex = endpointIndex;
    }

    /**
     * resolve the action from the password page.
     * 
     * @param body
     *            the response body
     * @return the resolved action, or the last resolved one
     */
    public String resolveAction(final String body)
    {
        String action = null;
        if (!TextUtils.isEmpty(body))
        {
            action = parseAuthEndpoint(body);
        }

        if (action == null && lastAction != null)
        {
            return lastAction;
        }

        if (action != null)
        {
            lastAction = action;
        }
        return action;
    }

    /**
     * Parses the login form contained in the body.
     * 
     * @param body
     *            the body
     * @return the form parser
     */
    public FormParser parseLoginForm(final String body)
    {
        final ByteArrayInputStream is = new ByteArrayInputStream(body.getBytes());
        return FormParser.parse(is, null, new String[] { "UserName" }, new String[] { "Password" });
    }

    /**
     * Send a GET or a POST with a basic auth type.
     * 
     * @param body
     *            the body
     * @return code
     */
    public int loginWithBasicAuth(final String body)
    {
        actionResolved = false;
        String action = this.resolveAction(body);

        final String password = requestSender.getProxyPassword();

        if (TextUtils.isEmpty(password))
        {
            return -2;
        }

        if (action == null)
        {
            return -1;
        }

        AppLogger.fine("@SAML_LOGIN-BASIC-AUTH " + action);

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        HttpMethod httpMethod = HttpMethod.GET;
        final boolean requiresAuth = action.endsWith("authType=simpleForm");
        // Basic Auth sends the username/password as a POST
        if (requiresAuth)
        {
            httpMethod = HttpMethod.POST;
            // TODO verify if the following two type values can be const
            formParams.add(new BasicNameValuePair("UserName", userName));
            formParams.add(new BasicNameValuePair("Password", requestSender.getProxyPassword()));

            // Parse for extra params to send.
            final FormParser dataStream = this.parseLoginForm(body);
            if (dataStream != null)
            {
                this.addFormParams(dataStream, formParams, new String[] { "UserName", "Password" });
                action = resolveFormAction(dataStream, action);
                actionResolved = true;
            }
        }

        final String requestUrl = UrlUtils.stripAuthType(action);
        sendRequest(httpMethod, requestUrl, 85, formParams);
        return 0;
    }

    /**
     * Returns the samlResponse we got from the SAML form
     * 
     * @return the samlResponse
     */
    public String getSamlResponse()
    {
        return samlResponse;
    }

    /**
     * Login federated will use the first set of headers and build up the next
     * url that should be called given the SAMLResponse and SAMLTarget POST
     * params.
     * 
     * @return 0 if a request was sent, -1 otherwise
     */
    public int loginFederated()
    {
        lastAction = null;
        List<Cookie> cd = requestSender.getCookies();
        federated = this.hasSessionCookies(cd);
        // TODO handle like login normal / basicAuth
        if (federated)
        {
            return postSamlResponse();
        } else
        {
            final String action = getFormParser().getFormAction();

            List<NameValuePair> formParams = this.buildSamlPostParams();

            AppLogger.fine("@SAML_LOGIN-FEDERATED-ACTION Federated post to action" + action);

            if (action != null && formParams != null)
            {
                sendRequest(HttpMethod.POST, action, 87, formParams);
                return 0;
            }
        }

        return -1;
    }

    /**
     * Request Auth Endpoint.
     * 
     * @return code -1 if there are no endpoints
     */
    public int requestAuthEndpoint()
    {
        if (endpoints == null)
        {
            return -1;
        }

        final String authEndPointUrl = buildAuthEndpointUrl(endpoints[endpointIndex++]);
        final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        // Add the userName.
        requestParams.add(new BasicNameValuePair("loginName", userName));
        AppLogger.fine("@SAML_LOGIN-REQUEST-AUTH-ENDPOINT authEndPointUrl=%s, User=%s, DeviceId=%s", authEndPointUrl,
            userName, MDM.instance() != null ? MDM.instance().getMdmDeviceId() : "");
        sendRequest(HttpMethod.POST, authEndPointUrl, 84, requestParams);
        return 0;
    }

    /**
     * Request user info.
     * 
     * @return the result
     */
    public int requestUserInfo()
    {

        if (webchatUrl == null)
        {
            return -1;
        }

        final String authUserInfoUrl = buildUserInfoUrl(webchatUrl.replaceAll("webchat", "apps"));

        final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        // Add the userName.
        requestParams.add(new BasicNameValuePair("loginName", userName));
        sendRequest(HttpMethod.POST, authUserInfoUrl, 83, requestParams);
        return 0;
    }

    /**
     * Post the SAML Response and wait for SAML redirect.
     * 
     * @return 0 in most cases
     */
    public int postSamlResponse()
    {
        final String action = buildSamlLoginUrl();
        final String conn_url = buildConnectUrl();
        if (action == null || conn_url == null)
        {
            return -1;
        }

        final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("SP_PROVIDER_ID", conn_url));
        formParams.add(new BasicNameValuePair("TARGET", conn_url));
        AppLogger.fine("@SAML_LOGIN-REQUEST-SAML-RESPONSE post to " + action);
        sendRequest(HttpMethod.POST, action, 86, formParams);
        return 0;
    }

    /**
     * Requests the auth endpoint of the next endpoint in the list.
     */

    public void retryAuthEndpoint()
    {
        final String authEndPointUrl = buildAuthEndpointUrl(endpoints[endpointIndex++]);

        final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        // Add the userName.
        requestParams.add(new BasicNameValuePair("loginName", userName));
        AppLogger.fine("@SAML_LOGIN-REQUEST-AUTH-ENDPOINT mDataCenterCount=" + endpointIndex);
        AppLogger.fine("@SAML_LOGIN-REQUEST-AUTH-ENDPOINT authEndPointUrl=" + authEndPointUrl);
        AppLogger.fine("@SAML_LOGIN-REQUEST-AUTH-ENDPOINT User=" + userName + ":DeviceId="
            + (MDM.instance() != null ? MDM.instance().getMdmDeviceId() : ""));
        sendRequest(HttpMethod.POST, authEndPointUrl, 84, requestParams);
    }

    /**
     * @return the endpointIndex
     */
    public int getEndpointIndex()
    {
        return endpointIndex;
    }

    /**
     * 
     * @return the actionResolved
     */
    public boolean isActionResolved()
    {
        return actionResolved;
    }

    /**
     * Try and find the proper host url to use:
     * 
     * 1. Parse the action. 2. If the action has no authority or is not
     * https, it is resolved against the base url.
     * 
     * @param parser
     *            the parsed login form
     * @param baseUrl
     *            the url the form was loaded from
     * @return the resolved action
     */
    public String resolveFormAction(final FormParser parser, final String baseUrl)
    {
        String action = parser.getFormAttribute("action");
        if (!TextUtils.isEmpty(action))
        {
            Uri parsedAction = Uri.parse(action);
            if (TextUtils.isEmpty(parsedAction.getAuthority()) || !"https".equalsIgnoreCase(parsedAction.getScheme()))
            {
                if (action.startsWith("/"))
                {
                    // Strip the path and query params from the base url and
                    // append the absolute action path
                    parsedAction = Uri.parse(baseUrl);
                    action = parsedAction.buildUpon().path(null).clearQuery().build().toString().concat(action);
                } else
                {
                    final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

                    // An action that is already encoded is appended as is,
                    // so that it is not decoded by the builder.
                    if (action.contains("%"))
                    {
                        builder.appendEncodedPath(action);
                    } else
                    {
                        builder.appendPath(action);
                    }

                    action = builder.build().toString();
                }
            }
        }
        return action;
    }

    /**
     * Returns the value of the current endpoint
     * 
     * @return the current endpoint
     */
    public String getCurrentEndpoint()
    {
        return endpointIndex < endpoints.length ? endpoints[endpointIndex] : null;
    }

    /**
     * Validate the samlResponse
     * 
     * @param body
     *            the body
     * 
     * @param accountName
     *            the account name
     * 
     * @return code -1 on error
     */
    public int verifySamlResponse(final String body, final String accountName, final String idpUserName,
        final int initialStatus, final String initialStatusMsg)
    {
        if (federated)
        {
            if (parseSamlForm(body))
            {
                samlResponse = getFormParser().getSamlResponse();
                if (samlResponse != null)
                {
                    final String action = buildFormActionUrl();
                    final List<NameValuePair> formParams = buildSamlPostParams();
                    formParams.add(new BasicNameValuePair("loginType", accountName));
                    if ("5183".equals(accountName))
                    {
                        formParams.add(new BasicNameValuePair("username", idpUserName));
                    }
                    if (initialStatus > -1)
                    {
                        formParams.add(new BasicNameValuePair("initialStatus", Integer.toString(initialStatus)));
                        formParams.add(new BasicNameValuePair("initialStatusMessage", initialStatusMsg));
                    }
                    AppLogger.fine("@SAML_LOGIN-VERIFY-SAML-RESPONSE NonFederated post to " + action);
                    sendRequest(HttpMethod.POST, action, 88, formParams);
                    return 0;
                }

                AppLogger.fine("@SAML_LOGIN-VERIFY-SAML-RESPONSE Invalid SAMLResponse");
                return -1;

            }

            AppLogger.fine("@SAML_LOGIN-VERIFY-SAML-RESPONSE Invalid SAMLForm");
            return -1;
        } else
        {
            final List<Cookie> cd = requestSender.getCookies();
            final boolean hasCookies = this.hasSessionCookies(cd);
            if (!hasCookies)
            {
                AppLogger.fine("@SAML_LOGIN-VERIFY-SAML-RESPONSE Invalid Cookies");
                return -1;
            }

            samlResponse = null;
            if (parseSamlForm(body))
            {
                samlResponse = getFormParser().getSamlResponse();
                final String action = getFormParser().getTarget();
                final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
                formParams.add(new BasicNameValuePair("SAMLResponse", samlResponse));
                formParams.add(new BasicNameValuePair("TARGET", action));

                formParams.add(new BasicNameValuePair("loginType", accountName));
                if ("5183".equals(accountName))
                {
                    formParams.add(new BasicNameValuePair("username", idpUserName));
                }
                if (initialStatus > -1)
                {
                    formParams.add(new BasicNameValuePair("initialStatus", Integer.toString(initialStatus)));
                    formParams.add(new BasicNameValuePair("initialStatusMessage", initialStatusMsg));
                }

                if (samlResponse != null)
                {
                    AppLogger.fine("@SAML_LOGIN-VERIFY-SAML-RESPONSE Federated post to target " + action);
                    sendRequest(HttpMethod.POST, action, 88, formParams);
                    return 0;
                }

                AppLogger.fine("@SAML_LOGIN-VERIFY-SAML-RESPONSE Invalid SAMLResponse");
                return -1;

            }

            AppLogger.fine("@SAML_LOGIN-VERIFY-SAML-RESPONSE Invalid SAMLForm");
            return -1;
        }
    }

    /**
     * Sets the list of endpoints.
     */
    public void setEndpoints(final String[] endpoints)
    {
        this.endpoints = endpoints;
    }

    /**
     * Get's the given endpoint given the index
     */
    public String getEndpoint(final int index)
    {
        return endpoints[index];
    }

    /**
     * Sends a Page Request Without Payload
     * 
     * @param method
     * @param urlAddress
     * @param purpose
     * @param params
     */
    public final void sendRequest(final HttpMethod method, final String urlAddress, final int purpose,
        final List<NameValuePair> params)
    {
        sendRequestWithPayload(method, urlAddress, purpose, params, null);
    }

    /**
     * Sends Request with payload in post body (instead of header)
     * 
     * @param method
     * @param urlAddress
     * @param purpose
     * @param params
     * @param payload
     */
    public void sendRequestWithPayload(final HttpMethod method, final String urlAddress, final int purpose,
        List<NameValuePair> params, Object payload)
    {
        AppLogger.fine("%s %s", method, urlAddress);
        requestSender.sendCommand(method, urlAddress, purpose, params, payload);
    }
}
