/*
 * Hosts the account's connection and proxy settings screen. initScreen copies stored host, port
 * and user name values into summaries, sets the secure and untrusted-certificate checkboxes from
 * account settings, and locks fields when createdByMDM is set. onSharedPreferenceChanged then
 * handles each edit on the UI thread. It strips an http or https prefix from the host, checks port
 * ranges and toggles dependent fields. Keys it handles mark hasPendingChanges; any other key goes
 * to the superclass handler.
 */
package com.ibm.android.sametime.ui;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import app.log.AppLogger;
import app.net.AuthenticationPrefs;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import java.util.Locale;

/**
 * Preference screen for an account's server connection and proxy settings. When createdByMDM is
 * set, each field is still shown but disabled so it cannot be edited.
 */
public class Connectivity extends AccountPreferences {

	@Override
	public int getPreferencesResource() {
		return R.xml.connectivity;
	}

	@Override
	public void initScreen() {
		super.initScreen();

		EditTextPreference hostPref = (EditTextPreference) findPreferenceByKey("tmp.login.host");
		if (hostPref != null) {
			// The summary shows the current text so the stored value is visible without opening
			// the editor.
			String host = hostPref.getText();
			hostPref.setSummary(host);
			// Fields of an MDM-created account stay visible but cannot be edited; the same check
			// repeats for each field below.
			if (createdByMDM)
				hostPref.setEnabled(false);
		}

		EditTextPreference portPref = (EditTextPreference) findPreferenceByKey("tmp.login.port");
		if (portPref != null) {
			String port = portPref.getText();
			portPref.setSummary(port);
			if (createdByMDM)
				portPref.setEnabled(false);
		}

		CheckBoxPreference secureConnPref = (CheckBoxPreference) findPreferenceByKey("tmp.login.secureConnectionEnabled");
		if (secureConnPref != null) {
			// The checked state comes from the account settings, defaulting to true when nothing
			// is stored, not from the widget's own value.
			boolean enabled = accountSettings.getBooleanPreference("tmp.login.secureConnectionEnabled", true);
			secureConnPref.setChecked(enabled);
			if (createdByMDM)
				secureConnPref.setEnabled(false);
		}

		CheckBoxPreference trustedCertPref = (CheckBoxPreference) findPreferenceByKey("tmp.login.allowUntrustedCert");

		// parent control to disable if secure connection is not enabled
		if (!accountSettings.getBooleanPreference("tmp.login.secureConnectionEnabled", true)) {
			trustedCertPref.setEnabled(false);
			trustedCertPref.setChecked(false);
		}
		// A false enableAllowUntrustedCert setting also forces the untrusted-certificate option
		// off and locked, whatever the secure connection setting is.
		if (!accountSettings.getBooleanPreference("tmp.login.enableAllowUntrustedCert", true)) {
			trustedCertPref.setEnabled(false);
			trustedCertPref.setChecked(false);
		}
		if (trustedCertPref != null && createdByMDM) {
			trustedCertPref.setEnabled(false);
		}

		CheckBoxPreference proxyAuthPref = (CheckBoxPreference) findPreferenceByKey("tmp.proxy.authEnabled");
		if (proxyAuthPref != null) {

			if (createdByMDM) {
				proxyAuthPref.setEnabled(false);
			}
		}

		boolean proxySameCred = false;
		CheckBoxPreference useSameCredPref = (CheckBoxPreference) findPreferenceByKey("tmp.proxy.useSameCred");
		if (useSameCredPref != null) {
			// Read from the widget; when the login credentials are reused, the separate proxy user
			// name field is disabled below.
			proxySameCred = useSameCredPref.isChecked();
			if (createdByMDM) {
				useSameCredPref.setEnabled(false);
			}
		}

		EditTextPreference proxyUserNamePref = (EditTextPreference) findPreferenceByKey("tmp.proxy.userName");
		if (proxyUserNamePref != null) {
			String name = proxyUserNamePref.getText();
			proxyUserNamePref.setSummary(name);
			proxyUserNamePref.setEnabled(!proxySameCred);
			// The MDM lock runs after the same-credentials rule, so it wins even when that rule
			// enabled the field.
			if (createdByMDM) {
				proxyUserNamePref.setEnabled(false);
			}
		}

		PreferenceCategory cat = (PreferenceCategory) findPreferenceByKey("connectivity.category.server");
		if (cat != null && createdByMDM) {
			cat.setEnabled(false);
		}
		
		EditTextPreference photoProxyPort = (EditTextPreference) findPreferenceByKey("tmp.photoProxyPort");
		if (photoProxyPort != null && createdByMDM) {
			photoProxyPort.setEnabled(false);
		}
		
		EditTextPreference communityName = (EditTextPreference) findPreferenceByKey("tmp.login.communityName");
		if (communityName != null) {
			// configure the community name input field
			SametimeApplication.getBidiTextHelper().applyCurrentDirection(communityName.getEditText(), true);
		}

	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		AppLogger.fine("key = %s", key);
		// The handling is posted to the UI thread because it updates preference widgets and shows
		// toasts.
		runOnUiThread(new Runnable() {

			public void run() {
				// Only the final fallthrough branch clears this, so every handled key sets
				// hasPendingChanges, even when its value was then reset to a default.
				boolean settingChanged = true;
				if (key.equals("tmp.login.host")) {
					EditTextPreference host = (EditTextPreference) findPreferenceByKey(key);
					if (host != null) {
						String hostName = sharedPreferences.getString(key, ""); 
						host.setSummary(hostName);

						// Any host change resets the stored authentication mode to 0 before the
						// new host is examined.
						AuthenticationPrefs.setAuthenticationMode(sharedPreferences, 0);
						
						if (hostName != null && hostName.length() > 0) {
							String communityName = sharedPreferences.getString("tmp.login.communityName", "");
							// Only an empty community name is filled, so a name the user already
							// entered is kept.
							if (communityName != null && communityName.length() == 0) {
								// When user set the host name, fill it in the community name edit field as a default value
								EditTextPreference communityNamePref = (EditTextPreference) findPreferenceByKey("tmp.login.communityName");
								communityNamePref.setText(hostName);
							}

							CheckBoxPreference secureConnPref = (CheckBoxPreference) findPreferenceByKey("tmp.login.secureConnectionEnabled");
							
							String trimmedHostName = hostName.trim();
							if (trimmedHostName.toLowerCase(Locale.US).startsWith("http://")) {
								secureConnPref.setChecked(false);
								host.setText(trimmedHostName.substring(7));
							} else if (trimmedHostName.toLowerCase(Locale.US).startsWith("https://")) {
								secureConnPref.setChecked(true);
								host.setText(trimmedHostName.substring(8));
							}
						}
					}
				} else if (key.equals("tmp.login.secureConnectionEnabled")) {
					boolean enabled = sharedPreferences.getBoolean(key, true);
					CheckBoxPreference trustedCertPref = (CheckBoxPreference) findPreferenceByKey("tmp.login.allowUntrustedCert");
					if (sharedPreferences.getBoolean("tmp.login.enableAllowUntrustedCert", true)) {
						if (enabled) {
							trustedCertPref.setEnabled(true);
						} else {
							// show dialog
							showDialogById(25);
						}
					}
				} else if (key.equals("tmp.login.port")) {
					EditTextPreference port = (EditTextPreference) findPreferenceByKey(key);
					if (port != null) {
						CheckBoxPreference secureConn = (CheckBoxPreference) findPreferenceByKey("tmp.login.secureConnectionEnabled");
						boolean secure = secureConn != null ? 
								secureConn.isChecked() : sharedPreferences.getBoolean("tmp.login.secureConnectionEnabled", true);
						// The default port follows the secure setting, 9443 when secure and 9080
						// otherwise. The on-screen checkbox is preferred over the stored value
						// when it is present.
						String defaultPort = String.valueOf(secure ? 9443 : 9080);
						String portNum = sharedPreferences.getString(key, defaultPort);
						int portVal = 0;
						try {
							// Example: "70000" parses but exceeds 65535, while "abc" or an empty
							// string fails to parse and leaves portVal at 0. Both fall into the
							// reset below.
							portVal = Integer.parseInt(portNum);
						} catch (Exception e) {
							AppLogger.fine("%s parsing port number", e);
						}

						if (portVal < 1 || portVal > 65535) {
							// The invalid entry is replaced by the default port, and that default
							// is named in the toast.
							port.setText(defaultPort);
							Toast.makeText(Connectivity.this, getString(R.string.LOGIN_ERROR_INVALID_PORT, defaultPort), Toast.LENGTH_LONG).show();
						}
						// The summary is updated after the possible reset, so it shows the value
						// actually kept.
						updateSummary(port);
					}
				} else if (key.equals("tmp.photoProxyPort")) {
					String portNum = sharedPreferences.getString(key, "0");
					int portVal = 0;
					try {
						portVal = Integer.parseInt(portNum);
					} catch (Exception e) {
						AppLogger.fine("%s parsing photo port number", e);
					}
					// Only values above 65535 are rejected here. A non-numeric entry leaves
					// portVal at 0, which is not rejected and shows no toast.
					if (portVal > 65535) {
						EditTextPreference photoProxyPort = (EditTextPreference) findPreferenceByKey("tmp.photoProxyPort");
						if (photoProxyPort != null) {
							photoProxyPort.setText("0");
						}
						Toast.makeText(Connectivity.this, getString(R.string.LOGIN_ERROR_INVALID_PHOTO_PORT), Toast.LENGTH_LONG).show();
					}
				} else if (key.equals("tmp.proxy.authEnabled")) {
					// Turning proxy authentication on enables the user name field; this branch
					// does not look at useSameCred.
					boolean proxyAuth = sharedPreferences.getBoolean(key, true);
					Preference proxyUserName = findPreferenceByKey("tmp.proxy.userName");
					proxyUserName.setEnabled(proxyAuth);
				} else if (key.equals("tmp.proxy.useSameCred")) {
					// Reusing the login credentials disables the separate proxy user name. The
					// default of true applies only when no value is stored.
					boolean sameCred = sharedPreferences.getBoolean(key, true);
					Preference proxyUserName = findPreferenceByKey("tmp.proxy.userName");
					proxyUserName.setEnabled(!sameCred);

				} else if (key.equals("tmp.proxy.userName")) {
					updateSummary((EditTextPreference) findPreferenceByKey(key));
					
				} else {
					// Keys not handled above go to the superclass handler and do not mark pending
					// changes here.
					settingChanged = false;
					Connectivity.super.onSharedPreferenceChanged(sharedPreferences, key);
				}

				if (settingChanged) {
					hasPendingChanges = true;
				}

			}
		});
	}
}
