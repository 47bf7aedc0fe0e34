/*
 * Shows an announcement as a dialog-styled window with the sender and the message, plus an
 * optional reply button. createIntent packs the sender id, sender name, message and reply flag as
 * extras, and onCreate reads them back under the same keys. The shown sender name is replaced by a
 * fixed admin label for the administrator id, or by the contact's name when the current buddy list
 * knows the sender. Replying records the announcement in the chat list and asks the main activity
 * to switch to the reply view for that sender.
 */
package com.ibm.android.sametime.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.device.AppUtils;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.SametimeSession;

public class ReceivedAnnouncementView extends AbstractActivity
{
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this intent start the screen from a non-activity context. The
	 * extra keys must match the ones read in onCreate.
	 */
	public static Intent createIntent(Context context, String senderId, String senderName, String message, boolean isResponseAllowed) {
		return new Intent(context, ReceivedAnnouncementView.class)
				.setAction(Intent.ACTION_VIEW)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("announcement_sender_id", senderId)
				.putExtra("announcement_sender_name", senderName)
				.putExtra("announcement_message", message)
				.putExtra("announcement_allow_response", isResponseAllowed);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		final String senderId = intent.getStringExtra("announcement_sender_id");
		final String message = intent.getStringExtra("announcement_message");
		final boolean isResponseAllowed = intent.getBooleanExtra("announcement_allow_response", false);
		// The check ignores case, so any capitalisation of this sender id counts as an admin
		// message.
		final boolean isAdminMessage = "uid=Administrator".equalsIgnoreCase(senderId);
		String senderName;
		if (isAdminMessage) {
			senderName = getString(R.string.MSG_ADMIN_MESSAGE);
		}
		else {
			// The name from the extra is only a fallback; a contact found in the buddy list
			// overrides it.
			senderName = intent.getStringExtra("announcement_sender_name");
			if (senderId != null) {
				SametimeSession session = SametimeSession.getCurrent();
				if (session != null) {
					Person contact = session.getConversations().getContact(senderId);
					if (contact != null) {
						senderName = contact.getName();
					}
				}
			}
		}
		final String senderDisplayName = getString(R.string.MSG_ANNOUNCEMENT_SENDERNAME, senderName);
		
		AppLogger.fine("Announcement Received\n\tsenderID: %s\n\tsenderName: %s\n\tmessage: %s\n\tisResponseAllowed: %b\n\tisAdminMessage: %b",
				senderId, senderDisplayName, message, isResponseAllowed, isAdminMessage);
		
		// Android requires window features to be requested before setContentView, so this call
		// must stay first.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.customized_dialog);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_popup_reminder);

		setTitle(isAdminMessage ? R.string.LABEL_ADMIN_MESSAGE : R.string.LABEL_ANNOUNCEMENT);
		LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutDialog);
		TextView subjectView = (TextView)findViewById(R.id.text_subject);
		TextView bodyView = (TextView)findViewById(R.id.text_message);
		Button responseButton = (Button)findViewById(R.id.button_response);
		
		SametimeApplication.getBidiTextHelper().applyCurrentDirection(bodyView, true);
		
		setTitle(isAdminMessage ? R.string.LABEL_ADMIN_MESSAGE : R.string.LABEL_ANNOUNCEMENT);
		subjectView.setText(senderDisplayName);
		bodyView.setText(message);
		
		int screenWidth = AppUtils.getScreenWidth(this);
		// The minimum width is capped at 360: a screen width of 320 gives 320, and one of 1080
		// gives 360.
		layout.setMinimumWidth(screenWidth > 360 ? 360 : screenWidth);

		if (isResponseAllowed) {
			responseButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Turning clicking off at once keeps a quick second tap from sending the
						// reply twice.
						view.setClickable(false);
						SametimeMain sametimeMain = SametimeMain.getInstance();
						if (sametimeMain != null) {
							SametimeSession session = SametimeSession.getCurrent();
							if (session != null)
								session.getChatListManager().addAnnouncement(senderId, senderDisplayName, message, System.currentTimeMillis());
							
							Bundle data = new Bundle();
								// Target 54 with the sender's id is the view switch request
								// handled by the main activity.
								data.putInt("com.ibm.android.sametime.TARGET", 54);
								data.putString("com.ibm.android.sametime.PERSON_ID", senderId);
							
							sametimeMain.handleViewSwitch(data);
						}
					}
					catch (Exception ex) {
						// Any failure is only logged, and the screen still closes below.
						AppLogger.fine("ReceivedAnnouncementView.onCreate " + ex);
					}
					finish();
				}
			});
		}
		else {
			// Without permission to reply, the button is removed from the layout entirely.
			responseButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);
		AppLogger.fine("onNewIntent(%s, %d)", newIntent.getAction(), newIntent.getFlags());
		// The screen is built again from the new intent, so it shows the new announcement and the
		// reply answers its sender.
		setIntent(newIntent);
		recreate();
	}
}
