package com.pelrara.android.common.mdm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.common.AppUtils;
import app.log.AppLogger;

/**
 * This class opens the url given in the TARGET_URL extra in the MDM secure browser,
 * if the MDM secure browser is enabled.  If it is not enabled, or the url could not be
 * opened there, the url is opened in an external activity. 
 *
 */
public class SecureBrowserLauncherActivity extends Activity {

	public static final String TARGET_URL = "TARGET_URL";

	public static final String MDM_LAUNCHER_URL = "MDMSecureBrowser://blank";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent secureIntent = getIntent();
		
		if (secureIntent != null) {
			String targetURL = secureIntent.getStringExtra(TARGET_URL);
			if (targetURL != null) {
				// The secure browser is tried only when it is enabled. A false result from either
				// step falls through to a plain ACTION_VIEW intent.
				boolean openedInSecureBrowser = MDM.instance().isMdmIsSecureBrowserEnabled() ? MDM.instance().openURLInSecureBrowser(this,targetURL) : false;
				if (!openedInSecureBrowser) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
					// Checking resolveActivity first means the URL is only logged, not launched,
					// when no app can handle it.
					if (viewIntent.resolveActivity(getPackageManager()) != null) {
						AppUtils.startActivitySafely(this , viewIntent);
					} else {
						AppLogger.fine( "No viewer available to view url: %s", targetURL);
					}
				}
			}
		}
		// The activity always finishes, even without an intent or a URL, so it never stays on
		// screen.
		this.finish();
	}
	

}
