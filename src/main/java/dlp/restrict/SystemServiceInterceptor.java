/*
 * Wraps the clipboard and print system services so DLP policy can act on them; a null result tells
 * the caller that no wrapper applies. Clipboard wrappers are cached as static instances on the
 * wrapper classes: a call made while copy-paste enforcement is on builds them if needed, and later
 * calls reuse them. Print lookups get the PrintManagerSingleton instance only when print
 * enforcement is on.
 */
package dlp.restrict;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.print.PrintManager;
import android.sec.clipboard.ClipboardExManager;

import app.chooser.ClipboardCompat;
import app.logging.AppLogger;
import app.print.PrintManagerSingleton;

import com.zalrenex.maas360.copyblocker.CustomClipboardManager;
import com.zalrenex.maas360.copyblocker.ICopypasteRestrictChecker;
import com.zalrenex.maas360.copyblocker.SamsungClipboardManager;

public class SystemServiceInterceptor {

	public static final String loggerName = "g";

	public static Object getClipboardService(Context appContext,
			Object systemService, ICopypasteRestrictChecker copyPasteChecker, String name) {
		try {
			if (!name.equals("clipboard") && !name.equals("clipboardEx")) {
				return null;
			}

			if (DlpSettings.getDefaultInstance() == null
					|| !DlpSettings.getDefaultInstance()
							.getPolicyAutoEnforceInfo().isCopyPasteEnforced()) {
				AppLogger.logDebug(
						loggerName,
						new String[] { "Auto enforce mode disabled. Returning super call" });
				return null;
			}

			// Both wrappers are rebuilt when either cached one is missing, and only the one
			// matching name is created while the other is set to null. So after a "clipboard" call
			// the extended instance is null, and the next "clipboardEx" call rebuilds both and
			// drops the standard wrapper.
			if (CustomClipboardManager.getInstance() == null
					|| SamsungClipboardManager.getInstance() == null) {
				// If the standard clipboard isn't accessible, no wrapper is built and the caller
				// gets null.
				if (name.equals("clipboard")
						&& !ClipboardCompat.isClipboardAccessible(appContext)) {
					return null;
				}

				CustomClipboardManager customClipboardManager = null;
				SamsungClipboardManager samsungClipboardManager = null;
				if (name.equals("clipboard")) {
					customClipboardManager = new CustomClipboardManager(
							appContext, (ClipboardManager) systemService);
				} else if (name.equals("clipboardEx")) {
					samsungClipboardManager = new SamsungClipboardManager(
							appContext, null,
							(ClipboardExManager) systemService);
				}

				CustomClipboardManager.setInstance(customClipboardManager);
				CustomClipboardManager
						.setCopyPasteRestrictChecker(copyPasteChecker);
				SamsungClipboardManager.setInstance(samsungClipboardManager);
			}

			if (name.equals("clipboard")) {
				return CustomClipboardManager.getInstance();
			} else if (name.equals("clipboardEx")) {
				return SamsungClipboardManager.getInstance();
			}

		} catch (Exception exp) {
			AppLogger.logError(loggerName, exp,
					"Exception in getSystemService()");
		} catch (Error err) {
			AppLogger.logError(loggerName, err, "Error in getSystemService()");
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static PrintManagerSingleton getPrintService(Context appContext,
			Object systemService, String name) {
		try {
			if (name.equals("print")) {
				if (DlpSettings.getDefaultInstance() != null
						&& DlpSettings.getDefaultInstance()
								.getPolicyAutoEnforceInfo().isPrintEnforced()) {
					return PrintManagerSingleton.getInstance(appContext,
							(PrintManager) systemService);
				}

				AppLogger.logDebug(
						loggerName,
						new String[] { "Auto enforce mode disabled. Returning super call" });
				return null;
			}
		} catch (Exception exp) {
			AppLogger.logError(loggerName, exp);
		}
		return null;
	}
}
