package com.pelrara.android.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelrara.android.common.ui.R;

import app.ui.widget.TypefaceCache;

/**
 * An extended TextView that supports font family.
 **/
public class CustomFontTextView extends AppCompatTextView {
	/**
	 * Instantiates the CustomFontTextView.
	 * @param context The context to reference.
	 */
	public CustomFontTextView( Context context ) {
		// This constructor reads no font attributes. Call setCustomTypeface to choose a font.
		super( context );
	}
	/**
	 * Instantiates the CustomFontTextView.
	 * @param context The context to reference.
	 * @param attrs The attributes for the view.
	 */
	public CustomFontTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		this.applyFontAttributes( attrs );
	}

	/**
	 * Instantiates the CustomFontTextView.
	 * @param context The context to reference.
	 * @param attrs The attributes for the view.
	 * @param defStyle The style.
	 */
	public CustomFontTextView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		this.applyFontAttributes(attrs);
	}

	public final void applyFontAttributes( AttributeSet attrs ) {
		// The fontFamily attribute is read from this view's XML. When it is absent, null is passed
		// on.
		TypedArray a = this.getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.CustomFontTextView, 0, 0);
		String fontFamily = null;
		try {
			fontFamily = a.getString( R.styleable.CustomFontTextView_fontFamily );
		} finally {
			a.recycle();
		}
		this.setCustomTypeface( fontFamily );
	}

	@Override
	public void setTextAppearance(Context context, int resid) {
		super.setTextAppearance(context, resid);
		// Reads fontFamily from the same style resource, so a text appearance can also carry a
		// custom font.
		this.setCustomTypeface( this.readFontFamily( null, resid ) );
	}

	public final String readFontFamily( AttributeSet attrs, int resId ) {
		String fontFamily = null;
		TypedArray ta;
		// When attrs is given, resId is ignored.
		if( attrs != null ) {
			ta = this.getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.CustomFontTextView, 0, 0 );
		} else {
			ta = this.getContext().obtainStyledAttributes( resId, R.styleable.CustomFontTextView );
		}
		try {
			fontFamily = ta.getString( R.styleable.CustomFontTextView_fontFamily );
		} finally {
			// Recycled in finally so the TypedArray is released even if the read throws.
			ta.recycle();
		}
		return fontFamily;
	}

	public void setCustomTypeface( int resId ) {
		this.setCustomTypeface( this.readFontFamily( null, resId ) );
	}

	public void setCustomTypeface( String fontFamily ) {
		Typeface tf = TypefaceCache.getInstance().getTypeface( this.getContext(), fontFamily );
		// A null typeface keeps the current one, so an unknown or missing family leaves the text
		// unchanged.
		if( tf!=null ) {
			this.setTypeface( tf );
		}
	}

}
