/*
 * Subclasses supply the notification, its id and how long it stays shown, and each start intent
 * carries a command id in EXTRA_COMMAND_ID. A start command puts the service in the foreground
 * with that notification and schedules its own removal. A stop command removes the notification
 * and stops the service at once. The Handler created in onCreate carries the removal timer, and
 * onDestroy clears it.
 */
package com.zalrenex.maas360.android.utilities;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import app.logging.AppLogger;

/**
 * Service that shows a persistent foreground notification and removes it after a given duration.
 */
public abstract class PersistentNotificationService extends Service {

    public static final String TAG = PersistentNotificationService.class.getSimpleName();

    public static final int COMMAND_START_NOTIFICATION = 1;

    public static final int COMMAND_STOP_NOTIFICATION = 2;

    public static final String EXTRA_COMMAND_ID = TAG + ".COMMAND_ID";

    /**
     * Holds at most one pending removal, because showNotification clears it before posting a new
     * one.
     */
    public Handler mHandler;

    /**
     * This returns the time for which the notification should be visible on foreground.
     * After this given duration the notification is removed from the service.
     * @return Delay in milliseconds after which the notification is removed.
     */
    public abstract long getNotificationDuration();

    public abstract int getNotificationId();

    public abstract Notification createNotification();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.logDebug(TAG, "Creating service object:" + System.identityHashCode(this));
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "Destroying service object:" + System.identityHashCode(this));
        // Drops any pending removal so it cannot run after the service is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent skips all commands, and only the return value applies.
        if (intent != null) {
            // A missing extra reads as 0, which matches no command and takes the default branch,
            // stopping the service.
            final int commandId = intent.getIntExtra(EXTRA_COMMAND_ID, 0);
            switch (commandId) {
                case COMMAND_START_NOTIFICATION:
                    AppLogger.logInfo(TAG, "Show persistent notification using service object:" + System.identityHashCode(this));
                    showNotification();
                    break;
                case COMMAND_STOP_NOTIFICATION:
                    AppLogger.logInfo(TAG, "Stop persistent notification using service object:" + System.identityHashCode(this));
                    stopNotification();
                    break;
                default:
                    AppLogger.logWarn(TAG, "Cannot identify this command id:" + commandId + " destroying self");
                    stopSelf();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    public final void showNotification() {
        startForeground(getNotificationId(), createNotification());
        // Clearing before posting makes a repeated start restart the timer rather than add a
        // second removal. For example, with a 5000 ms duration shown at 0 ms and again at 3000 ms,
        // removal happens at 8000 ms.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLogger.logInfo(TAG, "Notification time expired, will be removing notification");
                stopNotificationOf(PersistentNotificationService.this);
            }
        }, getNotificationDuration());
    }

    public static void stopNotificationOf(PersistentNotificationService service) {
        service.stopNotification();
    }

    public final void stopNotification() {
        // Passing true also removes the notification; stopSelf then ends the service.
        stopForeground(true);
        stopSelf();
    }
}
