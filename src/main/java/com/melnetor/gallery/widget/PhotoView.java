/*
 * An ImageView that replaces the standard drawing with its own (onDraw never calls super). It
 * draws one image inside a uniform padding and then adds an overlay that depends on its type.
 * Content arrives through onPrepareLoad (placeholder), onBitmapLoaded, or onBitmapFailed, which
 * decodes a square thumbnail from the path given to setPath. A drawable set on the ImageView
 * itself wins over both. In the normal type, a selected view is covered by a filled rectangle in
 * the bound color plus an optional check icon at its lower right. The delete type uses a wider
 * padding and draws the delete icon at the top right.
 */
package com.melnetor.gallery.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydelor.common.utils.DimenUtils;
import com.cydelor.common.utils.bitmap.BitmapUtils;
import com.cydelor.gallery.R;

public class PhotoView extends ImageView {

	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_DEL = 2;
	/**
	 * Static, so every instance shares these; init rewrites mDelPadding on each construction,
	 * while no code here assigns mNormalPadding, so it stays 0.
	 */
	private static int mNormalPadding;
	private static int mDelPadding;

	private int mType = TYPE_NORMAL;
	private String mPath;
	private int mBoundColor = Color.RED;
	private Drawable mCheckedDrawable = null;

	private Drawable mBmpDrawable = null;
	private Drawable mPlaceHolderDrawable = null;
	private Drawable mDelDrawable = null;

	/**
	 * Current inset on all four sides, chosen from mType by setPaddingWithType.
	 */
	private float mPadding = 0;
	private Paint mPaint = null;
	private boolean mSelect = false;

	/**
	 * Pixel offsets of the check icon from the bottom and right edges of the padded area.
	 */
	private int mCheckPaddingBottom = 0;
	private int mCheckPaddingRight =0;

	
	public PhotoView(Context context) {
		super(context);
		init(null, 0);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		mDelPadding = DimenUtils.dpToPx(getContext(), 5);
		mCheckPaddingBottom = DimenUtils.dpToPx(getContext(), 10);
		mCheckPaddingRight = DimenUtils.dpToPx(getContext(), 12.5f);
		
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PhotoView, defStyle, 0);
		mBoundColor = a.getColor(R.styleable.PhotoView_boundColor, mBoundColor);

		// The check icon is read only when the attribute is present; setCallback lets the drawable
		// ask this view to redraw.
		if (a.hasValue(R.styleable.PhotoView_checkedDrawable)) {
			mCheckedDrawable = a.getDrawable(R.styleable.PhotoView_checkedDrawable);
			mCheckedDrawable.setCallback(this);
		}

		a.recycle();

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		// mPadding is still 0 here, and with FILL style the stroke width has no effect on
		// drawRect.
		mPaint.setStrokeWidth(mPadding * 2);
		mPaint.setColor(mBoundColor);
		mPaint.setAntiAlias(true);

		setPaddingWithType();
		this.setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * An unknown type keeps the previous mPadding. Example: TYPE_DEL at density 2 gives 10px on
	 * every side.
	 */
	private void setPaddingWithType() {
		switch (mType) {
		case TYPE_DEL:
			mPadding = mDelPadding;
			break;
		case TYPE_NORMAL:
			mPadding = mNormalPadding;
			break;
		}
		setPadding((int) mPadding, (int) mPadding, (int) mPadding, (int) mPadding);
	}

	public int getBoundColor() {
		return mBoundColor;
	}

	public Drawable getCheckedDrawable() {
		return mCheckedDrawable;
	}

