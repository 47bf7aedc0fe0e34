package com.ibm.android.sametime.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.device.AppUtils;
import com.ibm.android.sametime.SametimeApplication;
import app.audiochat.ui.ContactOptionsSearchFragment;
import app.log.AppLogger;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;

/**
 * An activity that provides encompassing views to the search
 * contacts fragment
 * 
 */
public class ContactsSearchView extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		// Tablets use the plain container. Phones also get a custom light title bar.
		if (SametimeApplication.isTablet()) {
			setContentView(R.layout.fragment_container);
		} else {
			// Use a custom title bar with the light layout
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
			setContentView(R.layout.fragment_container);
			// requestWindowFeature must run before setContentView, and setFeatureInt after it.
			// Requesting the feature once content is set throws.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_light);
			applyWindowLayout();
			TextView title = (TextView) findViewById(R.id.custom_title_main_title);
			title.setText(getString(R.string.MENU_CONTACT_ADD));
		}

		if (savedInstanceState == null) {
			// Add the fragment Search Contacts
			ContactOptionsSearchFragment searchContactsFragment = new ContactOptionsSearchFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.fragment_container, searchContactsFragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	@Deprecated
	public Dialog onCreateDialog(int id) {
		// Only dialog id 42 is built here. Any other id returns null.
		if (id == 42) {
			// Contact not found dialog
			AppLogger.fine("Showing search not found error popup"); 
			
			return new AlertDialog.Builder(this)
				.setTitle(R.string.LABEL_CONTACT_OPTIONS_ERROR)
				.setMessage(R.string.MSG_CONTACT_OPTIONS_QUICKFIND_NOT_FOUND_CONTACT)
				.setNeutralButton(R.string.ok_button, null) // No action on OK
				.create();
		}
		return null;
	}
	
	/**
	 * Sets the window width to the screen width, or to the screen height when getTargetOrientation
	 * returns reverse portrait or portrait. The height always wraps its content.
	 */
	public final void applyWindowLayout() {
		if (AppUtils.getTargetOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT && AppUtils.getTargetOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			getWindow().setLayout(AppUtils.getScreenWidth(this), WindowManager.LayoutParams.WRAP_CONTENT);
		else
			getWindow().setLayout(AppUtils.getScreenHeight(this), WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
