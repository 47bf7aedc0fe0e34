/*
 * Builds a fault model from a raw response string, with the constructor running the error-code,
 * version and fault-string parsers in that order on the same text. Only errorCode is kept as
 * state, and it comes from substring matching on the whole string rather than JSON parsing.
 */
package auth.saml;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;

/** A model of the SamlFault Response */

public class FaultResponse {
	/** The stated error code. */
	public int errorCode;

	/**
	 * Constructor that parses the error code, version and faultstring from the json.
	 * 
	 * @param responseJson
	 */
	public FaultResponse(final String responseJson)
	{
		// Runs on raw text, so errorCode is set even when the string is not valid JSON.
		parseErrorCode(responseJson);
		parseVersion(responseJson);
		parseFaultString(responseJson);
	}

	/** @return the errorCode */
	public int getErrorCode()
	{
		return errorCode;
	}

	public final void parseFaultString(final String responseJson)
	{
		if (responseJson == null)
		{
			return;
		}

		try
		{
			final JSONObject fault = new JSONObject(responseJson);
			// Reads inside a "Fault" object when present, else at top level; a missing key or
			// malformed JSON throws JSONException, which is logged.
			if (fault.has("Fault"))
			{
				final JSONObject root = fault.getJSONObject("Fault");
				root.getString("faultString");
			} else
			{
				fault.getString("faultString");
			}
		} catch (final JSONException e)
		{
			AppLogger.warning("Unable to parse faultString from: " + responseJson);
		}

	}

	public final void parseVersion(final String responseJson)
	{
		if (responseJson == null)
		{
			return;
		}

		try
		{
			final JSONObject parser = new JSONObject(responseJson);
			if (parser.has("Fault"))
			{
				final JSONObject root = parser.getJSONObject("Fault");
				root.getString("version");
			} else
			{
				parser.getString("version");
			}
		} catch (final JSONException e)
		{
			AppLogger.warning("Unable to parse version from: " + responseJson);
		}
	}

	public final void parseErrorCode(final String fault)
	{
		// Case-sensitive substring test on the whole text; with neither "faultCode" nor "Error"
		// present, the code is 0.
		if (fault == null || !(fault.contains("faultCode") || fault.contains("Error")))
		{
			errorCode = 0;
		} else
		{
			// First match wins in this order, even inside longer numbers: {"faultCode":"103"}
			// gives 403, and "1001" gives 400.
			if (fault.contains("100"))
			{
				errorCode = 400;
			} else if (fault.contains("101"))
			{
				errorCode = 401;
			} else if (fault.contains("102"))
			{
				errorCode = 402;
			} else if (fault.contains("103"))
			{
				errorCode = 403;
			} else if (fault.contains("104"))
			{
				errorCode = 404;
			} else if (fault.contains("105"))
			{
				errorCode = 405;
			} else if (fault.contains("106"))
			{
				errorCode = 406;
			} else if (fault.contains("107"))
			{
				errorCode = 407;
			} else if (fault.contains("110"))
			{
				errorCode = 410;
			} else
			{
				// Reached only when none of the codes above appear.
				if (fault.contains("401"))
				{
					errorCode = 401;
				} else if (fault.contains("Your email and password are correct"))
				{
					errorCode = 455;
				} else
				{
					errorCode = 0;
				}
			}
		}

	}
}
