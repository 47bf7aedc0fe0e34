/*
 * Adds a background SSO check to an EditText. Each text change asks SdkManager whether a check is
 * due at the current time and, if so, starts a new thread that runs SyncRunnable, which calls
 * checkSso. A MaaS360SDKNotActivatedException, on the UI thread or in the worker, is logged at
 * debug level and otherwise ignored, so typing is never interrupted by an inactive SDK.
 */
package com.zalrenex.maas360sdk.external;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;

import app.logging.AppLogger;
import sdk.core.SdkManager;

public class MaaS360SSOEditText extends EditText {

    public static final String LOG_TAG = MaaS360SSOEditText.class.getSimpleName();

    public static String getLogTag() {
        return LOG_TAG;
    }

    public MaaS360SSOEditText(final Context context) {
        super(context);
    }

    public MaaS360SSOEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MaaS360SSOEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        // The base class updates the text before the check, so editing behaves normally whatever
        // the SDK state.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        try {
            final long currentTime = System.currentTimeMillis();
            if (SdkManager.getInstance(false).isSsoCheckDue(currentTime)) {
                // A fresh, unpooled thread is started for each change on which a check is due.
                final Thread startSync = new Thread(new SyncRunnable());
                startSync.start();
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logDebug(LOG_TAG, new String[]{e.getMessage()});
        }
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the view that started it
     * while the check runs.
     */
    public class SyncRunnable implements Runnable {

        @Override
        public void run() {
            try {
                SdkManager.getInstance(false).checkSso(false, true);
            } catch (final MaaS360SDKNotActivatedException e) {
                AppLogger.logDebug(MaaS360SSOEditText.getLogTag(), new String[]{e.getMessage()});
            }
        }

    }

}
