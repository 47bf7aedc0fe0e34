package com.ibm.android.sametime.ui;

import android.Manifest;
import android.content.Context;
import android.util.AttributeSet;

import app.common.PermissionPrompts;

import com.pelrara.android.common.ui.preferences.EncryptedCheckBoxPreference;

/**
 * Checkbox preference that requests a dangerous permission before it can be checked.
 */
public class DangerousPermissionCheckBoxTextPreference extends EncryptedCheckBoxPreference {

	public Context context;
	public String key;
	
	public DangerousPermissionCheckBoxTextPreference(Context context) {
		super(context);
		this.context = context;
	}

	public DangerousPermissionCheckBoxTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readKeyAttribute(attrs);
	}

	public DangerousPermissionCheckBoxTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		readKeyAttribute(attrs);
	}

	public final void requestPermission(String permission,String checkBoxKey) {
		PermissionPrompts.launchRequestWithExtra(context, permission, checkBoxKey);
	}

	/**
	 * For the shareLocation preference, checking it while the location permission still needs a
	 * prompt starts the permission request instead, passing the key along. Unchecking always goes
	 * through.
	 */
	@Override
	public void onClick() {
		if ("shareLocation".equalsIgnoreCase(key)) {
			if (!isChecked() && PermissionPrompts.shouldPrompt(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
				requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, key);
			} else {
				super.onClick();
			}
		} else {
			super.onClick();
		}
	}

	/**
	 * Takes the key from the android:key XML attribute. The one-argument constructor never sets
	 * key.
	 */
	public final void readKeyAttribute(AttributeSet attrs) {
		key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
	}

}
