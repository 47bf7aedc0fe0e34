package com.zalrenex.maas360sdk.ipc.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.logging.AppLogger;

/**
 * This is the BroadcastReceiver which gets all the callbacks from secure viewer
 * and proxies them to MaaS360SecureViewerCallbackProxyActivity.
 */
public class MaaS360SecureViewerCallbackReceiver extends BroadcastReceiver {

    public static final String TAG = MaaS360SecureViewerCallbackReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent newIntent = new Intent(intent);
        newIntent.setComponent(new ComponentName(context, MaaS360SecureViewerCallbackProxyActivity.class));
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting activity from Android 10+ is not allowed
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            context.startActivity(newIntent);
        } else {
            AppLogger.logError(TAG, "Cannot start activity from receiver from Android Q");
        }
    }
}
