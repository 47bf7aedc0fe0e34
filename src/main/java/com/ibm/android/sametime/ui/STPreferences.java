/*
 * Shows the preference headers and the settings pages for the Sametime client. onBuildHeaders
 * picks one of four header sets from the selected community, the connection state and the
 * audio/video capabilities. Each header opens SettingsFragment with a "settings" argument that
 * selects the preference XML and creates its PreferenceController. The fragment registers the
 * controller's listener in onResume and removes it in onPause. A refresh task left in
 * pendingRefresh runs on a background thread once the user backs out.
 */
package com.ibm.android.sametime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;

import com.ibm.android.sametime.R;

import app.device.AppUtils;
import com.ibm.android.sametime.SametimeApplication;
import app.device.AvCallUtils;
import app.log.AppLogger;
import app.prefs.PreferenceController;
import app.session.CommunityConstants;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.util.List;

public class STPreferences extends AbstractPreferenceActivity implements CommunityConstants
{
	/** Runnable started on a background thread when the user backs out of the preferences. */
	public static volatile Runnable pendingRefresh;
	
	@Override
	public boolean isValidFragment(String s)
	{
		// Only SettingsFragment may be loaded from a header; any other fragment name is rejected.
		return SettingsFragment.class.getName().equals(s);
	}
	
	@Override
	public void onBackPressed()
	{
		// The task is cleared right after its thread starts, so each stored refresh runs once.
		super.onBackPressed();
		if (pendingRefresh != null) {
			Thread thread = new Thread(pendingRefresh, "RefreshPreferences");
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
			pendingRefresh = null;
			AppLogger.fine("started thread RefreshPreferences");
		}
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) 
	{
		Intent intent = getIntent();
		String communityName = intent.getStringExtra("com.ibm.android.sametime.SELECTED_COMMUNITY");
		SametimeSession session = SametimeSession.getCurrent();
		
		
		// without a selected community and without a suitable session, show the disconnected sections only
		if (communityName == null && (session == null || !session.isConnected())) {
			loadHeadersFromResource(R.xml.preference_headers_disconnected, target);
		}
		else {
			// With audio/video enabled, a tablet without SIP calling gets the audio-only headers
			// and every other device gets the full set. Without audio/video, the no-AV headers are
			// used.
			if (AvCallUtils.canUseAvFeatures()) {
				if (SametimeApplication.isTablet() && !AvCallUtils.isSipCallAvailable()) {
					loadHeadersFromResource(R.xml.preference_headers_audioonly, target);
				}
				else {
					loadHeadersFromResource(R.xml.preference_headers, target);
				}
			}
			else
				loadHeadersFromResource(R.xml.preference_headers_noav, target);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The result is set to OK up front, so the caller receives OK with its own intent however
		// the screen is left.
		setResult(Activity.RESULT_OK, getIntent());
	}
	
	@Override
	@Deprecated
	public Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		AppLogger.fine("create dialog id = %d", id);
		switch (id) {
		// This is the only dialog id handled; every other id returns null. Its "yes" button opens
		// the system screen for installing text-to-speech data.
		case SettingsFragment.DIALOG_INVALID_TTS:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.MSG_INSTALL_SPEECH_ENGINE)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
						}
			})
			.setNegativeButton(R.string.no, null)
			.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		AppUtils.onBecameActive();
		
		Intent intent = getIntent();
		String communityName = intent.getStringExtra("com.ibm.android.sametime.SELECTED_COMMUNITY");
		if (communityName != null) {
			// When the screen was opened for a community, its name becomes the title.
			setTitle(communityName);
		}
	}
	
	public static class SettingsFragment extends PreferenceFragment
	{
		public static final int DIALOG_INVALID_TTS = 4097;
		
		/**
		 * -1 means no preference page was chosen. In that case no presenter is created.
		 */
		public int prefXmlRes = -1;
		public PreferenceController presenter;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			AppLogger.fine("activity requestCode %d, resultCode = %d", requestCode, resultCode);
			switch(requestCode) {
			// Request code 1 carries the text-to-speech check result. When the presenter rejects
			// it, the hosting activity shows the install dialog.
			case 1:
				if (!presenter.onTtsCheckResult(resultCode)) {
					getActivity().showDialog(DIALOG_INVALID_TTS);
				}
				break;
			}
		}		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
				
			Bundle arguments = getArguments();
			String prefType = arguments.getString("settings");

			// An unknown or missing "settings" value leaves prefXmlRes at -1.
			if( "general".equals(prefType) ) {
				prefXmlRes = R.xml.pref_general;
			}
			else if ("contact".equals(prefType) ) {
				prefXmlRes = R.xml.pref_contact;
			}
			else if( "chat".equals(prefType) ) {
				prefXmlRes = R.xml.pref_chat;
			}
			else if( "audiovisual".equals(prefType) ) {
				// If audio/video features are unavailable, the audiovisual page stays unset.
				if (AvCallUtils.canUseAvFeatures()) {
					Activity activity = getActivity();
					// Do not allow audiovisual options to be changed while in a call:
					if (activity != null && AvCallUtils.isInCall()) {
						new AlertDialog.Builder(activity)
							.setMessage(R.string.CANNOT_CHANGE_AV_SETTINGS)
							.setPositiveButton(R.string.ok_button, null)
							.show();
						android.app.FragmentManager manager = activity.getFragmentManager();
						// During a call the fragment shows the alert and removes itself, leaving
						// prefXmlRes at -1 so no presenter is built.
						manager.beginTransaction().remove(this).commit();
					}
					else {
						prefXmlRes = R.xml.pref_av;
					}
				}
			}
			else if( "voiceoptions".equals(prefType) ) {
				prefXmlRes = R.xml.telephony;
			}
			else if( "notifications".equals(prefType) ) {
				prefXmlRes = R.xml.pref_notifications;
			}
			else if ("troubleshooting".equals(prefType) ) {
				prefXmlRes = R.xml.pref_troubleshooting;
			}
			
			if (prefXmlRes != -1) {
				presenter = new PreferenceController(this, prefXmlRes);
			}
		}
		
		@Override
		public void onPause() 
		{
			super.onPause();
			SametimePreferences prefs = SametimePreferences.getInstance();
			// Community settings are saved whenever the page is paused.
			if (prefs != null) 
				prefs.saveCommunities();
			
			// This unregistration pairs with the registration in onResume, so the presenter only
			// listens while the page is visible.
			if (presenter != null)
				presenter.settings.unregisterListener(presenter);
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			
			if (presenter != null)
				presenter.settings.registerListener(presenter);
			
			final CheckBoxPreference sharePreference = (CheckBoxPreference) findPreference("shareLocation");
			// The share location checkbox is refreshed from the stored preference each time the
			// page resumes.
			if( sharePreference != null )
				sharePreference.setChecked(SametimePreferences.getInstance().isShareLocation());
					
			if( prefXmlRes == R.xml.pref_notifications )
				presenter.updateNotificationSettings();			
		}
	}	
}
