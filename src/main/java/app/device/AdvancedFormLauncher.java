/*
 * Starts the advanced form activity to collect authentication cookies for an endpoint, then turns
 * the cookie names and values it returns into cookie objects. startAdvancedForm sends the endpoint
 * as the target URL and as a pass-through value, and starts the activity for a result with request
 * code 33. The result handler then passes the returned Intent to getAuthCookies, which reads the
 * arrays and the echoed endpoint and calls buildCookies.
 */
package app.device;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ibm.android.sametime.ui.SametimeAdvancedFormActivity;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

public class AdvancedFormLauncher {

	public static void startAdvancedForm( FragmentActivity srcActivity, Fragment srcFragment, String endpoint){

		if ( srcActivity == null )
			return;

		Bundle eventBundle = new Bundle();
		eventBundle.putString( "AdvancedFormActivity.TARGET_URL", endpoint );
		eventBundle.putStringArray( "AdvancedFormActivity.REQUIRED_COOKIES", new String[]{"PD-ID","PD-H-SESSION-ID"});

		Bundle valuesBundle = new Bundle();
		valuesBundle.putString("authEndPoint", endpoint);
		eventBundle.putBundle( "AdvancedFormActivity.PASSTHROUGH_VALUES", valuesBundle );

		Intent intent = new Intent( srcActivity, SametimeAdvancedFormActivity.class );
		intent.putExtras(eventBundle);

		// Starting through the fragment sends the result to the fragment's onActivityResult
		// instead of the activity's. Either way it arrives with request code 33.
		if (srcFragment != null) {
			srcFragment.startActivityForResult(intent, 33);
		} else {
			srcActivity.startActivityForResult(intent, 33);
		}
	}

	/**
	 * Returns null, not an empty list, when data is null or either cookie array is missing. The
	 * endpoint stays null if the pass-through bundle or its authEndPoint key is absent.
	 */
	public static ArrayList getAuthCookies( Intent data ){
		ArrayList cookies = null;

		if ( data != null ){

			String[] cookieNames = null;
			String[] cookieValues = null;
			String endpoint = null;

			if ( data.hasExtra("AdvancedFormActivity.COOKIE_NAMES") ) {
				cookieNames = data.getStringArrayExtra("AdvancedFormActivity.COOKIE_NAMES");
			}

			if ( data.hasExtra("AdvancedFormActivity.COOKIES_VALUES") ) {
				cookieValues = data.getStringArrayExtra("AdvancedFormActivity.COOKIES_VALUES");
			}

			if ( data.hasExtra("AdvancedFormActivity.PASSTHROUGH_VALUES")) {
				Bundle passThruBundle = data.getBundleExtra("AdvancedFormActivity.PASSTHROUGH_VALUES");
				if ( passThruBundle.containsKey("authEndPoint")){
					endpoint = passThruBundle.getString("authEndPoint");
				}
			}

			if (cookieNames != null && cookieValues != null) {
				cookies = buildCookies(endpoint, cookieNames, cookieValues);
			}
		}

		return cookies;
	}

	/**
	 * values must hold at least as many entries as names. Only PD-ID and PD-H-SESSION-ID, matched
	 * in any case, are kept. Example: an endpoint with authority host:8443 gives those cookies
	 * domain host:8443.
	 */
	public static ArrayList buildCookies( String endpoint, String[] names, String[] values){
        String cookieValue = new String();
        ArrayList result = new ArrayList();

        Uri pdidUri = Uri.parse(endpoint);

        for (int index=0; index < names.length; index++){
            BasicClientCookie cookie = new BasicClientCookie(names[index], values[index]);

            if ( names[index].equalsIgnoreCase( "PD-ID") || names[index].equalsIgnoreCase( "PD-H-SESSION-ID" )) {
                if ( index > 0 ) {
                    cookieValue += ";";
                }
                cookieValue += names[index] + "," + values[index] + "," + pdidUri.getAuthority();
                //also give the cookies a domain
                cookie.setDomain(pdidUri.getAuthority());
                result.add(cookie);
            }
        }

		return result;
	}
}
