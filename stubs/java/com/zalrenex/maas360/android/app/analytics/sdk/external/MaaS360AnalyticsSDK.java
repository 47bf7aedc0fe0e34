package com.zalrenex.maas360.android.app.analytics.sdk.external;

import android.app.Application;

/**
 * Stand-in for the MDM vendor's analytics library (not available): it records that it was started
 * and sends nothing anywhere.
 */
public final class MaaS360AnalyticsSDK {

    public static volatile boolean initialized = false;

    public static void initializeWithWorkplace(Application application, String appId, String appKey) {
        initialized = true;
    }
}
