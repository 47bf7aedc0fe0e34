package com.ibm.android.sametime.av;

import app.log.AppLogger;

/**
 * Initializes the AppLogger for Robolectric test runs, as the application does.
 */
public class TestApplication extends android.app.Application
{

	@Override
	public void onCreate()
	{
		// Must run before any code under test logs through AppLogger.
		AppLogger.initialize(getApplicationContext(), "ROBOLECTRIC");
	}

}
