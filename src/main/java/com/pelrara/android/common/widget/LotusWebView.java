/*
 * A WebView that catches a NullPointerException from its window-focus callback, so a focus change
 * cannot crash the app.
 */
package com.pelrara.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LotusWebView extends WebView {

	public LotusWebView(Context context) {
		super(context);

	}

	public LotusWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public LotusWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Focus still reaches the WebView through super; only a NullPointerException is caught.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		try {
			super.onWindowFocusChanged(hasWindowFocus);
		} catch (NullPointerException npe) {
			// ignore a NullPointerException thrown by the WebView
		}

	}

}
