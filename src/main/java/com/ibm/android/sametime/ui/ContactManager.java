/*
 * Opens a contact export screen. exportContact puts a person's id, name, title, telephone, mail
 * address, location and photo link into intent extras and starts this activity. onCreate then
 * attaches a contact export fragment to the contactexportview container.
 */
package com.ibm.android.sametime.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.audiochat.ui.ContactExportFragment;
import app.listeners.Person;
import app.log.AppLogger;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;

/**
 * Activity that hosts the contact export fragment.
 */
public class ContactManager extends AbstractActivity {

	/**
	 * Starts the contact export screen for the given person
	 * 
	 * @param activity
	 * @param person
	 */
	public static void exportContact(Activity activity, Person person) {
		// When the activity or person is null, nothing starts. Only a log line is written naming
		// the missing argument, with activity checked first.
		if (activity != null && person != null) {
			AppLogger.fine("export contact %s", person.getId());
			
			Intent intent = new Intent(activity, ContactManager.class)
													.putExtra("EXPORT_CONTACT_ID", person.getId())
													.putExtra("EXPORT_CONTACT_NAME", person.getName())
													.putExtra("EXPORT_CONTACT_TITLE", person.getTitle())
													.putExtra("EXPORT_CONTACT_PHONE", person.getTelephone())
													.putExtra("EXPORT_CONTACT_EMAIL", person.getMailAddress())
													.putExtra("EXPORT_CONTACT_ADDRESS", person.getLocation())
													.putExtra("EXPORT_CONTACT_PHOTO", person.getPhotoLink());

			activity.startActivity(intent);
			
		} else {
			AppLogger.fine("Invalid input for export contact: " + (activity == null ? "activity" : "person"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.contact_export_view);
		
		// On recreation, for example after rotation, the fragment manager restores the existing
		// fragment, so adding it again would stack a second copy.
		if (savedInstanceState == null) // This is the first creation. No screen rotation or activity updates
		{
			// Add the contact export fragment
			ContactExportFragment contactExportFragment = ContactExportFragment.newInstance(R.id.contactexportview);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.contactexportview, contactExportFragment);
			fragmentTransaction.commit();
		}
	}

}
