package com.ibm.android.sametime.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.log.AppLogger;

/**
 * A simple, empty View that consumes touch events when {@link #setConsumeTouches} is called.
 * Place this View over another View in a layout and make sure it fills the parent's size. It will be the
 * topmost View, therefore it will get the touch events before any other View.
 * When {@link #setConsumeTouches} is called with the argument being true, the touch events will NOT be
 * passed to Views that are behind this View. Therefore, calling the method with a false value restores
 * delivering the touch events the usual way. TouchFilterView consumes the touch events by inaction, "the void
 * eats them", not by using {@code onTouch()}.
 */

public class TouchFilterView extends View {

    public boolean consumeTouches;

	public TouchFilterView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When consumeTouches is true the event is reported as handled and the default View
		// handling is skipped, so views underneath never get it. When it is false, the default
		// handling decides.
		return consumeTouches || super.onTouchEvent(event);
	}	

	public TouchFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * When set to true, the touch events are consumed, i.e., not passed to Views that are behind this View.
	 */
	public void setConsumeTouches(boolean value) {
		// Only the flag changes. The next touch event reads it, so no redraw or re-layout is
		// needed.
		consumeTouches = value;
		AppLogger.fine("TouchFilterView consumes touch events: %b", value);
	}
	
	/**
	 * Returns the current status of touch consumption
	 */
	public boolean getConsumeTouches() {
		return consumeTouches;
	}
}
