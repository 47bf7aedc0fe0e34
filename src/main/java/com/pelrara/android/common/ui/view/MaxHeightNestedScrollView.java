/*
 * Caps a NestedScrollView's height at a pixel limit read from the layout's maxHeight attribute, by
 * swapping the parent's height measure spec for an AT_MOST spec of that size before the base
 * measuring runs. A limit of 0, the default when the attribute is absent or the view is built from
 * code, leaves measuring unchanged. Touch handling logs an IllegalArgumentException from the base
 * class and reports the event as not consumed.
 */
package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import app.log.AppLogger;

import com.pelrara.android.common.ui.R;

public class MaxHeightNestedScrollView extends NestedScrollView
{
    /**
     * Public, so it can be changed after construction; the new value applies from the next measure
     * pass.
     */
    public int maxHeight;

    public MaxHeightNestedScrollView(final Context context)
    {
        super(context);
    }

    public MaxHeightNestedScrollView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // load the styled attributes and set their properties        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);        
        try
        {
            // Converts dp or sp in the attribute to whole pixels; 0 when the attribute is missing.
            maxHeight = attributes.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, 0);
        }
        finally
        {
            attributes.recycle();
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        int updatedHeightMeasureSpec = heightMeasureSpec;
        
        if(maxHeight > 0)
        {
            // The parent's spec is replaced, not combined: with maxHeight 400, content of 250 px
            // measures at 250 and content of 900 px at 400.
            updatedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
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
