/*
 * WebView that restricts its text selection menu by calling applyDlpSettings at the end of each of
 * its three constructors.
 */
package com.zalrenex.maas360.android.dlpsdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import dlp.restrict.DlpSettings;

public class MaaS360DLPWebView extends WebView {
    public MaaS360DLPWebView(Context context) {
        super(context);
        applyDlpSettings();
    }

    /**
     * The menu items are disabled only while the default settings both restrict copy-paste and
     * report the policy as enforced. The SDK check is needed because
     * setDisabledActionModeMenuItems exists only from API level 24.
     */
    public final void applyDlpSettings() {
        // disables the share, web search and process text menu items
        if (DlpSettings.getDefaultInstance().isRestrictCopyPaste()
                && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isEnforced()
                && Build.VERSION.SDK_INT >= 24) {
            getSettings().setDisabledActionModeMenuItems(7);
        }
    }

    public MaaS360DLPWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDlpSettings();
    }

    public MaaS360DLPWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDlpSettings();
    }
}
