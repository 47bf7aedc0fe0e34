/*
 * Entry activity for integration requests. onCreate accepts only the INTEGRATION_API action with
 * the DEFAULT category, sends history relaunches to the launcher, and otherwise calls
 * prepareRequestedScreen. That method maps the command code to an id extra and a target, and
 * resolves an existing contact from the current session. It then starts the tablet or phone
 * integration activity with the target, person id and optional initial message. Every failure path
 * finishes the agent.
 */
package com.ibm.android.sametime.integration.cp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.android.sametime.SametimeLauncherActivity;
import com.ibm.android.sametime.ui.AbstractActivity;

import app.listeners.Person;
import app.session.SametimeSession;
import app.common.AppUtils;
import app.log.AppLogger;

/**
 * <B>SametimeIntegrationAgent</B> is an activity which purpose is to parse input parameters and, depending on the calling command code, launch the matching chat or call screen.
 */
public class SametimeIntegrationAgent extends AbstractActivity {
	
  /**
   * Command 4098 reads PersonID with target 55, and 4097 reads ParticipantID with target 54. A
   * missing command defaults to 4096, which returns false like any other code. Returns true only
   * after starting an activity for a known contact.
   */
  public final boolean prepareRequestedScreen(Intent intent)  {
	int command = intent.getIntExtra("IntegrationCommand", 4096);

	AppLogger.fine("action command: %s" , command);

	String id = null;
	int target = 0;

	switch (command) {
		case 4098:
			id = intent.getStringExtra("PersonID");
			target = 55;
			break;
		case 4097:
			id = intent.getStringExtra("ParticipantID");
			target = 54;
			break;
		default:
			AppLogger.fine("unhandled command: %s" , command);
			return false;
	}
	AppLogger.fine("start chat with: %s" , id);

	if (null == id) {
		AppLogger.fine("Null input for COMMAND_START_CHAT" , new Object[0]);
		return false;
	}

	// The id must already be a contact in the current session. Unlike the push path, no contact is
	// created here.
	Person participant = findParticipant(id);
	if (participant != null) {
		String initialMessage = intent.getStringExtra("InitialMessage");
		boolean isAutoSend = intent.getBooleanExtra("AutoSend", false);
		Intent chatIntent = createChatIntent(this, target, participant.getId(), initialMessage, isAutoSend);

		startActivity(chatIntent);

	} else {
		AppLogger.fine("Participant for COMMAND_START_CHAT not found: %s" , id);
		return false;
	}
	return true;
}

/**
 * Returns null when there is no session or the contact is unknown.
 */
public final Person findParticipant(String participantId) {
	Person participant = null;
	SametimeSession current = SametimeSession.getCurrent();
	if (current != null) {
		participant = current.getConversations().getContact(participantId);
	}
	return participant;
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Intent intent = getIntent();
	
	if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals("com.ibm.android.sametime.INTEGRATION_API"))
			&& (intent.getCategories() != null) && (intent.getCategories().contains("android.intent.category.DEFAULT")))
	{
		// Check FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY to skip stale intents
		AppLogger.fine("Got a request for integration Lib", new Object[0]);
		// A relaunch from recent tasks would replay the old command, so the launcher is started
		// instead with the original flags, and the agent ends.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0)
		{
			AppLogger.fine("Was launched from history. Will skip it.", new Object[0]);
			Intent intentLauncher = new Intent(this.getApplicationContext(), SametimeLauncherActivity.class);
			intentLauncher.setAction(Intent.ACTION_MAIN).addCategory("android.intent.category.DEFAULT").setFlags(intent.getFlags());
			startActivity(intentLauncher);
			finish();
			return;
		}
		if (!prepareRequestedScreen(intent))
		{
			AppLogger.warning("Got error in SametimeIntegrationAgent.prepareRequestedScreen()");
			finish();
		}
	}
	else
	{
		AppLogger.fine("Not a valid request for ST Integration API, ignore and exit", new Object[0]);
		finish();
	}
}

@Override
public void onStop()
{
	super.onStop();
	// Finishing on stop keeps the agent from staying in the back stack once the started screen
	// covers it.
	finish();
}

public Intent createChatIntent(Context context, int target, String personId, String initialMessage, boolean isAutoSend) {
	Class chatActivityClass = getChatActivityClass(context);
	// INITIALMESSAGE may be null when the caller gave none. AUTOSENDINITIALMESSAGE is false unless
	// the caller set AutoSend.
	return new Intent(context, chatActivityClass)
			.setAction("com.ibm.android.sametime.ACTION")
			.putExtra("com.ibm.android.sametime.TARGET", target)
			.putExtra("com.ibm.android.sametime.PERSON_ID", personId)
			.putExtra("INITIALMESSAGE", initialMessage)
			.putExtra("AUTOSENDINITIALMESSAGE", isAutoSend);
}

public final Class getChatActivityClass(Context context) {
	// Tablet layouts get the paned integration activity, and all other layouts get the
	// drawer-based one.
	return AppUtils.isTabletLayout(context) ? IntegrationPanedSametimeMain.class : IntegrationSametimeMain.class;
}

}
