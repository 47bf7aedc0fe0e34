/*
 * Starts the SAML web view screen and extracts values from the SAML form HTML it returns, parsing
 * with SamlHelper. launchSamlActivity starts the activity for result with request code 66, through
 * the fragment when one is given, so the result is delivered to that fragment.
 */
package app.device;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import auth.saml.SamlHelper;

import com.ibm.android.sametime.ui.SAMLWebViewActivity;

public class SamlLauncher {

	public static void launchSamlActivity(FragmentActivity activity,
			Fragment fragment, String targetUrl, String userName) {
		if (activity == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("SAMLWebViewActivity.TARGET_URL", targetUrl);
		bundle.putString("SAMLWebViewActivity.USERNME", userName);
		Intent intent = new Intent(activity, SAMLWebViewActivity.class);
		intent.putExtras(bundle);
		if (fragment != null) {
			fragment.startActivityForResult(intent, 66);
		} else {
			activity.startActivityForResult(intent, 66);
		}
	}

	/**
	 * Returns the form parser's SAML response value, or an empty string when no form was parsed.
	 */
	public static String getUsername(String result) {
		SamlHelper samlHelper = new SamlHelper();
		samlHelper.parseSamlForm(result);

		String username = "";
		if (samlHelper.getFormParser() != null) {
			username = samlHelper.getFormParser().getSamlResponse();
		}
		return username;
	}

	/**
	 * Keeps the form action up to its first "user/connect". For example, "host/app/user/connect"
	 * gives "host/app/", and an action without that text gives an empty string.
	 */
	public static String getServerBaseUrl(String result) {
		String sBaseUrl = "";
		String connectKey = "user/connect";
		SamlHelper samlHelper = new SamlHelper();
		samlHelper.parseSamlForm(result);

		if (samlHelper.getFormParser() != null) {
			String authUrl = samlHelper.getFormParser().getFormAction();
			if (authUrl.contains(connectKey)) {
				int index = authUrl.indexOf(connectKey);
				sBaseUrl = authUrl.substring(0, index);
			}
		}
		return sBaseUrl;
	}

}
