/*
 * Broadcasts call and AV events to other receivers. Call-state changes go out as system-wide
 * intents tagged with the sending app's name. AV event codes and their data map go only through
 * the in-process local broadcast manager.
 */
package app.av.event;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.av.callback.STAvApi;
import app.log.AppLogger;

import java.io.Serializable;
import java.util.Map;

/**
 * Functions for sending AV Events.
 */
public class AvEventSender {
	public static AvEventSender instance = null;

	public static AvEventSender getInstance() {
		// Creates the shared sender on first use; the second null check inside the class lock
		// stops two racing threads from each building one.
		if (instance == null)
			synchronized (AvEventSender.class) {
				if (instance == null)
					instance = new AvEventSender();
			}
			return instance;
	}

	/**
	 * Send call state change notification to registered applications.
	 * 
	 * @param ctx
	 * @param eventType
	 */
	public void sendCallStateChange(Context ctx, String eventType) {
		Intent intent = new Intent();
		intent.setAction("com.ibm.sametime.CallStateChange");
		// Uses a fixed label when the AV API singleton has not been created yet.
		String actionType = (STAvApi.getInstance() != null) ? STAvApi
				.getInstance().getAppName() : "unknown_app";
		intent.putExtra("com.ibm.sametime.BroadcastingApp", actionType);
		intent.putExtra("com.ibm.sametime.eventType", eventType);
		ctx.sendBroadcast(intent);
	}
	
	
	/**
	 * Send AV Event to registered applications.
	 * 
	 * @param ctx
	 * @param eventCode
	 * @param eventData
	 */
	public void sendAvEvent(Context ctx, int eventCode, Map eventData) {
		Intent intent = new Intent("AVEvent");
		intent.putExtra("eventMsg", eventCode);
		// The cast runs before the context check, so a map that is not Serializable throws even
		// when the context is null and nothing would be sent.
		intent.putExtra("eventData", (Serializable) eventData);
		if (ctx != null) {
			AppLogger.fine("[AVEvent] Sending AV event: " + eventCode);
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
	}
	
}
