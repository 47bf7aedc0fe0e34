package com.zalrenex.maas360sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;

import app.logging.AppLogger;
import app.logging.CipherUtils;

import java.io.File;

/**
 * Keeps the SDK's own log files in line with the MaaS360 App: encryption, file permissions and
 * the log level the device security info carries.
 */
public final class MaaS360LogControllerUtils {

    public static final String LOG_TAG = MaaS360LogControllerUtils.class.getSimpleName();

    /** SDK logs are written encrypted while a MaaS360 App is installed. */
    public static void checkForLogEncryption(PackageInfo maasPackageInfo, Context context) {
        if (maasPackageInfo != null) {
            CipherUtils.sEncryptionEnabled = true;
        }
    }

    /** Log files stay readable and writable by this app only. */
    public static void resetLogFilePermissions(int maasVersionCode, String logDir, Context context) {
        File[] files = new File(logDir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.setReadable(false, false);
            file.setReadable(true, true);
            file.setWritable(false, false);
            file.setWritable(true, true);
        }
    }

    public static void handleLogLevelUpdate(MaaS360DeviceSecurityInfo deviceSecurityInfo) {
        if (deviceSecurityInfo != null) {
            AppLogger.logInfo(LOG_TAG, "Log level from MaaS360: " + deviceSecurityInfo.getLogLevel());
            AppLogger.setLogLevel(deviceSecurityInfo.getLogLevel());
        }
    }
}
