/*
 * PreferenceActivity counterpart of the lifecycle handling in AbstractActivity, without the
 * ChatListenerBase interface. It logs each lifecycle step, registers itself as the current
 * activity on resume, and clears that registration on pause and destroy. Resuming and each user
 * interaction mark the application as not in the background. The application field is set in
 * onCreate and is used by the later lifecycle methods.
 */
package com.ibm.android.sametime.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ibm.android.sametime.SametimeApplication;

import app.log.AppLogger;

/** Base class for the preference subactivities */
public abstract class AbstractPreferenceActivity extends PreferenceActivity {
	public SametimeApplication application;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.fine("[%s] onCreate(%s)", this, savedInstanceState);
		application = (SametimeApplication) getApplicationContext();
	}

	@Override
	public void onDestroy() {
		AppLogger.fine("[%s] onDestroy", this);
		application.clearCurrentActivity(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		AppLogger.fine("[%s] onPause", this);
		application.clearCurrentActivity(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.fine("[%s] onResume", this);

		// tell application activity has resumed
		application.setCurrentActivity(this);
		// Resuming counts as interaction and resets the background flag.
		onUserInteraction();
	}

	@Override
	public void onStart() {
		super.onStart();
		AppLogger.fine("[%s] onStart", this);
	}

	@Override
	public void onStop() {
		AppLogger.fine("[%s] onStop", this);
		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		SametimeApplication.getBackgroundManager().setInBackground(false);
	}
}
