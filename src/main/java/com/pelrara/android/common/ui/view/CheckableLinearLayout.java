/*
 * A LinearLayout that keeps a checked flag and reports it as the state_checked drawable state, so
 * state-list backgrounds follow setChecked and toggle.
 */
package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

	public boolean checked;

	public static final int[] CHECKED_STATE_SET = {
		android.R.attr.state_checked
	};

	public CheckableLinearLayout(Context context) {
		super(context);
		checked = false;
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		checked = false;
	}

	@Override public void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean mChecked) {
		checked = mChecked;
		// This makes the framework call onCreateDrawableState again; without it the drawables keep
		// their old look.
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The one extra slot holds the checked state that mergeDrawableStates may add.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

}
