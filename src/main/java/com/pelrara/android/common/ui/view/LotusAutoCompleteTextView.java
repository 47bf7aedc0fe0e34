package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.inputmethod.CompletionInfo;
import android.widget.CursorAdapter;
import android.widget.MultiAutoCompleteTextView;

/**
 * Extends {@link MultiAutoCompleteTextView} to take care of closing the cursor
 * that is used as the source for the autocompletion options once the view is
 * not displayed anymore.
 */
public class LotusAutoCompleteTextView extends MultiAutoCompleteTextView {

	public LotusAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LotusAutoCompleteTextView(Context context) {
		super(context);
	}

	@Override
	public void onCommitCompletion(CompletionInfo completion) {
		// Null completions are dropped here and never reach the superclass.
		if (null != completion) {
			super.onCommitCompletion(completion);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The cursor is closed only after the superclass has detached. Any non-null adapter must
		// be a CursorAdapter, or the cast fails.
		if(null != getAdapter()) {
			Cursor cursor = ((CursorAdapter) getAdapter()).getCursor();
			if(null != cursor){
			    cursor.close();
			}
		}
	}
}
