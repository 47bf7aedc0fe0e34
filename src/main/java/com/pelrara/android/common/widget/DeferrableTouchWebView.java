/*
 * A WebView whose touch input can be handed off: by default it handles touches itself, but with
 * direct handling off it declines them so another component can later pass them in through
 * handleTouch. An optional gesture detector gets first look at each event.
 */
package com.pelrara.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DeferrableTouchWebView extends WebView {

	public GestureDetector gestureDetector;
	public WebViewClient webViewClient = null;
	// setting this to false will turn on manual processing of touch events
	public boolean handleTouchDirectly = true;

	public DeferrableTouchWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public DeferrableTouchWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeferrableTouchWebView(Context context) {
		super(context);
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		super.setWebViewClient(client);
		webViewClient = client;
	}

	@Override
	public WebViewClient getWebViewClient() {
		// Returns the client stored by setWebViewClient, so it is null until that method is
		// called.
		return webViewClient;
	}

	public void setShouldHandleTouchEventsDirectly(boolean should) {
		handleTouchDirectly = should;
	}

	// forward touch handling to a gesture detector
	public boolean handleTouch(MotionEvent event) {
		// The || short-circuits, so when the detector consumes an event the WebView's own handling
		// is skipped for it.
		if (gestureDetector != null)
			return (gestureDetector.onTouchEvent(event) || super
					.onTouchEvent(event));
		else
			return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed, so handleTouch must be called by whoever
		// takes it over.
		if (handleTouchDirectly)
			return handleTouch(event);
		else
			return false;
	}

	@Override
	public int computeHorizontalScrollRange() {
		// Overriding this protected method as public lets outside code read the horizontal scroll
		// range.
		return super.computeHorizontalScrollRange();
	}

	public void setGestureDetector(GestureDetector g) {
		gestureDetector = g;
	}

}
