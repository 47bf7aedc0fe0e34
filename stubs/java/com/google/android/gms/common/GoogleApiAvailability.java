package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for play-services-base's availability check (the device services are not served here).
 * The push stand-in is always present on this device, so the services count as available (0, SUCCESS);
 * the other codes are the library's own (1 missing, 2 update required, 3 disabled, 9 invalid).
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}
