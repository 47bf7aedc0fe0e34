/*
 * Covers the screen with a full-size layout, showing a locked-key image when that bitmap loads,
 * until single sign-on no longer needs to block it. Each resume and each user touch run
 * checkSsoOrFinish, which either asks the SDK for an SSO check and keeps the cover up, or finishes
 * it. Resume also posts a check runnable on the shared handler that repeats every 2 seconds. A
 * SSO_CHECK_COMPLETE broadcast cancels the retries and closes the cover. The task, retry counter
 * and handler are static, so all instances share them.
 */
package com.zalrenex.maas360sdk.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import dlp.restrict.DlpActivityGuard;

import app.logging.AppLogger;
import sdk.core.SdkManager;
import sdk.resources.ResourceBitmapLoader;

public class BlankMaskingActivity extends Activity {
    public static final String logTag = BlankMaskingActivity.class.getSimpleName();

    public IntentFilter filter = new IntentFilter();
    public static Handler handler = new Handler();
    public static SsoCheckRunnable ssoCheckTask;
    /**
     * Shared by all instances; scheduleSsoCheck increments it and cancelSsoCheck resets it to 0.
     */
    public static int retryCount = 0;
    /**
     * Guards the swap of the shared task in onResume against the ownership check in onDestroy.
     */
    public static Object lock = new Object();
    /**
     * The task this instance built on its last resume, compared with the shared one before destroy
     * cancels anything.
     */
    private SsoCheckRunnable ownSsoCheckTask;
    public BroadcastReceiver ssoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("SSO_CHECK_COMPLETE")) {
                AppLogger.logDebug(BlankMaskingActivity.getTag(), "Receiver : finishing masking activity");
                // Pending retries are removed first, so the runnable does not fire again after the
                // cover closes.
                BlankMaskingActivity.this.cancelSsoCheck();
                BlankMaskingActivity.this.finish();
            }
        }
    };

    public static String getTag() {
        return logTag;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key cannot dismiss the cover; it only logs.
        AppLogger.logDebug(logTag, "onBackPressed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        // A null bitmap leaves the layout empty, but it still fills the screen.
        Bitmap bitmap = ResourceBitmapLoader.loadBitmap("app_multiwindow_locked_key");
        if (bitmap != null) {
            ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(imageParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmap);
            layout.addView(imageView);
        }
        setContentView(layout);
        filter.addAction("SSO_CHECK_COMPLETE");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(ssoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(ssoReceiver, filter);
        }
        AppLogger.logDebug(logTag, "Created : " + hashCode());
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(logTag, "Destroyed : " + hashCode());
        AppLogger.logInfo(logTag, "Removing runnables");
        // The shared task and counter are left alone when a newer cover owns them.
        synchronized (lock) {
            if (ssoCheckTask == ownSsoCheckTask) {
                cancelSsoCheck();
            }
        }
        try {
            // unregisterReceiver throws if the receiver is not registered; the error is only
            // logged so super.onDestroy still runs.
            unregisterReceiver(ssoReceiver);
        } catch (Exception e) {
            AppLogger.logError(logTag, e);
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.logDebug(logTag, "onNewIntent :" + hashCode());
    }

    @Override
    public void onPause() {
        AppLogger.logDebug(logTag, "Paused : " + hashCode());
        AppLogger.logInfo(logTag, "Removing runnables");
        // Cancels whether or not this instance created the shared task, resetting the counter and
        // removing whatever task is currently shared.
        cancelSsoCheck();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In this case nothing is checked, built or scheduled.
        if (!MaaS360AppUtils.isAppInForeground(this) && DlpActivityGuard.isInMultiWindowMode()) {
            return;
        }
        AppLogger.logDebug(logTag, "Resumed : " + hashCode());
        // May call finish(); the runnable is still built and scheduled afterwards, and the pause
        // that follows finishing cancels it.
        checkSsoOrFinish();
        // The shared runnable is rebuilt for the resumed cover, so it never checks and finishes
        // an earlier, destroyed instance.
        synchronized (lock) {
            ssoCheckTask = new SsoCheckRunnable();
            ownSsoCheckTask = ssoCheckTask;
        }
        scheduleSsoCheck();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppLogger.logDebug(logTag, "User interaction : " + hashCode());
        // Each touch re-runs the check, so an expired timer leads to a fresh SSO request.
        checkSsoOrFinish();
    }

    public final void checkSsoOrFinish() {
        try {
            // The cover stays only when the SSO timer has expired and the container policy is
            // available; a not-activated exception from either call finishes it instead.
            if (MaaS360SDK.hasSSOTimerExpired() && SdkManager.getInstance(false).getContainerPolicy().isAvailable()) {
                AppLogger.logInfo(logTag, "Checking for SSO.");
                SdkManager.getInstance(false).checkSso(true, true);
                return;
            }
            AppLogger.logInfo(logTag, "Timer has not expired, finish.");
            finish();
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(logTag, "SDK not activated");
            finish();
        }
    }

    // Re-posts the SSO check every 2 seconds until the shared retry counter reaches 5.
    public final void scheduleSsoCheck() {
        retryCount++;
        // Example: after a reset, calls raise the counter to 1, 2, 3 and 4, and each of these
        // posts; the fifth call reaches 5 and stops, so the runnable runs at most 4 times.
        if (retryCount < 5) {
            AppLogger.logInfo(logTag, "Posting SSO runnable");
            handler.postDelayed(ssoCheckTask, 2000);
            return;
        }
        AppLogger.logInfo(logTag, "Out of retries");
    }

    public final void cancelSsoCheck() {
        retryCount = 0;
        // Removes only the callbacks of the task now held in the static field.
        handler.removeCallbacks(ssoCheckTask);
    }

    /**
     * As an inner class, each task calls back into the instance that created it; checking and then
     * rescheduling keeps the loop going until the retries run out or it is cancelled.
     */
    public class SsoCheckRunnable implements Runnable {
        @Override
        public void run() {
            AppLogger.logInfo(BlankMaskingActivity.getTag(), "SSO check from runnable.");
            BlankMaskingActivity.this.checkSsoOrFinish();
            BlankMaskingActivity.this.scheduleSsoCheck();
        }
    }
}
