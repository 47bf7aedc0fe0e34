package auth.saml;

import android.net.Uri;
import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.log.AppLogger;

/**
 * Represents the SAML Login Helper Object.
 */
public class SamlHelper
{
    /** The SamlFormParser. */
    public SamlFormParser formParser;

    /** The PdIdCookie. */
    public Cookie pdIdCookie;

    /**
     * Parses auth endpoint from JSON.
     * 
     * @param jsonResponse
     *            the JSON
     * @return the endpoint URL
     */
    public String parseAuthEndpoint(final String jsonResponse)
    {
        String endpointUrl = null;
        try
        {
            final JSONObject root = new JSONObject(jsonResponse);
            final JSONObject auth = root.getJSONObject("AuthEndpointInfo");
            endpointUrl = auth.getString("url");
            if (endpointUrl.indexOf("://") < 0)
            {
                endpointUrl = "https://" + endpointUrl;
            }
        } catch (final JSONException e)
        {
            AppLogger.logException(e);
        }
        return endpointUrl;
    }

    /**
     * Parses the destination domains from the JSON.
     * 
     * @param jsonResponse
     *            the JSON
     * @return the list of domains
     */
    public String[] parseDestinationDomains(final String jsonResponse)
    {
        String[] dataCenterURLs = null;
        try
        {
            final JSONObject root = new JSONObject(jsonResponse);
            final JSONObject userInfo = root.getJSONObject("UserInfo");
            final JSONArray domains = userInfo.getJSONArray("destinationDomains");
            if (domains.length() > 0)
            {
                dataCenterURLs = new String[domains.length()];
                for (int i = 0; i < domains.length(); i++)
                {
                    dataCenterURLs[i] = (String) domains.get(i);
                    
                    int hostStart = dataCenterURLs[i].indexOf("://");
                    hostStart = hostStart < 0 ? 0 : hostStart + 3;
                    if (!dataCenterURLs[i].startsWith("apps.", hostStart))
                    {
                        dataCenterURLs[i] = dataCenterURLs[i].substring(0, hostStart) + "apps."
                            + dataCenterURLs[i].substring(hostStart);
                    }

                    if (dataCenterURLs[i].indexOf("://") < 0)
                    {
                        dataCenterURLs[i] = "https://" + dataCenterURLs[i];
                    }

                    if (!dataCenterURLs[i].endsWith("/eai/info/getAuthEndpoint"))
                    {
                        dataCenterURLs[i] = dataCenterURLs[i] + "/eai/info/getAuthEndpoint";
                    }
                }
            }
        } catch (final JSONException e)
        {
            AppLogger.logException(e);
        }

        return dataCenterURLs;
    }

    /**
     * Builds the Connect URL.
     * 
     * @return the connect URL
     */
    public String buildConnectUrl()
    {
        String url = buildSamlLoginUrl();
        if (url == null)
        {
            return null;
        }
        url = url.replace("apps.", "webchat.");
        final Uri uri = Uri.parse(url);
        url = url.replace(uri.getPath(), "");
        url = url + "/stwebapi/user/connect";
        return url;
    }

    /**
     * Builds the details of the url required
     * 
     * @param serviceDomain
     *            the service domain
     * @return auth endpoint URL
     */
    public String buildAuthEndpointUrl(final String serviceDomain)
    {
        String url = null;
        Uri uri = Uri.parse(serviceDomain);
        if (TextUtils.isEmpty(uri.getScheme()))
        {
            // no scheme in the domain
            url = "https://" + serviceDomain;
        } else
        {
            url = serviceDomain;
        }

        uri = Uri.parse(url);
        url = url.replace(uri.getPath(), "");
        url = url + "/eai/info/getAuthEndpoint";

        return url;
    }

    /**
     * Builds the details of the url required
     * 
     * @param serviceDomain
     *            the service domain
     * @return user info URL
     */
    public String buildUserInfoUrl(final String serviceDomain)
    {
        String url = null;
        final String base = TextUtils.isEmpty(Uri.parse(serviceDomain).getScheme()) ? "https://" + serviceDomain
            : serviceDomain;
        final Uri uri = Uri.parse(base);
        url = uri.getPath();
        // the scheme check does not change the result
        TextUtils.isEmpty(uri.getScheme());
        url = base.replace(url, "");
        url = url + "/eai/info/getUserInfo";
        return url;
    }

