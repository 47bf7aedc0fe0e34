/*
 * Logs each network connectivity change as text listing the active network and all the others, and
 * skips any event whose text matches the previous one. One shared instance is registered and
 * unregistered through static methods, and only on Android N and later. Events that arrive in push
 * mode are ignored. When the active network is connected or connecting, the AV network check runs
 * for the current session.
 */
package com.ibm.android.sametime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.session.SametimeSession;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.log.AppLogger;

/**
 * Listens to network connectivity changes and logs them.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {
	
    /**
     * Created lazily by getInstance and cleared by a successful unregister, so the next register
     * builds a new one.
     */
    public static ConnectivityChangedReceiver instance;
    public IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * Static, so duplicate detection works across receiver instances.
	 */
	public static String lastEventData;

	
	public static void register(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final ConnectivityChangedReceiver receiver = getInstance();
	        try {
	            context.registerReceiver(receiver, receiver.getIntentFilter());
	        } catch (Exception e) {
	        	AppLogger.trace(e);
	        }
        }
    }

    public static ConnectivityChangedReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectivityChangedReceiver();
        }
        return instance;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			if (AppUtils.isPushMode()) {
				// Returns before lastEventData is updated, so events in push mode do not affect
				// duplicate detection.
				return; // sleeping
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo active = connectivityManager.getActiveNetworkInfo();
			// With no active network this is the text "null".
			String activeString = String.valueOf(active);

			StringBuilder sb = new StringBuilder(1000);
			sb.append("Connectivity changed event");
			sb.append("\n\tactive ");
			sb.append(activeString);
			sb.append("\n\tother networks:");
			for (NetworkInfo other: connectivityManager.getAllNetworkInfo()) {
				String otherString = String.valueOf(other);
				// Networks are compared by their text, so a network that prints the same as the
				// active one is left out of the list.
				if (!activeString.equals(otherString)) {
					sb.append("\n\t\t");
					sb.append(otherString);
				}
			}
			final String send = sb.toString();
			if (send.equals(lastEventData)) {
				AppLogger.fine("Connectivity changed event (same event data)");
				return;
			} else {
				lastEventData = send;
				AppLogger.fine(send);
			}
			if ((null != active) && active.isConnectedOrConnecting()) {
				SametimeSession session = SametimeSession.getCurrent();
				if (null != session) {
					AvCallUtils.isAvNetworkAllowed(session.getContext());
				}
			}
		}
	}

	public static void unregister(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
            	context.unregisterReceiver(getInstance());
            	// Reached only when unregisterReceiver did not throw; otherwise the instance is
            	// kept.
            	instance = null;
            } catch (Exception e) {
            	AppLogger.trace(e);
            }
        }
    }

	public IntentFilter getIntentFilter() {
		return intentFilter;
	}
}
