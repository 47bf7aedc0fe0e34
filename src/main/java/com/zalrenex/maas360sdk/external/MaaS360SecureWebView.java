/*
 * A DLP web view that registers itself with the MaaS360SecureWebViewTracker singleton from each of
 * its three constructors, whether it is created in code or inflated from a layout.
 */
package com.zalrenex.maas360sdk.external;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPWebView;
import com.zalrenex.maas360sdk.util.MaaS360SecureWebViewTracker;

public class MaaS360SecureWebView extends MaaS360DLPWebView {

    public MaaS360SecureWebView(Context context) {
        super(context);
        // Registration follows the super call, so the tracker receives an already constructed
        // view.
        MaaS360SecureWebViewTracker.getInstance().trackWebView(this);
    }

    public MaaS360SecureWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MaaS360SecureWebViewTracker.getInstance().trackWebView(this);
    }

    public MaaS360SecureWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        MaaS360SecureWebViewTracker.getInstance().trackWebView(this);
    }
}
