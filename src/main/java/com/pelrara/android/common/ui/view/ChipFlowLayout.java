/*
 * Places children left to right in rows that wrap at the available width. onMeasure works out each
 * child's position and stores it in that child's LayoutParams x and y; onLayout only places
 * children at those stored offsets, so it relies on a prior measure pass. The gap after a child is
 * its layout_spacing when positive, otherwise horizontalPadding. Each row starts below the
 * previous row's tallest child plus verticalPadding.
 */
package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelrara.android.common.ui.R;

import java.util.Locale;

import text.bidi.BidiTextHelper;

/**
 *
 * <p>Layout for displaying contact chips.</p>
 *
 */
public class ChipFlowLayout extends ViewGroup {

	/**
	 * When this is non-null, addView inserts new children before the current last child.
	 */
	@SuppressWarnings("unused")
	public EditText editText;
	public int horizontalPadding;
	public int verticalPadding;

	public ChipFlowLayout(Context context) {
		super(context);
	}

	public ChipFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChipFlowLayout);
		try {
			horizontalPadding = ta
					.getDimensionPixelSize(
							R.styleable.ChipFlowLayout_horizontalPadding,
							0);
			verticalPadding = ta.getDimensionPixelSize(
					R.styleable.ChipFlowLayout_verticalPadding,
					0);
		} finally {
			ta.recycle();
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			// The cast holds because checkLayoutParams accepts only this class and both
			// generateLayoutParams overloads produce it.
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// In RTL, x is mirrored from getWidth(). For example, with getWidth() 300, x 10 and
			// width 50, the child spans 240 to 290.
			if (BidiTextHelper.getLayoutDirection(Locale.getDefault()) != View.LAYOUT_DIRECTION_RTL) {
				child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
			} else {
				child.layout(getWidth() - (lp.x + child.getMeasuredWidth()), lp.y, getWidth() - lp.x, lp.y + child.getMeasuredHeight());
			}
		}
	}

	@Override
	public ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof ChipFlowLayout.LayoutParams;
	}

	@Override
	public void addView(View child) {
		if (editText != null && getChildCount() > 0) {
			// Inserting at count minus one keeps the last child last: with children [a, b, edit],
			// adding c gives [a, b, c, edit].
			addView(child, getChildCount() - 1);
		} else {
			super.addView(child);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int height = getPaddingTop();
		int width = getPaddingLeft();
		int maxw = 0;
		int maxh = 0;

		final int childCount = getChildCount();
		final int rwidth = getPaddingRight();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			final int childWidth = child.getMeasuredWidth();

			// Wrap test: with widthSize 300, right padding 10, a current x of 200 and a child 100
			// wide, 200 + 100 + 10 = 310 > 300, so the child starts a new row. A child too wide
			// even for an empty row also takes this branch; height then grows by verticalPadding
			// alone, and the child sits on its own row.
			if (width + childWidth + rwidth > widthSize) {
				height += maxh + verticalPadding;
				// maxw tracks the widest row end, trailing spacing included.
				maxw = Math.max(maxw, width);
				width = getPaddingLeft();
				maxh = 0;
			}
			// A layout_spacing of 0 cannot override the default, because only positive values
			// replace horizontalPadding.
			int s = horizontalPadding;
			if (lp.spacing > 0) {
				s = lp.spacing;
			}
			lp.x = width;
			lp.y = height;
			// The gap is added after every child, including the last in a row, so maxw extends one
			// gap past that row's last child.
			width += childWidth + s;
			maxh = Math.max(maxh, child.getMeasuredHeight());
		}

		// This closes the final row, which the loop never wraps.
		maxw = Math.max(maxw, width);
		height += maxh + getPaddingBottom();

		// resolveSize gives the spec's size under EXACTLY and caps the value at it under AT_MOST.
		width = resolveSize(maxw + rwidth, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Values in p are dropped, so converted params are WRAP_CONTENT with spacing 0.
		return generateDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		/**
		 * Offsets from the parent's top-left, written by onMeasure and read by onLayout.
		 */
		public int x;
		public int y;
		/**
		 * Pixel gap after this child; 0 means horizontalPadding is used instead.
		 */
		public int spacing;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			TypedArray ta =
					context.obtainStyledAttributes(attrs, R.styleable.ChipFlowLayout_LayoutParams);
			try {
				spacing = ta.getDimensionPixelSize(
						R.styleable.ChipFlowLayout_LayoutParams_layout_spacing, 0);
			} finally {
				ta.recycle();
			}
		}

		public LayoutParams(int w, int h) {
			super(w, h);
		}
	}
}
