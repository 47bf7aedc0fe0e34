package auth.saml;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.log.AppLogger;

/**
 * Represents the parser for abstracting the form parameters from the login
 * response.
 */
public class SamlFormParser extends DefaultHandler
{
    /**
     * Names of the form fields and attributes.
     */
    public interface FormConstants
    {
        /**
         * Represents the XML Fields of the form.
         */
        static final String SAML_RESPONSE = "SAMLResponse";

        /**
         * Represents the XML Fields of the form.
         */
        static final String TARGET = "TARGET";

        /**
         * Represents the XML Fields of the form.
         */
        static final String RELAY_STATE = "RelayState";

        /**
         * Represents the XML Fields of the form.
         */
        static final String FORM_ACTION = "action";

        /** yes, perhaps not the best place for strings, but its convenient. */
        static final String NAME = "name";

        /** yes, perhaps not the best place for strings, but its convenient. */
        static final String VALUE = "value";
    }

    /** The SAML Response. */
    public String samlResponse;

    /** The RelayState. */
    public String relayState;

    /** The form action, per the samlResponse form. */
    public String formAction;

    /** The samlTarget. */
    public String target;

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
        throws SAXException
    {

        String saml = null;
        String saml_target = null;
        String relayState = null;

        boolean isSamlResponse = false;
        boolean isTarget = false;
        boolean isRelayState = false;

        // Walk all attributes of this element and pull out the ones we need.
        for (int i = 0; i < attributes.getLength(); i++)
        {
            if (attributes.getLocalName(i).equals(FormConstants.FORM_ACTION))
            {
                // This is probably the form if the formAction is set
                formAction = attributes.getValue(i);
            }

            // Note that SAMLResponse is pretty unique. However, in theory the
            // form could return multiple NAME/VALUE from the input params.
            // Again we are not a browser, so we use knowledge from the
            // implementation to suggest that for any given child, we will
            // non-deterministically see:
            //
            // NAME
            // VALUE
            // <empty>
            //
            // or
            //
            // <empty>
            // NAME
            // VALUE
            //
            // This is just brittle, as the server could return attributes in
            // any order so treat these with some reservation.
            //
            // Parse for SamlResponse
            if (attributes.getLocalName(i).equals(FormConstants.NAME))
            {
                if (attributes.getValue(i).equals(FormConstants.SAML_RESPONSE))
                {
                    isSamlResponse = true;
                }
            }

            if (attributes.getLocalName(i).equals(FormConstants.VALUE))
            {
                saml = attributes.getValue(i);
            }

            // Parse for TARGET
            if (attributes.getLocalName(i).equals(FormConstants.NAME))
            {
                if (attributes.getValue(i).equals(FormConstants.TARGET))
                {
                    isTarget = true;
                }
            }

            if (attributes.getLocalName(i).equals(FormConstants.VALUE))
            {
                saml_target = attributes.getValue(i);
            }

            // Parse for RelayState
            if (attributes.getLocalName(i).equals(FormConstants.NAME))
            {
                if (attributes.getValue(i).equals(FormConstants.RELAY_STATE))
                {
                    isRelayState = true;
                }
            }

            if (attributes.getLocalName(i).equals(FormConstants.VALUE))
            {
                relayState = attributes.getValue(i);
            }
        }

        // Parse saml
        if (isSamlResponse)
        {
            if (saml != null)
            {
                AppLogger.info("Found SAML Response");
                this.samlResponse = saml;
            }

        }

        // Parse TARGET
        if (isTarget)
        {
            if (saml_target != null)
            {
                AppLogger.info("Found SAML Target");
                this.target = saml;
            }
        }

        // Parse RelayState
        if (isRelayState)
        {
            if (relayState != null)
            {
                AppLogger.info("Found SAML RelayState");
                this.relayState = relayState;
            }
        }

    }

    /**
     * Returns nullable formAction if one was set in the form.
     */
    public String getFormAction()
    {
        return formAction;
    }

    /**
     * Returns nullable form relayState.
     */
    public String getRelayState()
    {
        return relayState;
    }

    /**
     * Returns nullable form samlResponse
     */
    public String getSamlResponse()
    {
        return samlResponse;
    }

    /** @return the samlTarget */
    public String getTarget()
    {
        return target;
    }

    /**
     * Returns whether there is a relay state.
     * 
     * @return true if a relayState was set and the samlResponse is not empty
     */
    public boolean hasRelayState()
    {
        return relayState != null && !TextUtils.isEmpty(samlResponse);
    }

}
