/*
 * Broadcast receiver base class that logs every received action and calls the subclass's
 * onConnectivityChanged only for the connectivity-change action.
 */
package com.zalrenex.maas360.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.logging.AppLogger;

/**
 * Generic class to handle the network connectivity changed event
 */
public abstract class AbstractNetworkChangeReceiver extends BroadcastReceiver {
    
    public static final String LOG_TAG = AbstractNetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logDebug(LOG_TAG, "Received broadcast message:" + (intent.getAction() == null ? "No Action" : intent.getAction()));
        // Intents with another action, or with none, are dropped after logging, so subclasses are
        // only notified of connectivity events.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        onConnectivityChanged();
    }
    
    /**
     * Receives no details about the change itself.
     */
    public abstract void onConnectivityChanged();

}
