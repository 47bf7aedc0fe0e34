/*
 * Application base that tracks whether the app is in the foreground and routes application-level
 * activity launches and system service lookups through the DLP classes. The background flag starts
 * true and is cleared on the first activity resume after it was set. It is set again when
 * onTrimMemory reports the UI hidden, and each transition calls an empty hook that subclasses can
 * override. Launches skip filtering when isWrappedApplicaion is true.
 */
package com.zalrenex.maas360.android.dlpsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;

import app.logging.AppLogger;
import dlp.restrict.CopyPasteRestrictChecker;
import dlp.restrict.DlpActivityGuard;
import dlp.restrict.SystemServiceInterceptor;

public class MaaS360SecureApplication extends Application {
    /**
     * Set both by the constructor and by onCreate, so getInstance returns this object from
     * construction onward; it is null until an instance has been constructed.
     */
    public static MaaS360SecureApplication sharedInstance;
    public static final String loggerName = MaaS360SecureApplication.class.getSimpleName();
    /**
     * Volatile so a write from one thread is seen by readers on others. Starting at true makes the
     * first resumed activity count as entering the foreground.
     */
    public volatile boolean mAppInBackground = true;
    /**
     * When true, the startActivity and startActivities overrides call the platform directly, with
     * no DLP filtering and no missing-app handling.
     */
    public boolean isWrappedApplicaion = false;

    public int getPreferredProxyPort() {
        return -1;
    }

    public MaaS360SecureApplication() {
        sharedInstance = this;
    }

    public void onEnterForeground() {
    }

    public void onEnterBackground() {
    }

    public static boolean isAppInBackground(MaaS360SecureApplication app) {
        return app.mAppInBackground;
    }

    public static boolean setAppInBackground(MaaS360SecureApplication app, boolean mAppInBackground) {
        app.mAppInBackground = mAppInBackground;
        return mAppInBackground;
    }

    public static MaaS360SecureApplication getInstance() {
        return sharedInstance;
    }

    @Override // android.app.Application
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // the UI is no longer visible
        if (level == 20) {
            // Setting the flag arms the resume callback below, so the next resumed activity calls
            // onEnterForeground. onEnterBackground runs on every such trim, even when the flag was
            // already true.
            this.mAppInBackground = true;
            onEnterBackground();
        }
    }

    @Override // android.app.Application
    public Object getSystemService(String name) {
        AppLogger.logDebug(loggerName, "Call to getSystemService() ", name);
        try {
            // The interceptor receives the application context, the platform's service for the
            // name, the copy-paste checker and the name. A non-null result replaces the platform
            // service; a null result falls through to a fresh platform lookup.
            Object returnService = SystemServiceInterceptor.getClipboardService(getApplicationContext(), super.getSystemService(name), CopyPasteRestrictChecker.getInstance(), name);
            if (returnService != null) {
                return returnService;
            }
            Object service = super.getSystemService(name);
            AppLogger.logDebug(loggerName, "Returning ", service.getClass().getCanonicalName());
            return service;
        } catch (Exception e) {
            AppLogger.logError(loggerName, e, "Exception in getSystemService()");
            return super.getSystemService(name);
        } catch (Error e2) {
            AppLogger.logError(loggerName, e2, "Error in getSystemService()");
            return super.getSystemService(name);
        }
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        Log.i(loggerName, "onCreate()");
        sharedInstance = this;
        MaaS360AppUtils.registerActivityLifeCycleCallbacks(sharedInstance);
        // Only onActivityResumed does work. It turns a stored background state into foreground and
        // calls onEnterForeground once per transition, so repeated resumes while already in the
        // foreground do nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStopped(Activity activity) {
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStarted(Activity activity) {
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityResumed(Activity activity) {
                if (MaaS360SecureApplication.isAppInBackground(MaaS360SecureApplication.this)) {
                    MaaS360SecureApplication.setAppInBackground(MaaS360SecureApplication.this, false);
                    MaaS360SecureApplication.this.onEnterForeground();
                }
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityPaused(Activity activity) {
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityDestroyed(Activity activity) {
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });
    }

    @Override // android.app.Application
    public void startActivity(Intent intent) {
        // A null intent or a wrapped application goes straight to the platform, without filtering
        // or ActivityNotFoundException handling.
        if (this.isWrappedApplicaion || intent == null) {
            super.startActivity(intent);
            return;
        }
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            try {
                super.startActivity(filteredIntent);
            } catch (ActivityNotFoundException e) {
                MaaS360DLPSDKUtils.handleNoAppFoundForIntent(this);
            }
        }
    }

    @Override // android.app.Application
    public void startActivities(Intent[] intents) {
        // Only isWrappedApplicaion skips the guard here. The array goes to filterIntents as given,
        // and a null result starts nothing.
        if (this.isWrappedApplicaion) {
            super.startActivities(intents);
            return;
        }
        Intent[] filteredIntents = DlpActivityGuard.getInstance().filterIntents(this, intents);
        if (filteredIntents != null) {
            try {
                super.startActivities(filteredIntents);
            } catch (ActivityNotFoundException e) {
                MaaS360DLPSDKUtils.handleNoAppFoundForIntent(this);
            }
        }
    }

    @Override
    @TargetApi(16)
    public void startActivity(Intent intent, Bundle options) {
        // Same rules as the single-argument startActivity, with options passed through unchanged.
        if (this.isWrappedApplicaion || intent == null) {
            super.startActivity(intent, options);
            return;
        }
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            try {
                super.startActivity(filteredIntent, options);
            } catch (ActivityNotFoundException e) {
                MaaS360DLPSDKUtils.handleNoAppFoundForIntent(this);
            }
        }
    }

    @Override
    @TargetApi(16)
    public void startActivities(Intent[] intents, Bundle options) {
        if (this.isWrappedApplicaion) {
            super.startActivities(intents, options);
            return;
        }
        Intent[] filteredIntents = DlpActivityGuard.getInstance().filterIntents(this, intents);
        if (filteredIntents != null) {
            try {
                super.startActivities(filteredIntents, options);
            } catch (ActivityNotFoundException e) {
                MaaS360DLPSDKUtils.handleNoAppFoundForIntent(this);
            }
        }
    }
}
