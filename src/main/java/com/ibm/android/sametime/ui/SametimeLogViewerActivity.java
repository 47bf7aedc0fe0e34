/*
 * Adapts the library log viewer to this app: it styles the action bar, replaces the inherited
 * send-logs menu item with one that sends logs through LogSender, and keeps the app marked as in
 * the foreground. The new item is refused while an export or clear task from the base viewer is
 * still running.
 */
package com.ibm.android.sametime.ui;

import androidx.appcompat.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.pelrara.android.common.logging.LogViewerActivity;

import app.device.LogSender;

public class SametimeLogViewerActivity extends LogViewerActivity
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {	
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.cordoroy_tiled));
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setHomeButtonEnabled(false);
			bar.setTitle(getResources().getString(R.string.about_action_viewLog));
			bar.setIcon(R.drawable.launch_icon);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The item id is Menu.FIRST + 12, and onOptionsItemSelected checks for exactly this value.
		menu.add(Menu.NONE, Menu.FIRST + 12, Menu.NONE, R.string.MENU_OPTIONS_SEND_LOGS)
			.setIcon(android.R.drawable.ic_menu_send);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == Menu.FIRST + 12) {
			// While an export or clear task is alive, sending is refused with a toast, so the
			// operations do not overlap.
			if ((exportTask != null && exportTask.isAlive())
					|| (clearTask != null && clearTask.isAlive())) {
				Toast.makeText(SametimeLogViewerActivity.this, R.string.logViewer_previousOperationIncomplete, Toast.LENGTH_LONG).show();
			}
			else {
				new LogSender().sendLogsInBackground(this, false);
			}
			// The click is consumed here, so super never sees this item.
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		/* Hide the inherited menu item with id 3. */
		final MenuItem menuItemSendLogs = menu.findItem(3);
		if (menuItemSendLogs != null) {
			menuItemSendLogs.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SametimeApplication.getBackgroundManager().applyScreenshotPolicy(getWindow());
		// Resuming counts as user interaction, so the app is marked as not in the background as
		// soon as the screen shows.
		onUserInteraction();
	}
	
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		SametimeApplication.getBackgroundManager().setInBackground(false);
	}
}
