/*
 * Holds a single shared Intent built from a custom action string.
 */
package app.logs;

import android.content.Intent;

public class LogExportIntent
{
    public static final Intent exportLogsIntent = new Intent("com.pelrara.mobileInstall.EXPORT_LOGS");
}
