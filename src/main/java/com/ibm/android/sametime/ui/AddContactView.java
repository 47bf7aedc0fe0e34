/*
 * Activity that hosts ContactEditFragment for adding a contact. It is launched through start,
 * which packs the contact id, contact name and group id into intent extras. Tablets get the plain
 * container layout. Other devices get a custom light title bar that shows the add-contact caption.
 * The fragment is added only on first creation, because after recreation the fragment manager
 * restores the existing one.
 */
package com.ibm.android.sametime.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;

import app.audiochat.ui.ContactEditFragment;
import com.ibm.android.sametime.SametimeApplication;
import app.log.AppLogger;

/**
 * Activity hosting the ContactEditFragment for adding a contact.
 */
public class AddContactView extends AbstractActivity {

	/**
	 * Starts the AddContactView for the specified contact and group.
	 */
	public static void start(final Activity caller, String contactId,
			final String contactName, final String groupId) {

		AppLogger.fine("switch %s to AddContactView for %s", caller, contactId);
		// A null caller makes this a no-op apart from the log line.
		if (caller != null) {
			final Intent intent = new Intent(caller, AddContactView.class)
					.putExtra("com.ibm.android.sametime.CONTACT_ID", contactId)
					.putExtra("com.ibm.android.sametime.CONTACT_NAME",
							contactName)
					.putExtra("com.ibm.android.sametime.GROUP_ID", groupId);

			caller.startActivity(intent);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SametimeApplication.isTablet()) {
			setContentView(R.layout.fragment_container);
		} else {
			// The custom title must be requested before setContentView, and its layout can be set
			// only after it.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.fragment_container);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_title_light);
			TextView mainTitle = (TextView) findViewById(R.id.custom_title_main_title);
			mainTitle.setText(getString(R.string.CONTACTS_ADD_CONTACT));
		}

		// Adding the fragment only when there is no saved state avoids a duplicate on top of the
		// one the fragment manager restores.
		if (savedInstanceState == null) {
			final ContactEditFragment fragment = new ContactEditFragment();

			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_container, fragment);
			ft.commit();
		}
	}
}
