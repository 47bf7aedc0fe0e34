/*
 * Tablet-layout integration screen. It finishes instead of going to the home screen, and also
 * finishes after returning to login. It always reports push as enabled. On start, it sends the
 * launch intent's TARGET and all of its extras to the event handler, and uses the normal default
 * pane when TARGET is absent.
 */
package com.ibm.android.sametime.integration.cp;

import android.content.Intent;
import android.os.Bundle;

import com.ibm.android.sametime.ui.PanedSametimeMain;

import app.audiochat.ui.ChatViewFragment;
import app.log.AppLogger;

public class IntegrationPanedSametimeMain extends PanedSametimeMain
{
	@Override
	public void goToHomeScreen()
	{
		AppLogger.fine("calling finish", new Object[0]);
		finish();
	}

	// finish when the detail pane shows the person this activity was launched for
	public void finishForPerson()
	{
		String personID = getIntent().getStringExtra("com.ibm.android.sametime.PERSON_ID");
		ChatViewFragment fc = getCurrentDetailFragment();
		// Finishes only when PERSON_ID is present and equals the conference id of the current
		// detail fragment. Otherwise it only steps back one pane.
		if ((null != personID) && (null != fc) && (personID.equals(fc.getConferenceId())))
		{
			AppLogger.fine("calling finish", new Object[0]);
			finish();
		}
		else
			goBackPane();
	}

	@Override
	public void setupDefaultPane()
	{
		Intent intent = getIntent();

		int target = intent.getIntExtra("com.ibm.android.sametime.TARGET", -1);
		Bundle data = intent.getExtras();
		if (target == -1 || data == null)
		{
			AppLogger.fine("Invalid target = %d or args = %s", target, data);
			super.setupDefaultPane();
		}
		else
		{
			eventHandler.sendWithArgs(target, 0, 0, data);
		}
	}

	@Override
	public void returnToLogin()
	{
		super.returnToLogin();
		finish();
	}

	@Override
	public boolean isPushEnabled()
	{
		return true;
	}

}
