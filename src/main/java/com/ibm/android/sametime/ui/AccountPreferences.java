/*
 * Abstract preference screen for editing one community account, where the subclass supplies the
 * preference XML through getPreferencesResource. onCreate loads that XML, and initScreen then
 * binds the community name, user name and save-password preferences, locking some of them for
 * MDM-created accounts. While the screen is resumed, changes to tracked keys update the summaries
 * and set hasPendingChanges. On back press, pending changes lead to a duplicate-name warning or a
 * save prompt, and the answer finishes the activity with RESULT_OK or RESULT_CANCELED. Dialogs are
 * created through the legacy showDialog and onCreateDialog calls, keyed by the ids below.
 */
package com.ibm.android.sametime.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.session.CommunityConstants;
import app.session.CommunityPreference;
import app.session.SametimePreferences;
import app.log.AppLogger;

import java.util.List;

/**
 * Preferences screen derivation for account prefs.
 */
public abstract class AccountPreferences extends AbstractPreferenceActivity
		implements
                   SharedPreferences.OnSharedPreferenceChangeListener,
                   CommunityConstants {

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int DIALOG_UNIQUE_COMMUNITY = 17;

	static final int DIALOG_ERROR_USERNAME = 18;

	static final int DIALOG_SAVE = 21;

	static final int DIALOG_SECURE_CONNECTION_CONFIRMATION = 25;

	public CheckBoxPreference savePasswordPreference;

	public EditTextPreference communityNamePreference;

	public EditTextPreference userNamePreference;

	public SametimePreferences accountSettings;

	/**
	 * Starts false and becomes true on the first change to a tracked key. Nothing in this class
	 * sets it back to false.
	 */
	public boolean hasPendingChanges;

	/** True for a community that was created by MDM machinery */
	public boolean createdByMDM;

	/**
	 * Static accessor used by the anonymous Runnable in onSharedPreferenceChanged.
	 */
	public static EditTextPreference getCommunityNamePreference(
			final AccountPreferences o) {
		return o.communityNamePreference;
	}

	/** Invokes showDialog on behalf of subclasses */
	public void showDialogById(final int id) {
		showDialog(id);
	}

	/** Finishes this preference dialog with the supplied result code */
	public void finishWithResult(final int result) {
		// Returns the launching intent as the result data, so the caller gets its own extras, such
		// as any community_index, back.
		setResult(result, getIntent());
		finish();
	}

	public abstract int getPreferencesResource();

	/**
	 * Asks whether to save pending changes, after checking the community name
	 * for uniqueness.
	 */
	@Override
	public void onBackPressed() {
		AppLogger.fine("onBackPressed()", new Object[] {});
		// With no pending changes, or with an empty community name, the activity cancels without
		// prompting.
		if (hasPendingChanges && hasText(communityNamePreference)) {
			// check for duplicate if we're editing an existing server
			final int i = getIntent().getIntExtra("community_index", -1);
			if (!isCommunityNameUnique(i)) {
				showDialogById(DIALOG_UNIQUE_COMMUNITY);
			} else {
				showDialogById(DIALOG_SAVE);
			}
		} else {
			finishWithResult(RESULT_CANCELED);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountSettings = SametimePreferences.getInstance();

		if (savedInstanceState == null) {
			hasPendingChanges = false;
		}

		// The XML must be loaded before initScreen, because initScreen looks preferences up by
		// key.
		addPreferencesFromResource(getPreferencesResource());
		initScreen();
	}

	@Override
	public Dialog onCreateDialog(final int dialogId) {
		switch (dialogId) {
		case DIALOG_UNIQUE_COMMUNITY:
			return new AlertDialog.Builder(this)
					.setMessage(R.string.MSG_NEED_UNIQUE_NAME)
					.setPositiveButton(R.string.ok_button, null).create();
		case DIALOG_SAVE:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.CONTACT_OPTIONS_SAVE)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									finishWithResult(RESULT_OK);
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									finishWithResult(RESULT_CANCELED);
								}
							})
					.create();
		// Yes turns the secure connection off and unchecks and disables the untrusted-certificate
		// option. No keeps the secure connection on and re-enables that option. Both keys must
		// exist in the subclass's XML.
		case DIALOG_SECURE_CONNECTION_CONFIRMATION: {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.PREF_SETTING_SECURE_CONNECTION_SUMMARY_ALERT_TITLE)
					.setMessage(R.string.PREF_SETTING_SECURE_CONNECTION_SUMMARY_ALERT_CONTENT)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									final CheckBoxPreference secureConnectionPref = ((CheckBoxPreference) findPreferenceByKey("tmp.login.secureConnectionEnabled"));
									final CheckBoxPreference allowUntrustedCertPref = ((CheckBoxPreference) findPreferenceByKey("tmp.login.allowUntrustedCert"));

									secureConnectionPref.setChecked(false);
									allowUntrustedCertPref.setEnabled(false);
									allowUntrustedCertPref.setChecked(false);
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									final CheckBoxPreference secureConnectionPref = ((CheckBoxPreference) findPreferenceByKey("tmp.login.secureConnectionEnabled"));
									final CheckBoxPreference allowUntrustedCertPref = ((CheckBoxPreference) findPreferenceByKey("tmp.login.allowUntrustedCert"));

									secureConnectionPref.setChecked(true);
									allowUntrustedCertPref.setEnabled(true);
									dialog.dismiss();
								}
							})
					.create();
		}
		case DIALOG_ERROR_USERNAME: {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.LOGIN_ERROR_FILL_USERID)
					.setPositiveButton(R.string.ok_button, null).create();
		}
		}

		// Ids not handled here produce no dialog.
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with registration in onResume, so preference changes are observed only while the
		// screen is in the foreground.
		accountSettings.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		accountSettings.registerListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences preferences,
			final String key) {
		AppLogger.fine("key = %s", key);

		// The work is posted to the UI thread because it updates preference summaries and the
		// pending-changes flag.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The community name and user name refresh their summaries and set the flag. The
				// save-password and untrusted-certificate keys set only the flag. Any other key
				// returns without marking changes.
				if (key.equals("tmp.login.communityName")) {
					updateSummary(getCommunityNamePreference(AccountPreferences.this));
				} else if (key.equals("tmp.login.userName")) {
					updateSummary(userNamePreference);
				} else if (!(key.equals(
						"tmp.login.savepassword")
						|| key.equals(
								"tmp.login.allowUntrustedCert"))) {

					return;
				}
				hasPendingChanges = true;
			}
		});

	}

	/** Exposes findPreference to subclasses and inner classes */
	@SuppressWarnings("deprecation")
	public Preference findPreferenceByKey(final String key) {
		return findPreference(key);
	}

	public void initScreen() {
		AppLogger.fine("initScreen", new Object[] {});

		// Defaults to false when the flag is absent.
		createdByMDM = accountSettings.getBooleanPreference(
				"tmp.login.createdByMDM", false);
		if (createdByMDM) {
			AppLogger.fine("This community was created by MDM.  Blocking edits.",
					new Object[] {});
		}

		communityNamePreference = (EditTextPreference) findPreferenceByKey("tmp.login.communityName");
		userNamePreference = (EditTextPreference) findPreferenceByKey("tmp.login.userName");
		savePasswordPreference = (CheckBoxPreference) findPreferenceByKey("tmp.login.savepassword");

		// Each lookup is null-checked because a subclass's XML may not contain the key.
		if (null != communityNamePreference) {
			// The first summary is the raw text. Only later changes go through
			// formatCurrent (see updateSummary).
			communityNamePreference.setSummary(communityNamePreference
					.getText());
			if (createdByMDM) {
				// For MDM-created accounts, the community name and the save-password option cannot
				// be edited.
				communityNamePreference.setEnabled(false);
			}

			SametimeApplication.getBidiTextHelper().applyCurrentDirection(
					communityNamePreference.getEditText(), true);
		}
		if (null != userNamePreference) {
			userNamePreference.setSummary(userNamePreference.getText());
		}

		if (null != savePasswordPreference) {
			if (createdByMDM) {
				savePasswordPreference.setEnabled(false);
			}
		}
	}

	public boolean hasText(final EditTextPreference pref) {
		final String s = pref.getText();
		return s != null && s.length() > 0;
	}

	/**
	 * Uses the stored preference value rather than the edit field. With communities A and B,
	 * editing index 1 with the name B gives true because index 1 is skipped. The name A gives
	 * false at index 0, and index -1 with the name B gives false.
	 */
	public final boolean isCommunityNameUnique(final int currentServerIndex) {
		final String communityName = accountSettings
				.getPreferenceValue("tmp.login.communityName");
		// An empty name counts as not unique. The stored value must not be null.
		if (communityName.length() == 0) {
			return false;
		}

		final List<CommunityPreference> serverList = accountSettings
				.getCommunities();

		for (int i = 0; i < serverList.size(); i++) {
			if (i != currentServerIndex) {
				if (communityName.equals(serverList.get(i).getCommunityName())) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The community name is formatted through the bidi helper. Other preferences show their raw
	 * text, and a null preference is ignored.
	 */
	public void updateSummary(final EditTextPreference pref) {
		if (null != pref) {
			String summ = null;

			// Base the summary on whether it is the community name preference
			// or another one.
			if (pref == communityNamePreference) {
				summ = SametimeApplication.getBidiTextHelper().formatCurrent(
						pref.getText());
			} else {
				summ = pref.getText();
			}
			pref.setSummary(summ);
		}
	}
}
