/*
 * Phone-layout counterpart of the paned integration screen. It finishes instead of going home and
 * after returning to login, and reports push as enabled. It picks its first view by sending the
 * launch TARGET and extras to the event handler, or the default tab when TARGET is missing.
 */
package com.ibm.android.sametime.integration.cp;

import android.content.Intent;
import android.os.Bundle;

import com.ibm.android.sametime.ui.ChatDrawerMain;

import app.log.AppLogger;

public class IntegrationSametimeMain extends ChatDrawerMain
{

	@Override
	public void goToHomeScreen()
	{
		AppLogger.fine("calling finish", new Object[0]);
		finish();
	}

	@Override
	public void selectDefaultTab()
	{

		Intent intent = getIntent();

		int target = intent.getIntExtra("com.ibm.android.sametime.TARGET", -1);
		Bundle data = intent.getExtras();
		if (target == -1 || data == null)
		{
			AppLogger.fine("Invalid target = %d or args = %s", target, data);
			super.selectDefaultTab();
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
