package com.ibm.android.sametime.ui;

import android.preference.PreferenceCategory;

import com.ibm.android.sametime.R;

import app.log.AppLogger;
import app.session.CommunityConstants;

public class SmartCloudAccountPreferences extends AccountPreferences 
{	
	@Override
	public int getPreferencesResource() {
		return R.xml.smart_cloud_account;
	}
	
	@Override
	public void initScreen() 
	{
		super.initScreen();

		// hide the option to save the password unless the account settings allow it:
		if( accountSettings.isDisablePasswordSave() ) {
			PreferenceCategory category = (PreferenceCategory) findPreferenceByKey("communityPrefCat");
			// The preference is unchecked before it is removed, so no password is saved once the
			// row is hidden.
			savePasswordPreference.setChecked(false);
			category.removePreference(savePasswordPreference);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		AppLogger.fine("onBackPressed()");
		
		// Leaving with pending changes but no user name shows the user name error instead of closing.
		if (hasPendingChanges && !hasText(userNamePreference)) {
			showDialogById(DIALOG_ERROR_USERNAME);
		}
		else {
			// The temporary login host is the first default server with "webchat." in front, so
			// "example.com" becomes "webchat.example.com".
			String host = CommunityConstants.defaultServers[0];
			accountSettings.setStringValue("tmp.login.host", "webchat." + host);
			super.onBackPressed();
		}
	}
}
