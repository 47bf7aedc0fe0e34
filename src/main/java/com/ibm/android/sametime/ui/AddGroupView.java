/*
 * Activity that hosts ContactOptionsGroupAddViewFragment for adding a contact group. Tablets use
 * the plain container layout. Other devices get a custom light title bar with the add-group
 * caption and a window width set by configureDialogWidth. The fragment is added only on first
 * creation, so after recreation the restored instance is reused. onCreateDialog supplies the error
 * popup shown when a group search finds nothing, under the id below.
 */
package com.ibm.android.sametime.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;

import app.audiochat.ui.ContactOptionsGroupAddViewFragment;
import app.device.AppUtils;
import com.ibm.android.sametime.SametimeApplication;
import app.log.AppLogger;

/**
 * Activity hosting the fragment for adding a contact group.
 */
public class AddGroupView extends AbstractActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SametimeApplication.isTablet()) {
			setContentView(R.layout.fragment_container);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.fragment_container);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_title_light);
			// Runs after setContentView and the custom-title setup, so the window layout is
			// already in place.
			configureDialogWidth();
			TextView mainTitle = (TextView) findViewById(R.id.custom_title_main_title);
			mainTitle.setText(getString(R.string.MENU_GROUP_ADD));
		}

		// A saved state means the fragment manager restores the fragment, so a new one is added
		// only on first creation.
		if (savedInstanceState == null) {
			final ContactOptionsGroupAddViewFragment fragment = new ContactOptionsGroupAddViewFragment();

			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_container, fragment);
			ft.commit();
		}
	}

	/**
	 * Id of the group-not-found error dialog, matched in onCreateDialog.
	 */
	static int DIALOG_ID_NOT_FOUND_ERROR = 1;

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public Dialog onCreateDialog(final int id) {
		if (id == DIALOG_ID_NOT_FOUND_ERROR) {
			AppLogger.fine("Showing search not found error popup",
					new Object[] {});
			return new AlertDialog.Builder(this)
					.setTitle(R.string.LABEL_CONTACT_OPTIONS_ERROR)
					.setMessage(
							R.string.MSG_CONTACT_OPTIONS_QUICKFIND_NOT_FOUND_GROUP)
					.setNeutralButton(R.string.ok_button, null).create();
		}

		// Every other id yields no dialog.
		return null;
	}

	/**
	 * Sets the window width while its height wraps the content. When the target orientation is
	 * neither portrait nor reverse portrait, the width is the screen width. Otherwise it is the
	 * screen height as reported by AppUtils.
	 */
	public final void configureDialogWidth() {
		if ((AppUtils.getTargetOrientation(AddGroupView.this) != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
				&& (AppUtils.getTargetOrientation(AddGroupView.this) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
			this.getWindow().setLayout(AppUtils.getScreenWidth(this),
					LayoutParams.WRAP_CONTENT);
		} else {
			this.getWindow().setLayout(AppUtils.getScreenHeight(this),
					LayoutParams.WRAP_CONTENT);
		}
	}
}