    /**
     * Returns whether valid session cookies were found. We look for the
     * following cookies...
     * <ul>
     * <li>PD-ID</li>
     * <li>PD-H-SESSION-ID</li>
     * </ul>
     * 
     * The PD-ID cookie is kept for building the SAML login URL.
     * 
     * @param headers
     *            the HTTP cookies where we expect to find the SAML tokens
     * @return true if all required tokens are present
     */
    public boolean hasSessionCookies(final List<Cookie> headers)
    {
        boolean hasPdIdCookie = false;
        boolean hasPDHSessionId = false;
        final int l = headers.size();
        for (int i = 0; i < l; i++)
        {
            final Cookie cookie = headers.get(i);
            if (cookie.getName().equals("PD-ID"))
            {
                this.pdIdCookie = cookie;
                hasPdIdCookie = true;
            } else if (cookie.getName().equals("PD-H-SESSION-ID"))
            {
                hasPDHSessionId = true;
            }
        }

        if (hasPdIdCookie && hasPDHSessionId)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Extract the Saml Form. Assumes that we can only have one form, not
     * multiple forms in this payload.
     * 
     * @param formPayload
     *            the payload containing the form
     * @return true if a SAMLResponse was found in the form
     */
    public boolean parseSamlForm(final String formPayload)
    {

        String resp = null;
        if (formPayload.contains("<form") && formPayload.contains("</form>"))
        {
            final int formIndex = formPayload.indexOf("<form");
            // find where the form ends.
            final int endFormIndex = formPayload.indexOf("</form>");
            resp = formPayload.substring(formIndex, endFormIndex + "</form>".length());
        }

        this.formParser = new SamlFormParser();
        if (resp == null)
        {
            return false;
        }
        final InputSource input = new InputSource(new StringReader(resp));

        try
        {
            Class<?> clazz = Class.forName("org.ccil.cowan.tagsoup.HTMLSchema");
            final Object objectHTMLSchema = clazz.newInstance();
            clazz = Class.forName("org.ccil.cowan.tagsoup.Parser");
            final XMLReader parser = (XMLReader) clazz.newInstance();
            final String PROPERTY_NAME = "http://www.ccil.org/~cowan/tagsoup/properties/schema";
            parser.setProperty(PROPERTY_NAME, objectHTMLSchema);
            parser.setContentHandler(formParser);
            parser.parse(input);
        } catch (final Exception e)
        {
            AppLogger.logException(e);
        }
        return this.formParser.getSamlResponse() != null;
    }

    /**
     * Builds the Form Action for SAML posts.
     * 
     * @return the url with embedded domain
     */
    public String buildFormActionUrl()
    {
        if (formParser == null)
        {
            return null;
        }
        final Uri.Builder builder = Uri.parse(formParser.getFormAction()).buildUpon();
        return builder.build().toString().replace("apps.", "webchat.");
    }

    /**
     * Builds the SAML post parameters.
     * 
     * @return the [] of params.
     */
    public List<NameValuePair> buildSamlPostParams()
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (formParser != null)
        {
            // Note, that I don't really know what happens if the system doesnt
            // include a relay state.

            params.add(new BasicNameValuePair(SamlFormParser.FormConstants.SAML_RESPONSE,
                formParser.getSamlResponse()));
            if (formParser.hasRelayState() && !TextUtils.isEmpty(formParser.getRelayState()))
            {
                params.add(new BasicNameValuePair(SamlFormParser.FormConstants.RELAY_STATE,
                    formParser.getRelayState()));
            } else if (!TextUtils.isEmpty(formParser.getTarget()))
            {
                params.add(new BasicNameValuePair(SamlFormParser.FormConstants.TARGET, formParser.getTarget()));
            }
        }
        return params;
    }

    /**
     * Returns the formParser.
     * 
     * @return the formParser
     */
    public SamlFormParser getFormParser()
    {
        return formParser;
    }

    /**
     * Calculates the SAML Login Url.
     * 
     * @return the calculated SAML Login URL.
     */
    public String buildSamlLoginUrl()
    {
        if (this.pdIdCookie == null)
        {
            return null;
        }

        final String domain = this.pdIdCookie.getDomain();

        final StringBuilder builder = new StringBuilder(200);
        builder.append("https://");
        builder.append(domain);
        final String url = builder.toString();
        return url + "/sps/idp/saml11/login";
    }

}
