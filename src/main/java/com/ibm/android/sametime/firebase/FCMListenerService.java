/*
 * Receives Firebase Cloud Messaging pushes, turns them into Sametime notifications, and keeps the
 * stored registration token current. onMessageReceived takes the message extras and passes them to
 * sendNotification. sendNotification acts only when there is no session or the chat service is in
 * state 2. It parses the JSON under "sametime.notification", resolves the sender to a contact, and
 * maps the type field to a notification id, message text, channel and deep-link extras. An id of
 * -1 means nothing is shown, and the logout types also mark the session offline.
 */
package com.ibm.android.sametime.firebase;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.SametimeMain;

import app.chat.ChatListManager;
import app.listeners.Person;
import app.push.FcmRegistry;
import app.session.SametimeSession;
import app.log.AppLogger;

import java.io.IOException;

import org.json.JSONObject;

public class FCMListenerService extends FirebaseMessagingService
{
	public static FCMListenerService instance;

	/**
	 * Returns the shared field, creating an instance on the first call when it is still null. The
	 * field is public and can also be assigned directly.
	 */
	public static FCMListenerService getInstance()
	{
		if (instance == null)
		{
			instance = new FCMListenerService();
		}
		return instance;
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		super.onMessageReceived(message);
		String from = message.getFrom();

		AppLogger.fine("FCM message %s, received from %s", message.getMessageId(), from);

		// Converting the RemoteMessage to an Intent delivers its data payload as a Bundle. A
		// message with no payload entries stops here without any notification.
		Bundle extras = message.toIntent().getExtras();

		// only messages carrying extras produce a notification
		if (extras == null || extras.isEmpty())
		{
			return;
		}
		sendNotification(extras);
	}

	// Register retrieving token
	@Override
	public void onNewToken(String s)
	{
		super.onNewToken(s);
		AppLogger.fine("New FCM token received", new Object[0]);

		try
		{
			// The token passed in by Firebase is replaced by one fetched again from
			// FirebaseInstanceId. If that fetch throws IOException, the method returns and the
			// stored registration is left unchanged.
			s = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
		}
		catch (IOException e)
		{
			// keep the current registration when the token cannot be fetched
			AppLogger.warning("Exception in FCMListenerService.onNewToken(): " + e);
			AppLogger.exception(e);
			return;
		}

		// An empty fetched token clears the stored registration id. Any other value is stored with
		// the application context.
		if (TextUtils.isEmpty(s))
		{
			FcmRegistry.getInstance().clearRegistrationId();
		}
		else
		{
			FcmRegistry.getInstance().storeRegistrationId(getApplicationContext(), s);
		}
	}