	// Falls back to decoding a square thumbnail from mPath when loading failed
	public void onBitmapFailed(Drawable errorDrawable) {
		try {
			// 从路径解码图片
			if (mPath != null) {
				// Decodes at 60dp square, so the thumbnail is small before any crop.
				int size = DimenUtils.dpToPx(getContext(), 60);
				Bitmap bitmap = BitmapUtils.decodePath(mPath, size, size);
				if (bitmap != null) {
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					if (w != h) {
						int min = Math.min(w, h);
						// Center crop to a square. Example: 60x40 gives min 40, x offset 10, y
						// offset 0, result 40x40.
						Bitmap cropped = Bitmap.createBitmap(bitmap, (w - min) / 2, (h - min) / 2, min, min);
						// The original can be recycled because w != h, so cropped is a separate
						// bitmap.
						bitmap.recycle();
						bitmap = cropped;
					}
					mBmpDrawable = new BitmapDrawable(bitmap);
					this.invalidate();
				}
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

	public void onBitmapLoaded(Bitmap bitmap) {
		mBmpDrawable = new BitmapDrawable(bitmap);
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A drawable set through the ImageView setters overwrites mBmpDrawable on every draw.
		if (getDrawable() != null) {
			mBmpDrawable = getDrawable();
		}

		// 设置图片的padding
		int boundWidth = (int) (this.getWidth() - mPadding - mPadding);
		int boundHeight = (int) (this.getHeight() - mPadding - mPadding);
		// With an identity matrix the drawable is fitted to the padded area and drawn; with a
		// non-identity matrix the bounds are left as they were.
		if (this.getImageMatrix().isIdentity()) {
			if (mBmpDrawable != null) {
				mBmpDrawable.setBounds((int) mPadding, (int) mPadding, (int) mPadding + boundWidth, (int) mPadding + boundHeight);
				mBmpDrawable.draw(canvas);
			} else if (mPlaceHolderDrawable != null) {
				mPlaceHolderDrawable.setBounds((int) mPadding, (int) mPadding, (int) mPadding + boundWidth, (int) mPadding + boundHeight);
				mPlaceHolderDrawable.draw(canvas);
			}
		} else {
			// ImageView.ScaleType may be MATRIX
			int sc = canvas.getSaveCount();
			canvas.save();
			canvas.translate(mPadding, mPadding);
			canvas.concat(getImageMatrix());
			if (mBmpDrawable != null) {
				mBmpDrawable.draw(canvas);
			} else if (mPlaceHolderDrawable != null) {
				mPlaceHolderDrawable.draw(canvas);
			}
			canvas.restoreToCount(sc);
		}

		// The selection overlay exists only in the normal type; the delete type shows its icon
		// whatever mSelect is.
		if (mType == TYPE_NORMAL) {
			if (mSelect) {
				canvas.drawRect(mPadding, mPadding, mPadding + boundWidth, mPadding + boundHeight, mPaint);
				if (mCheckedDrawable != null) {
					// Example: boundWidth 200, padding 0, right offset 25px, icon width 40 gives
					// cRight 175 and cLeft 135.
					int cBottom = (int) mPadding + boundHeight - mCheckPaddingBottom;
					int cRight = (int) mPadding + boundWidth - mCheckPaddingRight;
					int cTop = cBottom - mCheckedDrawable.getIntrinsicHeight();
					int cLeft = cRight - mCheckedDrawable.getIntrinsicWidth();
					mCheckedDrawable.setBounds(cLeft, cTop, cRight, cBottom);
					mCheckedDrawable.draw(canvas);
				}
			}
		} else if (mDelDrawable != null) {
			int width = mDelDrawable.getIntrinsicWidth();
			// Delete icon sits in the top-right corner of the view
			int left = (int) (mPadding * 2 + (boundWidth - width));
			int top = 0;
			int right = (int) (mPadding * 2 + boundWidth);
			int bottom = mDelDrawable.getIntrinsicHeight();
			mDelDrawable.setBounds(left, top, right, bottom);
			mDelDrawable.draw(canvas);
		}
	}

	/**
	 * Clearing mBmpDrawable lets the placeholder show, unless getDrawable() is non-null, which
	 * onDraw still prefers.
	 */
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		mPlaceHolderDrawable = placeHolderDrawable;
		mBmpDrawable = null;
		this.invalidate();
	}

	public void setBoundColor(int boundColor) {
		mBoundColor = boundColor;
		// No invalidate here, so the new color appears at the next redraw.
		mPaint.setColor(mBoundColor);
	}

	public void setCheckedDrawable(Drawable checkdrawable) {
		// Unlike the XML path, no callback is set and no redraw is requested.
		this.mCheckedDrawable = checkdrawable;
	}

	public void setDelDrawable(Drawable mDelDrawable) {
		this.mDelDrawable = mDelDrawable;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}

	/**
	 * Read only by onBitmapFailed, as its fallback source.
	 */
	public void setPath(String filePath) {
		this.mPath = filePath;
	}

	public void setSelect(boolean select) {
		mSelect = select;
		this.invalidate();
	}

	public void setType(int type) {
		mType = type;
		// Re-applies padding for the new type; a type other than the two constants keeps the old
		// padding.
		setPaddingWithType();
	}
}
