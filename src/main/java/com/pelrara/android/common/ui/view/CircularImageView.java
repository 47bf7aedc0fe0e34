package com.pelrara.android.common.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {

	// Variables.
	public boolean circular = true; // If our Drawable is circularized.
	public float inset = 0;
	public BitmapShader shader; // Shader for the bitmap if we're circular.
	public Paint paint; // Draw paint.

	/**
	 * Instantiates the CircularImageView.
	 * @param context The context to reference.
	 * @param attrs The attributes for the view.
	 * @param defStyle The style.
	 */
	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		// The inset comes from top padding only, read once here. Later padding changes do not move
		// the oval.
		inset = getPaddingTop();
	}

	/**
	 * Instantiates the CircularImageView.
	 * @param context The context to reference.
	 * @param attrs The attributes for the view.
	 */
	public CircularImageView(Context context, AttributeSet attrs) {
		super( context, attrs );
		inset = getPaddingTop();
	}

	/**
	 * Instantiates the CircularImageView.
	 * @param context The context to reference.
	 */
	public CircularImageView(Context context ) {
		super( context );
		inset = getPaddingTop();
	}

	public final void clearShader() {
		this.shader = null;
	}

	/**
	 * Extra inset of the drawn oval; always 0.
	 * @param outerWidth The width of the view.
	 * @return The extra inset in pixels.
	 */
	public final int getInset(int outerWidth) {
		return 0;
	}

	/**
	 * Draws the CircularImageView's Drawable to Canvas c.
	 * @param c Canvas to draw to.
	 */
	@Override
	public void onDraw( Canvas c ) {
		// If not circularized, render normally.
		if( !circular ) {
			super.onDraw( c );
			return;
		}
		// Both sides of the oval use the width, so the drawn circle is width by width whatever the
		// height.
		int w = this.getWidth();
		// Shader does not exist yet, so create it.
		if( this.shader == null ) {
			// Only a BitmapDrawable can be circularized; other drawables render normally.
			Drawable raw = this.getDrawable();
			if( raw != null && !( raw instanceof BitmapDrawable ) ) {
				super.onDraw( c );
				return;
			}
			BitmapDrawable d = (BitmapDrawable) raw;
			// Nothing to draw without a drawable.
			if( d == null ) {
				return;
			}
			// The bitmap to use.
			Bitmap b = d.getBitmap();
			// For example, a width of 100 and an inset of 10 give outerWidth 90. A 180x240 bitmap
			// then scales by 0.5, so its shorter side fills the circle.
			if (b == null) {
				return;
			}
			// The actual outer width we will use for drawing.
			float outerWidth = w - this.inset;
			// The matrix to transform our bitmap.
			Matrix m = new Matrix();
			// The scale to fill a square of outerWidth x outerWidth.
			float scale = outerWidth / Math.min( b.getWidth(), b.getHeight() );
			// The transform to scale.
			m.setScale( scale, scale );
			// The shader for the bitmap.
			this.shader = new BitmapShader( b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
			// We will use the matrix to scale as necessary.
			this.shader.setLocalMatrix( m );
		}
		// If our paint this.paint has not yet been created, do so now.
		if( this.paint == null ) {
			this.paint = new Paint();
			this.paint.setAntiAlias( true );
		}
		// Assign the paint to use our Shader.
		this.paint.setShader( this.shader );
		// The inset outline we will draw from.
		RectF r = new RectF( this.inset + getInset(w), this.inset + getInset(w), this.getWidth()-this.inset - getInset(w), this.getWidth()-this.inset - getInset(w));
		// Draw the oval.
		c.drawOval( r, this.paint );
	}

	@SuppressLint("NewApi")
	@Override
	public void setBackground(Drawable background) {
		super.setBackground( background );
	}

	@Override
	public void setImageBitmap( Bitmap bitmap ) {
		this.circular = true;
		this.clearShader();
		super.setImageBitmap( bitmap );
	}

	@Override
	public void setImageDrawable( Drawable drawable ) {
		this.circular = true;
		this.clearShader();
		super.setImageDrawable( drawable );
	}

	@Override
	public void setImageResource( int resId ) {
		// Resource images turn circular drawing off, so onDraw falls back to the plain ImageView
		// drawing.
		this.circular = false;
		this.clearShader();
		super.setImageResource( resId );
	}

	public void setClipToCircle(boolean b) {
	}

}
