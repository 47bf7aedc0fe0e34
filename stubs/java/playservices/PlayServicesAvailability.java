package playservices;

import android.content.Context;

/**
 * Stand-in for the device's play services availability check (a vendor framework that cannot be had
 * here). This device has no such services: the status is always 1 (missing), which is not resolvable.
 */
public class PlayServicesAvailability {

    private static final PlayServicesAvailability INSTANCE = new PlayServicesAvailability();

    public static PlayServicesAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 = available; anything else = not usable. */
    public int getPlayServicesStatus(Context context) {
        return 1;
    }

    public boolean isResolvableError(int status) {
        return false;
    }
}