	public String getToken()
	{
		// Returns the empty string when the fetch fails, so callers get "" rather than null for no
		// token.
		String token = "";
		try
		{
			token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 */
	public void sendNotification(Bundle data)
	{
		SametimeSession session = SametimeSession.getCurrent();
		// Without a session every push is handled. With one, any chat service state other than 2
		// returns before a notification is built.
		if ((session != null) && (session.getChatService().getServiceState() != 2))
		{
			AppLogger.fine("FCM No action performed because ST is not at push notification mode", new Object[0]);
			return;
		}

		// create the default activity to be shown on notification
		int notificationId = 2;
		// These are the defaults for types that do not override them: id 2, no channel and the
		// pending-messages text. For example, "nway.invitation" keeps id 2 but changes the text
		// and channel.
		String channelID = "";
		int msgID = R.string.MSG_GOT_PENDING_MESSAGES;

		// Every notification opens the activity class SametimeMain picks for this context. Later
		// steps add the person, target and action extras to this same intent.
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(this, SametimeMain.getActivityClassFor(this).getName());

		try
		{
			String notificationJson = data.getString("sametime.notification");

			// A missing or malformed payload throws here and falls to the final catch, which logs
			// the error and shows nothing.
			JSONObject obj = new JSONObject(notificationJson);
			String dataType = obj.optString("type");
			String sourceName = obj.optString("source.name");
			String sourceID = obj.optString("source.id");
			String sourceSid = obj.optString("sid");

			// from this point on we try to find the target source display name and deep link
			Person source = null;
			// Runs only with a session and a non-empty source id. The contact is fetched or
			// created, its display name replaces the payload name, and its id is added as
			// PERSON_ID.
			if ((session != null) && !TextUtils.isEmpty(sourceID))
			{
				source = session.getConversations().getOrCreateContact(sourceID, sourceName, true);
				sourceName = source.getName2();
				intent.putExtra("com.ibm.android.sametime.PERSON_ID", source.getId());
			}

			boolean isLogout = false;

			// Use type field in Sametime data to perform relative action
			if ("chat.message".equals(dataType))
			{
				// A chat push with no session sets both values to -1, so no notification is shown.
				if (session == null)
				{
					AppLogger.fine("FCM No chat action performed (not logged in)", new Object[0]);
					notificationId = -1;
					msgID = -1;
				}
				else
				{
					if (source != null)
					{
						// we received a message in a Chat...check if we have a Chat object loaded
						// for it and create it if needed...
						// (this is needed so the chat list would show unread messages
						// and so the Chat message receipts would get set correctly)
						ChatListManager chatM = session.getChatListManager();
						if (chatM.findChat(sourceID) == null)
						{
							chatM.createChat(source);
						}

						// The intent gets TARGET 54 and ACTION 35 only when a source contact was
						// resolved. Without one, the chat notification still appears with the
						// plain intent.
						intent.putExtra("com.ibm.android.sametime.TARGET", 54).putExtra("com.ibm.android.sametime.ACTION", 35);
					}

					notificationId = 1;
					channelID = STNotificationManager.channelChat;
				}
			}
			else if ("announcement".equals(dataType))
			{
				// Worked case: type "announcement" gives id 4, the pending-announcements text and
				// the announcement channel.
				notificationId = 4;
				msgID = R.string.MSG_GOT_PENDING_ANNOUNCEMENTS;
				channelID = STNotificationManager.channelAnnouncement;

			}
			else if ("nway.invitation".equals(dataType))
			{
				msgID = R.string.MSG_GOT_PENDING_INVITATIONS;
				channelID = STNotificationManager.channelInvitations;
			}
			else if ("nway.message".equals(dataType))
			{
				// Uses the same id 1 as chat, but the announcement channel and the default
				// pending-messages text.
				notificationId = 1;
				channelID = STNotificationManager.channelAnnouncement;

			}
			else if ("av.invitation".equals(dataType))
			{
				notificationId = 5;
				msgID = R.string.WANTS_TO_AV_CHAT;
				channelID = STNotificationManager.channelAv;
			}
			else if ("logout.timeout".equals(dataType) || "logout.forced".equals(dataType))
			{
				isLogout = true;
			}
			else
			{
				// Any other type, including a missing one (optString gives ""), suppresses the
				// notification.
				AppLogger.fine("FCM got unknown type: %s", dataType);
				notificationId = -1;
				msgID = -1;
			}



			if (isLogout)
			{
				boolean sameSession = false;
				// A logout carrying a non-empty sid applies only when the sid equals the stored
				// "latsetSessionId" preference. With sid "a" and stored "b", or nothing stored,
				// sameSession stays false and the push is ignored. A logout with no sid always
				// applies while a session exists.
				boolean isFromSession = (sourceSid != null) && (!sourceSid.isEmpty());
				if (isFromSession && session != null)
				{
					String storedSessionId = session.getSettings().getPreferenceValue("latsetSessionId");
					if (storedSessionId != null)
						sameSession = sourceSid.equals(storedSessionId);
				}

				if (session != null)
				{
					if (isFromSession && !sameSession)
					{
						AppLogger.fine("FCM session id got but did not match current session, did not perform action: %s", dataType);
						notificationId = -1;
						msgID = -1;
					}
					else
					{
						// Sets online status -1 and sends a status-channel notification. Its
						// intent carries the forced_logged_out action instead of ACTION_VIEW.
						session.setOnlineStatus(-1);
						notificationId = 3;
						channelID = STNotificationManager.channelStatus;
						intent.setAction("sametimeMain.forced_logged_out");
						msgID = R.string.MSG_APP_WAS_LOGGED_OUT;
					}
				}
				else
				{
					AppLogger.fine("FCM not logged in, did not perform action: %s", dataType);
					notificationId = -1;
					msgID = -1;
				}
			}

			// The message resource is formatted with the bidi-formatted source name. That name is
			// "" when the payload had none and no contact was resolved.
			if (notificationId > -1)
				STNotificationManager.getInstance().showSimpleNotification(notificationId, getResources().getString(msgID, SametimeApplication.getBidiTextHelper().formatCurrent(sourceName)), intent,
						channelID);

		}
		catch (Exception e)
		{
			AppLogger.warning("Exception in FCMListenerService.sendNotification(): " + e);
			AppLogger.exception(e);
		}
	}
}
