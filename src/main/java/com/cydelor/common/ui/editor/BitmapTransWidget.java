/*
 * Wraps a bitmap as a transformable editor item whose width and height are the bitmap's own, so
 * text-size queries return the same values and setting a text size does nothing. draw paints the
 * bitmap through the item's matrix, clipped to the display rect when one is set. setFlip replaces
 * the bitmap with a mirrored copy and recycles the old one. That is why copy and clone give the
 * new item its own mutable bitmap copy before copyState transfers the transform state.
 */
package com.cydelor.common.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;

public class BitmapTransWidget extends TransformableItem {
	
	protected Paint paint = null;
	private Bitmap bitmap = null;
	

	public BitmapTransWidget(Context context, Bitmap bitmap) {
		super(context);
		
		// A null bitmap is rejected at construction, so every later method can read the bitmap
		// without checking.
		if (bitmap == null) {
			throw new NullPointerException();
		}
		
		this.bitmap = bitmap;
		
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public void setFixedTextSize(float size) {
		
	}

	@Override
	public void draw(Canvas canvas) {
		// The clip is set between save and restore so it does not stay on the shared canvas and
		// cut off items drawn after this one.
		canvas.save();
		
		RectF rect = getDisplayRect();
		if (rect != null) {
		    canvas.clipRect(rect);
		}
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
		canvas.drawBitmap(bitmap, getMatrix(), paint);
		
		canvas.restore();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The new item draws its own copy of the bitmap, since setFlip recycles the bitmap it
		// replaces.
		BitmapTransWidget value = new BitmapTransWidget(context, bitmap.copy(Bitmap.Config.ARGB_8888, true));
		
		copyState(this, value);
		
		return value;
	}

	@Override
	public int getTextHeight() {
		return getHeight();
	}

	@Override
	public int getTextWidth() {
		return getWidth();
	}

	@Override
	public void setFlip(boolean flipH, boolean flipV) {
		int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float sx = flipV ? -1 : 1;
        float sy = flipH ? -1 : 1;
        Matrix mx = new Matrix();
        // Scaling by -1 around the bitmap's centre mirrors it in place; pivoting at the origin
        // would move the image off the new bitmap of the same size.
        mx.postScale(sx, sy, w / 2f, h / 2f);
		
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawBitmap(bitmap, mx, null);
        
        Bitmap oldBitmap = bitmap;
        this.bitmap = bm;
        // The old bitmap is recycled only after the field points at the new one, so draw never
        // sees a recycled bitmap.
        oldBitmap.recycle();
	}

	@Override
	public TransformableItem copy() {
		// Same deep copy as clone, so a flip on either item cannot recycle a bitmap the other
		// still draws.
		BitmapTransWidget value = new BitmapTransWidget(context, bitmap.copy(Bitmap.Config.ARGB_8888, true));
		
		copyState(this, value);
		
		return value;
	}

}
