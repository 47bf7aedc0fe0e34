/*
 * Builds a provider from cached preferences. The constructor reads a device id, turning an empty
 * value into null, and a launch target that also becomes the provider package. The policy getters
 * return public flags that start true, a few checks return fixed values, and everything not
 * overridden still throws from BaseMdmProvider.
 */
package app.prefs2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.mdm2.BaseMdmProvider;

/**
 * MDM provider configured from the cached Maas360 preferences.
 */
public class Maas360Config extends BaseMdmProvider {
	
	public String deviceId = null;

	/**
	 * These flags start true and are public, so code holding the instance can change what the
	 * getters report. Nothing in this class loads them from preferences.
	 */
	public boolean copyFromSecureContainerAllowed = true;

	public boolean managingAllSettings = true;
	
	public boolean secureBrowserRequired = true;

	public boolean managingSecurity = true;

	public boolean secureFileChooserEnabled = true;

	public String launchUri;
	
	public Maas360Config(SharedPreferences prefs ) {
		if(prefs != null) {
			deviceId = prefs.getString("cachedDeviceId", "");
			// An empty stored id becomes null, so getMdmDeviceId reports a missing id the same way
			// as when prefs is null.
			if (deviceId.equals(""))
				deviceId = null;
			launchUri = prefs.getString("cachedMDMAgentLaunchURI", "");
			// One stored value serves as the package for the label and icon lookups and as the
			// target of getMDMAgentLaunchIntent. When nothing is stored, it is the empty string.
			setPackage( launchUri );
		}
	}
	
	/**
	 * @see app.mdm2.BaseMdmProvider#isCopyMdmFileFromSecureContainerAllowed()
	 */
	public boolean isCopyMdmFileFromSecureContainerAllowed() {
		return copyFromSecureContainerAllowed;
	}

	/**
	 * @see app.mdm2.BaseMdmProvider#isMdmIsSecureFileChooserEnabled()
	 */
	public boolean isMdmIsSecureFileChooserEnabled() {
		return secureFileChooserEnabled;
	}

	/**
	 * @see app.mdm2.BaseMdmProvider#getMDMAgentLaunchIntent(Context)
	 */
	public Intent getMDMAgentLaunchIntent(Context ctx) {
		// getLaunchIntentForPackage returns null when the package has no launchable activity. If
		// prefs was null, launchUri is also null.
		return ctx.getPackageManager().getLaunchIntentForPackage(launchUri);
	}

	/**
	 * @see app.mdm2.BaseMdmProvider#isMdmSecureBrowserRequired()
	 */
	public boolean isMdmSecureBrowserRequired() {
		return secureBrowserRequired;
	}

	/**
	 * @see app.mdm2.BaseMdmProvider#isMdmManagingAllSettings()
	 */
	public boolean isMdmManagingAllSettings() {
		return managingAllSettings;
	}

	/**
	 * @see app.mdm2.BaseMdmProvider#isMdmManagingSecurity()
	 */
	public boolean isMdmManagingSecurity() {
		return managingSecurity;
	}
	
	/**
	 * @see app.mdm2.BaseMdmProvider#isMdmContaining()
	 */
	public boolean isMdmContaining() {
		return false;
	}

	/**
	 * @see app.mdm2.BaseMdmProvider#getMdmDeviceId()
	 */
	public String getMdmDeviceId() {
		return deviceId;
	}

	/**
	 * @see app.mdm2.BaseMdmProvider#shouldPromptUser(Context, boolean)
	 */
	public boolean shouldPromptUser(Context context, boolean bPromptIfUnknown) {
		return true;
	}

	/**
	 * @see app.mdm2.BaseMdmProvider#isMdmControllingAccess()
	 */
	public boolean isMdmControllingAccess() {
		return false;
	}
	
	/**
	 * @see app.mdm2.BaseMdmProvider#getMdmHttpHeaderPackageId()
	 */
	public String getMdmHttpHeaderPackageId() {
		// Returns a fixed id rather than getPackage(), so it does not follow the stored launch
		// target.
		return "com.zalrenex.maas360";
	}

}
