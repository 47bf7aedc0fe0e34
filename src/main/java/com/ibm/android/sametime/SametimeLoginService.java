/*
 * Keeps a long-lived service, shown in the foreground on Android O and later. Static helpers start
 * and stop it from any context and ignore a null one. Every onStartCommand shows the foreground
 * notification and returns START_STICKY. A null intent, which means the system recreated the
 * service, builds a fresh session and cancels its login only while the shared static autoRestart
 * flag is true; any real intent sets that flag back to true. onTaskRemoved logs off and tears down
 * the session and service, but only for a non-legacy server.
 */
package com.ibm.android.sametime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.common.AppUtils;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimeSession;
import androidx.core.app.NotificationCompat;

public class SametimeLoginService extends Service {

	/**
	 * LocalBinder declares no methods, so binding gives clients no handle to the service.
	 */
	public final IBinder binder = new LocalBinder();
	/**
	 * Static and shared: the launcher clears it when no session appears, and any start with a real
	 * intent sets it again.
	 */
	public static boolean autoRestart = true;

	/**
	 * Starts the login service, as a foreground service on Android O and later.
	 * 
	 * @param context
	 */
	public static void startLoginService(Context context) {
		
		if (context != null) {
			AppLogger.fine("starting SametimeLoginService");
			Intent svcIntent = new Intent(context, SametimeLoginService.class);

			// On Oreo and later the service must be started as a foreground service;
			// onStartCommand then calls startForeground through showForegroundNotification.
			if (AppUtils.isOreoOrLater()) {
				ContextCompat.startForegroundService(context, svcIntent);
			}
			else
				context.startService(svcIntent);
		}
		else
			AppLogger.severe("SametimeLoginService not started because of Null context");
	}

    /**
     * Stops the login service.
     * 
     * @param context
     */
    public static void stopLoginService(Context context) {
    	
    	if (context != null) {
			AppLogger.fine("stopping SametimeLoginService");
			Intent intent = new Intent(context, SametimeLoginService.class);
			context.stopService(intent);
    	}
    	else
    		AppLogger.severe("SametimeLoginService not stopped because of Null context");
    }

	
	public class LocalBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.fine("[%s] onCreate", this);
	}

	@Override
	public void onDestroy() {
		AppLogger.fine("[%s] onDestroy", this);
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY lets the system recreate the service after it is killed, delivering a null
		// intent, which the branch below handles.
		int rc = START_STICKY; // Attempt to restart service if killed

		AppLogger.fine("received startId %d and %s", startId, intent);
		
		// Shown on every start, before any other work, so each start of a foreground service is
		// followed by startForeground.
		showForegroundNotification();

		if (intent == null) {
			// For a system restart, a new current session is installed and its pending login is
			// cancelled, but only while autoRestart allows it.
			if (autoRestart) {
				SametimeSession session = new SametimeSession(getBaseContext());
				SametimeSession.setCurrent(session);
				session.getChatManager().cancelLogin();
			}
		}
		if (intent != null) {
			setAutoRestart(true);
		}

		return rc;
	}

	/**
	 * Track interruptions on Session
	 * 
	 * @param intent
	 *            Chat App Task when swiped off from the Recent list
	 * 
	 */
	@Override
	public void onTaskRemoved(Intent intent) {
		// Its time to cleanup all the resources since the App task is being
		// finished and also go offline.
		AppLogger.fine("onTaskRemoved: %s", intent);
		SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            ChatService chatService = session.getChatService();
            // With no session, no chat service or a legacy server, nothing is torn down and the
            // service keeps running.
            if (chatService != null && !chatService.isLegacyServer()) {
                SametimeSession session2 = SametimeSession.getCurrent();
                // The session is read again, and a logoff is sent only when its state is nonzero;
                // the thread then blocks for 2 s before the session is cleared, notifications
                // removed and the service stopped.
                if (session2 != null && session2.getSessionState() != 0) {
                    AppLogger.fine("CurrentSession is NOT NULL and Current status is NOT offline, call log off");
                    session2.getChatManager().logoff(-5);
                    SystemClock.sleep(2000);
                }
                super.onTaskRemoved(intent);
                SametimeSession.clearCurrent();
                STNotificationManager.getInstance().clearAllNotifications();
                stopSelf();
            } else {
                AppLogger.fine("SametimeLoginService.onTaskRemoved null protocol or not sametime 10");
            }
        } else {
            AppLogger.fine("SametimeLoginService.onTaskRemoved null session");
        }
	}

	/**
	 * true if service should restart following an unexplained shutdown.
	 */
	public static void setAutoRestart(boolean autoRestarted) {
		autoRestart = autoRestarted;
	}
	
	public void showForegroundNotification() {
		if (AppUtils.isOreoOrLater()) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
		        // The channel uses IMPORTANCE_NONE and no badge, and the notification is posted
		        // under id 7 through startForeground.
		        final NotificationChannel channel = new NotificationChannel(STNotificationManager.channelForegroundService,
		        		getString(R.string.control_Foreground), NotificationManager.IMPORTANCE_NONE);
		        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        channel.setShowBadge(false);
		        manager.createNotificationChannel(channel);
		        
		        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, STNotificationManager.channelForegroundService);
		        builder.setOngoing(true);
		        builder.setSmallIcon(R.drawable.ic_menu_sync);
		        builder.setContentTitle(getString(R.string.app_name));
		        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		        builder.setCategory("service");
		        builder.setAutoCancel(true);
		        final Notification notification = builder.build();
		        startForeground(7, notification);
		        // Delete the notification channel after 500 ms.
		        Handler handler = new Handler();
		        // After 500 ms the channel is deleted on a Handler bound to the calling thread's
		        // looper. A SecurityException, raised while the foreground service still uses the
		        // channel, is caught and only logged.
		        handler.postDelayed(new Runnable() {
		        	@Override
		        	public void run() {
		        		if (channel != null) {
		        			try {
		        				mNotificationManager.deleteNotificationChannel(STNotificationManager.channelForegroundService);
		        			} catch (SecurityException e) {
		        				AppLogger.fine("SametimeLoginService channel in use by foreground service, not deleted");
		        			}
		        		}
		        	}
		        }, 500);
			}
			else
				AppLogger.fine("SametimeLoginService.getNotification mNotificationManager is null");
		}
	}

}
