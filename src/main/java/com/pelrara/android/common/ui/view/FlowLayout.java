package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Locale;

import text.bidi.BidiTextHelper;

/**
 * A RelativeLayout that lays out its children in wrapping rows.
 *
 */
public class FlowLayout extends RelativeLayout {
	/**
	 * Instantiate the FlowLayout.
	 * @param context Context to use.
	 * @param attrs The attributes for the Layout.
	 */
	public FlowLayout( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	@Override
	public void onLayout( boolean changed, int l, int t, int r, int b) {
		// Check if the locale is RTL (right-to-left)
		boolean isRTL = (BidiTextHelper.getLayoutDirection(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL);

		// Check if the FlowLayout has end gravity.
		boolean isRightGravity = (this.getGravity()==Gravity.END);

		// Set the alignment of the view.
		int alignLeft = (isRTL == isRightGravity) ? 1 : 0;

		// Initiate values for left padding and line top position
		int tabStop = alignLeft == 1 ? this.getWidth()-getPaddingLeft() : this.getWidth()-getPaddingRight();
		// alignLeft is 1 when RTL and end gravity agree. Only gravity exactly equal to END counts;
		// END combined with TOP does not.
		int lineTop = getPaddingTop();

		// Calculate layout of each child view.
		int count = this.getChildCount();
		for(int i = 0; i < count; i++){
			// Get the child view.
			View v = this.getChildAt(i);
			// Skip any hidden views.
			if( v.getVisibility() == View.GONE ) {
				// GONE children take no space in either pass.
				continue;
			}
			// Calculate the view sizes.
			int w = v.getMeasuredWidth();
			int h = v.getMeasuredHeight();
			// If the new view exceed the width limit, make a new row
			if(tabStop - w < (alignLeft==1? getPaddingRight() : getPaddingLeft())){
				tabStop = getWidth() - (alignLeft == 1 ? this.getPaddingLeft() : this.getPaddingRight());
				// A row advances by the height of the child that wraps, not the tallest child.
				// onMeasure uses the same rule, so the heights agree.
				lineTop += h;
			}
			// Set the edge values for the view
			if( alignLeft==1 ) {
				// Mirrors tabStop from the left. For example, with width 300, tabStop 290 and w
				// 50, the child spans 10 to 60.
				v.layout(this.getWidth() - tabStop, lineTop, this.getWidth() - (tabStop - w), lineTop + h);
			} else {
				v.layout(tabStop - w, lineTop, tabStop, lineTop + h);
			}
			// Increase the left padding value.
			tabStop -= w;
		}
	}

	@Override
	public void onMeasure( int wSpec, int hSpec) {
		// Measures the children, which gives the widths read below. The size set here is then
		// replaced.
		super.onMeasure( wSpec, hSpec );

		// Remember current view size.
		int w = MeasureSpec.getSize(wSpec);

		// Initiate values for left and top padding
		int tabStop = getPaddingLeft();
		int lineTop = getPaddingTop();

		// Keep a reference for last looped child view
		int h = 0;

		// Calculate child view sizes
		int count = this.getChildCount();
		for( int i = 0; i < count; i++ ) {
			// Get the view
			View v = this.getChildAt(i);
			// Skip if it is hidden
			if( v.getVisibility() == View.GONE ) {
				continue;
			}
			int cw = v.getMeasuredWidth();
			h = v.getMeasuredHeight();

			// If the view would exceed the width, we make a new row
			if(tabStop + cw + getPaddingRight() > w){
				tabStop = getPaddingLeft();
				lineTop += h;
			}
			// Increase "left padding" with our newly added view
			tabStop += cw;
		}

		// Merge everything together
		lineTop += h + getPaddingBottom();
		// The width always equals the spec size, whatever the measure mode.
		this.setMeasuredDimension(w, lineTop);
	}
}
