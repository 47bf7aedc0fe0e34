/*
 * Shows the fragment as a dialog rather than in the container, and closes the activity when that
 * dialog is dismissed.
 */
package com.pelrara.android.common.ui.app;

import android.content.DialogInterface;

import about.ui.AboutFragment;

/**
 * <p>{@link AboutAppActivity} that displays an {@link AboutFragment}
 * as a Dialog.</p>
 *
 */

public class AboutAppDialogActivity extends AboutAppActivity implements DialogInterface.OnDismissListener {

	@Override
	public void showFragment( AboutFragment fragment ) {
		// The listener is registered before show, so any dismissal finishes the activity.
		fragment.setOnDismissListener( this );
		fragment.show( getSupportFragmentManager(), "dialog" );
	}

	@Override
	public void onDismiss( DialogInterface dialog ) {
		finish();
	}

}
