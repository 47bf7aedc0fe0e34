/*
 * Draws a bitmap as a filled circle whose diameter is the bitmap's shorter side, centred at
 * (radius, radius) from the canvas origin. There is an optional solid border ring and an optional
 * background disk. The constructors pass 0 for "no border" and "no background". The default border
 * colour is grey, but with width 0 the border is not drawn. The paint and shader are created on
 * the first draw and reused after that.
 */
package app.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.ibm.android.sametime.R;

public class CircleDrawable extends Drawable {
   public BitmapShader shader;
   public Bitmap bitmap;
   public Paint paint;
   /**
    * The shorter bitmap side. It also serves as the intrinsic width and height, so the drawable is
    * always square.
    */
   public float diameter;
   public int borderColor;
   public int borderWidth;
   public int backgroundColor;

   public CircleDrawable(Context context, Bitmap bitmap) {
      this(context, bitmap, 0);
   }

   public CircleDrawable(Context context, Bitmap bitmap, int strokeWidthRes) {
      this(context, bitmap, strokeWidthRes, R.color.HOLO_GREY_LIGHT);
   }

   public CircleDrawable(Context context, Bitmap bitmap, int strokeWidthRes, int strokeColorRes) {
      this(context, bitmap, strokeWidthRes, strokeColorRes, 0);
   }

   public CircleDrawable(Context context, Bitmap bitmap, int strokeWidthRes, int strokeColorRes, int backColorRes) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      this.bitmap = bitmap;
      this.diameter = (float)(width < height?width:height);
      Resources res = context.getResources();
      // The stroke width is read as a dimension resource, converted to pixels and truncated.
      this.borderWidth = strokeWidthRes == 0?0:(int)res.getDimension(strokeWidthRes);
      this.borderColor = res.getColor(strokeColorRes);
      this.backgroundColor = backColorRes == 0?0:res.getColor(backColorRes);
   }

   @Override
   public void draw(Canvas canvas) {
      int radius = (int)(this.diameter / 2.0F);
      if(this.paint == null) {
         this.paint = new Paint();
         this.paint.setAntiAlias(true);
         this.paint.setStyle(android.graphics.Paint.Style.FILL);
      }

      if(this.shader == null) {
         this.shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      }

      // The border is painted as a full circle, and the inner circles drawn after it are smaller
      // by borderWidth. With radius 50 and border 4, this leaves a ring 4 pixels wide around an
      // image of radius 46.
      if(this.borderWidth != 0) {
         this.paint.setShader(null);
         this.paint.setColor(this.borderColor);
         canvas.drawCircle((float)radius, (float)radius, (float)radius, this.paint);
      }

      if(this.backgroundColor != 0) {
         this.paint.setShader(null);
         this.paint.setColor(this.backgroundColor);
         canvas.drawCircle((float)radius, (float)radius, (float)(radius - this.borderWidth), this.paint);
      }
      // The CLAMP shader maps bitmap pixels from the origin, so the circle shows the top-left
      // square of a non-square bitmap.
      this.paint.setShader(this.shader);
      canvas.drawCircle((float)radius, (float)radius, (float)(radius - this.borderWidth), this.paint);

   }

   @Override
   public int getIntrinsicHeight() {
      return (int)this.diameter;
   }

   @Override
   public int getIntrinsicWidth() {
      return (int)this.diameter;
   }

   /**
    * Reports TRANSLUCENT because the corners outside the circle are left transparent.
    */
   @Override
   public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
   }

   /**
    * Alpha and colour filter requests are ignored, so the paint is never changed from outside.
    */
   @Override
   public void setAlpha(int alpha) {
   }

   @Override
   public void setColorFilter(ColorFilter cf) {
   }
}
