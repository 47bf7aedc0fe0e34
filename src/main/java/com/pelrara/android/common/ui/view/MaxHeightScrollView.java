/*
 * Caps a plain ScrollView's height at the maxHeight layout attribute by measuring with an AT_MOST
 * spec of that size in place of the parent's height spec; 0, the default, keeps normal measuring.
 * Touch events that make the base class throw IllegalArgumentException are logged and reported as
 * not consumed.
 */
package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.pelrara.android.common.ui.R;

import app.log.AppLogger;

public class MaxHeightScrollView extends ScrollView
{
	public int maxHeight;

	public MaxHeightScrollView(final Context context)
	{
		super(context);
	}

	public MaxHeightScrollView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		// Load the styled attributes and set their properties
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MaxHeightScrollView);
		try
		{
			// Read in whole pixels, falling back to 0 when the attribute is absent.
			maxHeight = attributes.getDimensionPixelSize(
					R.styleable.MaxHeightScrollView_maxHeight, 0);
		}
		finally
		{
			// Recycled in finally so the TypedArray is released even if reading throws.
			attributes.recycle();
		}
	}

	@Override
	public void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec)
	{
		int updatedHeightMeasureSpec = heightMeasureSpec;

		if (maxHeight > 0)
		{
			// Example: maxHeight 300 with content 500 px tall measures the view at 300; content
			// 120 px tall stays at 120.
			updatedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
					MeasureSpec.AT_MOST);
		}

		super.onMeasure(widthMeasureSpec, updatedHeightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
        try
        {
            return super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            AppLogger.fine(e);
            return false;
        }
	}
}
