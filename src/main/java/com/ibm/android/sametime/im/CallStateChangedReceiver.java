package com.ibm.android.sametime.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.av.callback.STAvApi;
import app.chat.AvCallManager;
import app.session.SametimeSession;
import app.log.AppLogger;

public final class CallStateChangedReceiver extends BroadcastReceiver
{
	// Singleton code
	public static final CallStateChangedReceiver instance = new CallStateChangedReceiver();
	public static CallStateChangedReceiver getInstance()
	{
		return instance;
	}
	
	public static void setRegistered(Context context, boolean isRegistered)
	{
		CallStateChangedReceiver csc = CallStateChangedReceiver.getInstance();
		if (isRegistered)
		{
			try
			{
				// Sent by other apps too, so it is registered as exported (a flag is required from API 33 on).
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
					context.registerReceiver(csc, new IntentFilter("com.ibm.sametime.CallStateChange"), Context.RECEIVER_EXPORTED);
				else
					context.registerReceiver(csc, new IntentFilter("com.ibm.sametime.CallStateChange"));
				AppLogger.fine("registered BroadcastReceiver %s", csc);
			}
			catch (Exception e)
			{
				AppLogger.fine("registerReceiver: %s", e);
			}
		}
		else
		{
			try
			{
				context.unregisterReceiver(csc);
				AppLogger.fine("unregister BroadcastReceiver %s", csc);
			}
			catch (Exception e)
			{
				AppLogger.fine("unregisterReceiver: %s", e);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			SametimeSession sess = SametimeSession.getCurrent();
			String eventType = intent.getStringExtra("com.ibm.sametime.eventType");
			String sender = intent.getStringExtra("com.ibm.sametime.BroadcastingApp");
			AppLogger.fine("eventType = %s : sender = %s", eventType, sender);

			if (null == sess)
				return;

			AvCallManager mngr = sess.getAvCallManager();
			STAvApi avClient = mngr.voiceClient;
			if ((null == avClient) || ((avClient.hasActiveCall() == false) && (avClient.hasInitiatingCall() == false)))
			{
				// if there is no active call then just check for the chat app's callEnded broadcast
				if (sender.equals("sametime_chat") && eventType.equals("callEnded"))
				{
					// check if there is any ST call that was ended and show notification about it
					mngr.showCallNotification();

				}
				return;
			}

			AppLogger.info("Got call state broadcast from " + sender);

			if (!sender.equals("sametime_meetings"))
				return;

			// in case of conference starting...end the active ST call
			if (eventType.equals("conferenceCallAboutToStart") || eventType.equals("sutCallAboutToStart") || eventType.equals("sutLiteCallAboutToStart"))
			{
				mngr.endCall();
			}
		}
		catch (Exception e)
		{
			AppLogger.fine("onReceive: %s", e);
		}

	}
}
