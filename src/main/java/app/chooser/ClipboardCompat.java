/*
 * Checks through reflection whether ClipboardManager declares a (Context, Handler) constructor and
 * caches the answer in a static state, so later calls return without another lookup. The outcome
 * is logged as info when the constructor is found and as an error when it is not.
 */
package app.chooser;

import android.content.Context;
import android.os.Handler;

import app.logging.AppLogger;

/**
 * Checks through reflection whether the {@code ClipboardManager(Context, Handler)} constructor is
 * accessible, which decides whether legacy clipboard restrictions are available.
 */
public class ClipboardCompat {
    public static final String loggerName = "a";
    /**
     * Starts as NOT_CHECKED; the first check moves it to ACCESSIBLE or INACCESSIBLE, and nothing
     * here sets it back.
     */
    public static AppConstants.AccessibilityState clipboardConstructorState;
    public static AppConstants.AccessibilityState bouncyCastleState;
    static {
        bouncyCastleState = clipboardConstructorState = AppConstants.AccessibilityState.NOT_CHECKED;
    }

    public static boolean isClipboardAccessible(Context context) {
        // The result of the first check is reused.
        if (clipboardConstructorState == AppConstants.AccessibilityState.INACCESSIBLE)
            return false;
        else if (clipboardConstructorState == AppConstants.AccessibilityState.ACCESSIBLE)
            return true;

        else {
            try {
                Class<?> clipboardManagerClass = Class.forName("android.content.ClipboardManager");
                // getDeclaredConstructor finds the constructor whatever its visibility and throws
                // if it is absent. Catching Throwable also turns linkage errors into INACCESSIBLE.
                clipboardManagerClass.getDeclaredConstructor(Context.class, Handler.class);
                clipboardConstructorState = AppConstants.AccessibilityState.ACCESSIBLE;
                AppLogger.logInfo(loggerName, "Clipboard constructor accessible, legacy clipboard restrictions available");
            } catch (Throwable throwable) {
                AppLogger.logError(loggerName, "Clipboard constructor inaccessible, legacy clipboard restrictions not available: " + throwable.getMessage());
                clipboardConstructorState = AppConstants.AccessibilityState.INACCESSIBLE;
            }
            return clipboardConstructorState == AppConstants.AccessibilityState.ACCESSIBLE;
        }
    }

}
