/*
 * Wraps one transformable item with up to four corner icons and turns touch input into moves,
 * scales, rotations and icon actions. Icon screen positions come from mapping the local corners
 * set by updateCorners through the item's matrix in updateIconPositions. So after setBounds,
 * setText or setTypeface, updateCorners must run before updateIconPositions. A single finger on
 * the body drags the item, and on the top-left icon it scales and rotates about the item centre.
 * Two fingers move, pinch and twist. Taps on the other icons remove, copy or flip the item. When a
 * gesture ends, clampScale and clampPosition keep the item within a size range and partly inside
 * its display rect.
 */
package com.cydelor.common.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.cydelor.common.utils.DimenUtils;
import com.cydelor.common.utils.LogUtils;

public class CtrlTransWidget {
	
	/**
	 * Last pointer position used as the base for the next move delta; in single touch it is
	 * updated on every move.
	 */
	private float firstTouchX;
	private float firstTouchY;
	/**
	 * In single touch this holds the down position, so travel on release measures the whole
	 * gesture; in two-finger touch it is the second pointer's last position.
	 */
	private float secondTouchX;
	private float secondTouchY;

	/**
	 * Alignment code for layoutWithin: 0 top, 1 left, 2 right, 3 bottom, any other value centre,
	 * which is the default of 4.
	 */
	private int alignment;
	private boolean alignInset;
	
	OnWidgetActionListener listener = null;
	
	private Context context = null;
	private TransformableItem widget = null;
	private int touchSlop = 0;
	private boolean dragging = false;
	private boolean transforming = false;
	private boolean bottomRightPressed = false;
	private boolean topRightPressed = false;
	private boolean bottomLeftPressed = false;
	private Bitmap topLeftIcon = null;
	private float topLeftX = 0.0f;
	private float topLeftY = 0.0f;
	private Bitmap bottomRightIcon = null;
	private float bottomRightX = 0.0f;
	private float bottomRightY = 0.0f;
	private Bitmap topRightIcon = null;
	private float topRightX = 0.0f;
	private float topRightY = 0.0f;
	private Bitmap bottomLeftIcon = null;
	private float bottomLeftX = 0.0f;
	private float bottomLeftY = 0.0f;
	/**
	 * Half the widest icon width, computed lazily; zero until computeHandleRadius finds an icon.
	 */
	private float handleRadius;
	/**
	 * Bounds on half the item's mapped diagonal, enforced by clampScale; both are set in
	 * layoutWithin.
	 */
	private float minRadius;
	private float maxRadius;
	private Paint strokePaint = null;
	private int strokeColor;
	private boolean iconsVisible = false;
	
	/**
	 * Cleared after layoutWithin first places the item, so later layouts keep the user's position.
	 */
	private boolean needsInitialCenter = true;
	
	private boolean limitScale = false;
	
	private RectF bounds = null;
	
	/**
	 * The four local corners as x,y pairs: (w,h), (w,0), (0,0), (0,h); dstPoints holds them after
	 * mapping through the item matrix.
	 */
	private float[] srcPoints = new float[8];
	private float[] dstPoints = new float[8];
	/**
	 * The same four corners stored twice: first in order 0,1,2,3, then in order 0,3,2,1.
	 */
	private float[] srcMatrixPoints = new float[16];
	private float[] dstMatrixPoints = new float[16];
	
	CtrlTransWidget(Context context, Bitmap topLeftIcon, Bitmap bottomRightIcon, Bitmap topRightIcon, Bitmap bottomLeftIcon) {
		this.context = context;
		this.topLeftIcon = topLeftIcon;
		this.bottomRightIcon = bottomRightIcon;
		this.topRightIcon=topRightIcon;
		this.bottomLeftIcon = bottomLeftIcon;
		// Touch slop of 10dp both enlarges each icon's hit area and is the maximum travel for a
		// release to count as a tap.
		this.touchSlop = DimenUtils.dpToPx(context, 10);
		this.strokePaint = new Paint();
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeWidth(3);
		this.strokePaint.setColor(0xFFFFFFFF);
		
		this.alignment = 4;
		this.alignInset = false;
	}
	
	/**
	 * Maps the corner points through the widget matrix and moves the icons onto them.
	 */
	void updateIconPositions() {
		if (widget == null) {
			return;
		}
		
		// dstPoints indices follow srcPoints: the top-left icon centres on the mapped (w,h)
		// corner, the top-right icon on (w,0), the bottom-right icon on (0,0) and the bottom-left
		// icon on (0,h). Half the icon size is subtracted so the bitmap's top-left lands where its
		// centre should be on that corner.
		widget.getMatrix().mapPoints(dstPoints, srcPoints);
		widget.getMatrix().mapPoints(dstMatrixPoints, srcMatrixPoints);
		
		if (topLeftIcon != null) {
			topLeftX = dstPoints[0];
			topLeftY = dstPoints[1];
			topLeftX -= (float) topLeftIcon.getWidth() / 2;
			topLeftY -= (float) topLeftIcon.getHeight() / 2;
		}
		if (bottomRightIcon != null) {
			bottomRightX = dstPoints[4];
			bottomRightY = dstPoints[5];
			bottomRightX -= (float) bottomRightIcon.getWidth() / 2;
			bottomRightY -= (float) bottomRightIcon.getHeight() / 2;
		}
		if (topRightIcon != null) {
			topRightX = dstPoints[2];
			topRightY = dstPoints[3];
			topRightX -= (float) topRightIcon.getWidth() / 2;
			topRightY -= (float) topRightIcon.getHeight() / 2;
		}
		if (bottomLeftIcon != null) {
			bottomLeftX = dstPoints[6];
			bottomLeftY = dstPoints[7];
			bottomLeftX -= (float) bottomLeftIcon.getWidth() / 2;
			bottomLeftY -= (float) bottomLeftIcon.getHeight() / 2;
		}
	}
	
	/**
	 * Keeps part of the item inside the display rect. Horizontally, when the rect is wider than
	 * the item, the centre may not pass either edge. Otherwise the item's right edge may not go
	 * left of the rect centre, and its left edge may not go right of it. Vertically, the item's
	 * top edge may not rise above the rect's top, nor its bottom edge fall below the rect's
	 * bottom. Example: rect 0..1080 wide, item 400 wide with centre at -300, gives delta 300, so
	 * the centre moves onto the left edge.
	 */
	private void clampPosition() {
		if (widget == null || widget.getDisplayRect() == null) {
			return;
		}

		boolean changed = false;
		float dx = 0;
		float dy = 0;
		float delta = 0;
		// getTextWidth returns an int, so the half width is rounded down before the float
		// subtraction.
		delta = widget.getDisplayRect().left + widget.getDisplayRect().width()/2 - (widget.getCenterX() + widget.getTextWidth()/2);
		if (widget.getDisplayRect().width() > widget.getTextWidth()) {
			delta = widget.getDisplayRect().left - widget.getCenterX();
		}
		if (delta > 0) {
			changed = true;
			dx = delta;
		}
		
		delta = widget.getDisplayRect().right - widget.getDisplayRect().width()/2 - (widget.getCenterX() - widget.getTextWidth()/2);
		if (widget.getDisplayRect().width() > widget.getTextWidth()) {
			delta = widget.getDisplayRect().right - widget.getCenterX();
		}
		// A later violation overwrites dx or dy from an earlier check instead of adding to it, so
		// only one correction per axis is applied.
		if (delta < 0) {
			changed = true;
			dx = delta;
		}
		
		delta = widget.getDisplayRect().top - widget.getCenterY() + widget.getTextHeight()/2;
		if (delta > 0) {
			changed = true;
			dy = delta;
		}
		
		delta = widget.getDisplayRect().bottom - widget.getCenterY() - widget.getTextHeight()/2;
		if (delta < 0) {
			changed = true;
			dy = delta;
		}
		
		if (changed) {
			widget.translate(dx, dy);
		}
	}
	
	/**
	 * Measures half the distance between the mapped (w,h) and (0,0) corners, which is half the
	 * diagonal, and rescales uniformly into [minRadius, maxRadius]. Example: half diagonal 20 with
	 * minRadius 50 gives scale 2.5. Does nothing unless limitScale is set.
	 */
	private void clampScale() {
		if (!limitScale) {
			return;
		}
		
		if (widget == null) {
			return;
		}
		
		widget.getMatrix().mapPoints(dstPoints, srcPoints);
		float x0 = dstPoints[0];
		float y0 = dstPoints[1];
		float x2 = dstPoints[4];
		float y2 = dstPoints[5];
		float dx = x2 - x0;
		float dy = y2 - y0;
		double radius = Math.sqrt(dx * dx + dy * dy) / 2.0;
		
		if (radius < minRadius) {
			float scale = (float) (minRadius / radius);
			widget.scale(scale, scale);
			widget.getMatrix().mapPoints(dstMatrixPoints, srcMatrixPoints);
		}
		else if (radius > maxRadius) {
			float scale = (float) (maxRadius / radius);
			widget.scale(scale, scale);
			widget.getMatrix().mapPoints(dstMatrixPoints, srcMatrixPoints);
		}
	}
	
	/**
	 * Returns the cached value once non-zero; otherwise the largest icon half-width wins, e.g.
	 * icons 48 and 64 wide give 32. It stays zero when every icon is null.
	 */
	private float computeHandleRadius() {
		if (handleRadius != 0)
			return handleRadius;
		if(topLeftIcon != null && topLeftIcon.getWidth() > handleRadius * 2){
			handleRadius = topLeftIcon.getWidth() / 2.0f;
		}
		if (topRightIcon != null && topRightIcon.getWidth() > handleRadius * 2) {
			handleRadius = topRightIcon.getWidth() / 2.0f;
		}
		if (bottomLeftIcon != null && bottomLeftIcon.getWidth() > handleRadius * 2) {
			handleRadius = bottomLeftIcon.getWidth() / 2.0f;
		}
		if (bottomRightIcon != null && bottomRightIcon.getWidth() > handleRadius * 2) {
			handleRadius = bottomRightIcon.getWidth() / 2.0f;
		}
		return handleRadius;
	}
	
	/**
	 * Rebuilds the local corner points from the item's current size, so it must run after the size
	 * changes (bounds, text, typeface). The icon positions set here are provisional until
	 * updateIconPositions maps the corners.
	 */
	private void updateCorners() {
		if (widget == null || !widget.hasDisplayRect()) {
			return;
		}
		
		float lx = widget.getWidth();
		float ly = widget.getHeight();
		
		if (topLeftIcon != null) {
			topLeftX = lx - (float) topLeftIcon.getWidth() / 2;
			topLeftY = ly - (float) topLeftIcon.getHeight() / 2;
		}
		
		if (bottomRightIcon != null) {
			bottomRightX = -(float) bottomRightIcon.getWidth() / 2;
			bottomRightY = -(float) bottomRightIcon.getHeight() / 2;
		}
		if (topRightIcon != null) {
			topRightX = -(float) topRightIcon.getWidth() / 2;
			topRightY = -(float) topRightIcon.getHeight() / 2;
		}
		
		if (bottomLeftIcon != null) {
			bottomLeftX = -(float) bottomLeftIcon.getWidth() / 2;
			bottomLeftY = -(float) bottomLeftIcon.getHeight() / 2;
		}
		
		srcPoints[0] = lx;
		srcPoints[1] = ly;
		srcPoints[2] = lx;
		srcPoints[3] = 0;
		srcPoints[4] = 0;
		srcPoints[5] = 0;
		srcPoints[6] = 0;
		srcPoints[7] = ly;
		
		srcMatrixPoints[0] = srcMatrixPoints[8] = srcPoints[0];
		srcMatrixPoints[1] = srcMatrixPoints[9] = srcPoints[1];
		srcMatrixPoints[2] = srcMatrixPoints[14] = srcPoints[2];
		srcMatrixPoints[3] = srcMatrixPoints[15] = srcPoints[3];
		srcMatrixPoints[4] = srcMatrixPoints[12] = srcPoints[4];
		srcMatrixPoints[5] = srcMatrixPoints[13] = srcPoints[5];
		srcMatrixPoints[6] = srcMatrixPoints[10] = srcPoints[6];
		srcMatrixPoints[7] = srcMatrixPoints[11] = srcPoints[7];
	}
	
	/**
	 * Builds a controller with the same icons and layout flags around a copy of the item.
	 * needsInitialCenter is copied, so an already placed original is not re-centred by
	 * layoutWithin. The display rect is copied after layout, and corners are rebuilt before
	 * clamping and icon placement. The listener object is shared, not copied.
	 */
	public CtrlTransWidget clone() {
		CtrlTransWidget clonedWidget = new CtrlTransWidget(context, topLeftIcon, bottomRightIcon, topRightIcon, bottomLeftIcon);
		clonedWidget.needsInitialCenter = needsInitialCenter;
		clonedWidget.alignInset = this.alignInset;
		clonedWidget.alignment = this.alignment;
		clonedWidget.limitScale = this.limitScale;

		if(widget != null){
			clonedWidget.widget = widget.copy();
		}
		
		clonedWidget.layoutWithin(bounds, clonedWidget.alignment, clonedWidget.alignInset);

		if (widget != null && widget.getDisplayRect() != null) {
			RectF rectF = widget.getDisplayRect();
			if (clonedWidget.widget != null) {
				clonedWidget.widget.setDisplayRect(rectF);
				clonedWidget.updateCorners();
			}
		}
		
		clonedWidget.listener = this.listener;
		clonedWidget.strokeColor = this.strokeColor;
		clonedWidget.strokePaint.setColor(clonedWidget.strokeColor);
		clonedWidget.clampPosition();
		clonedWidget.updateIconPositions();
		
		return clonedWidget;
	}
	
	
	/**
	 * Only one- and two-pointer events are handled; any other pointer count returns false so the
	 * event is not consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() == 1) {
			if (widget == null) {
				return false;
			}

			switch (event.getAction()) {
	    	    case MotionEvent.ACTION_DOWN:
					LogUtils.d("CtrlTransWidget", "single touch=action down");
					firstTouchX = event.getX();
					secondTouchX = firstTouchX;
					firstTouchY = event.getY();
					secondTouchY = firstTouchY;
					// Icons are hit-tested in a fixed order (top-left, bottom-right, top-right,
					// bottom-left), each over its bitmap enlarged by touchSlop on all sides; the
					// first hit wins, and the body is tried only when no icon matched.
					if (iconsVisible && topLeftIcon != null && firstTouchX > topLeftX - touchSlop && firstTouchX < topLeftX + topLeftIcon.getWidth() + touchSlop && firstTouchY > topLeftY - touchSlop && firstTouchY < topLeftY + topLeftIcon.getHeight() + touchSlop) {
						transforming = true;
					}
					else if (iconsVisible && bottomRightIcon != null && firstTouchX > bottomRightX - touchSlop && firstTouchX < bottomRightX + bottomRightIcon.getWidth() + touchSlop && firstTouchY > bottomRightY - touchSlop && firstTouchY < bottomRightY + bottomRightIcon.getHeight() + touchSlop) {
						bottomRightPressed = true;
					}
					else if (iconsVisible && topRightIcon != null && firstTouchX > topRightX - touchSlop && firstTouchX < topRightX + topRightIcon.getWidth() + touchSlop && firstTouchY > topRightY - touchSlop && firstTouchY < topRightY + topRightIcon.getHeight() + touchSlop) {
						topRightPressed = true;
					}
					else if (iconsVisible && bottomLeftIcon != null && firstTouchX > bottomLeftX - touchSlop && firstTouchX < bottomLeftX + bottomLeftIcon.getWidth() + touchSlop && firstTouchY > bottomLeftY - touchSlop && firstTouchY < bottomLeftY + bottomLeftIcon.getHeight() + touchSlop) {
						bottomLeftPressed = true;
					}
					else {
						if (widget.containsPoint(firstTouchX, firstTouchY)) {
							dragging = true;
						}else{
							Log.e("ggg", "mTouch=" + dragging);
							return false;
						}

					}
					return true;
	    	    case MotionEvent.ACTION_MOVE:
					LogUtils.d("CtrlTransWidget", "single touch=action move");
					// While a remove, copy or flip icon is held, moves are consumed but change
					// nothing; the action is decided on release.
					if (bottomRightPressed || topRightPressed || bottomLeftPressed) {
						return true;
					}

					float dx = event.getX() - firstTouchX;
					float dy = event.getY() - firstTouchY;
	    	    	
					boolean touched = false;
					Log.e("ggg", "mTouch=" + dragging);
					if (dragging) {
						widget.translate(dx, dy);
						
						topLeftX += dx;
						topLeftY += dy;
						touched = true;
					} else if (transforming) {
						topLeftX += dx;
						topLeftY += dy;

						float x = event.getX();
						float y = event.getY();
						float scale = 0;
						if (widget != null) {
							// Scale is the ratio of the finger's distances from the item centre
							// after and before the move. Example: centre (100,100), touch moves
							// from (160,180) to (220,260), so distances 100 and 200 give scale 2.
							double radiusi = Math.sqrt((firstTouchX - widget.getCenterX()) * (firstTouchX - widget.getCenterX()) + (firstTouchY - widget.getCenterY()) * (firstTouchY - widget.getCenterY()));
							double radiusf = Math.sqrt((x - widget.getCenterX()) * (x - widget.getCenterX()) + (y - widget.getCenterY()) * (y - widget.getCenterY()));

							scale = (float) (radiusf / radiusi);
						}
						widget.scale(scale, scale);

						float angle = 0.0f;
						x = event.getX();
						y = event.getY();
						if (widget != null) {
							// atan covers only half a turn, so PI is added when the x offset is
							// negative to get the full-circle direction. Example: from (200,100)
							// to (100,200) about centre (100,100), the start is 0 and the end is
							// atan(+infinity) = PI/2, so the item rotates by 90 degrees.
							double angleStart = Math.atan((double) (firstTouchY - widget.getCenterY()) / (firstTouchX - widget.getCenterX()));
							if (firstTouchX - widget.getCenterX() < 0) {
								angleStart += Math.PI;
							}
							double angleEnd = Math.atan((double) (y - widget.getCenterY()) / (x - widget.getCenterX()));
							if (x - widget.getCenterX() < 0) {
								angleEnd += Math.PI;
							}

							angle = (float) ((angleEnd - angleStart) * 180 / Math.PI);
						}
						widget.rotate(angle);
						
						touched = true;
					}
	    	    	
	    	    	widget.getMatrix().mapPoints(dstMatrixPoints, srcMatrixPoints);
					// The base moves to the current point so each move applies only the change
					// since the previous event.
					firstTouchX = event.getX();
					firstTouchY = event.getY();
					
	    	    	updateIconPositions();
	    	    	return touched;
	    	    case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					LogUtils.d("CtrlTransWidget", "single touch=action up or action cancel");
					// Travel is measured from the down position held in secondTouch, so both axes
					// must stay under touchSlop for the release to count as a tap.
					float travelX = Math.abs(event.getX() - secondTouchX);
					float travelY = Math.abs(event.getY() - secondTouchY);
					
					boolean ret = false;
					// A tap on the item body, with no real drag, is reported as a click to the
					// listener.
					if (dragging && travelX < touchSlop && travelY < touchSlop) {
						if (listener != null) {
							((CtrlTransEditorView)listener).notifyWidgetClick(this);
						}
					}
					// Clamping only runs after a drag or transform, so a tap on a corner icon
					// leaves the size and position as they are.
					if (dragging || transforming) {
						dragging = false;
						transforming = false;
						
	    	    		clampScale();
	    	    		clampPosition();
						updateIconPositions();
						ret = true;
					}
					if (bottomRightPressed) {
						bottomRightPressed = false;

						if (travelX < touchSlop && travelY < touchSlop) {
							if (listener != null) {
								((CtrlTransEditorView)listener).removeWidget(this);
							}
						}
						
						ret = true;
					}
					
					if (topRightPressed) {
						topRightPressed = false;

						if (travelX < touchSlop && travelY < touchSlop) {
							if (listener != null) {
								((CtrlTransEditorView)listener).copyWidget(this);
							}
						}
						
						ret = true;
					}
					
					
					if (bottomLeftPressed) {
						bottomLeftPressed = false;
						
						// A tap on the bottom-left icon flips the item; a release after moving off
						// the icon does nothing.
						if (travelX < touchSlop && travelY < touchSlop) {
							widget.setFlip(false, true);
						}
						
						ret = true;
					}

					Log.e("ggg", "mTouch=" + dragging);
					return ret;
	    	    default:
	    	    	break;
	    	}
	    	
	    	return false;
		}
		else if (event.getPointerCount() == 2) {
			if (widget == null) {
				return false;
			}
			// A second finger cancels any single-finger drag so the pinch alone controls the item.
			dragging = false;
			
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_POINTER_DOWN:
					LogUtils.d("CtrlTransWidget", "multi touch=action down");
	        		firstTouchX = event.getX(0);
	        		firstTouchY = event.getY(0);
	        		secondTouchX = event.getX(1);
	        		secondTouchY = event.getY(1);
	                break;
	            case MotionEvent.ACTION_MOVE:
					LogUtils.d("CtrlTransWidget", "multi touch=action move");
					float fx0 = event.getX(0);
					float fy0 = event.getY(0);
					float fx1 = event.getX(1);
					float fy1 = event.getY(1);

					// Translation is the average of the two fingers' movements; fingers moving by
					// (10,0) and (30,0) shift the item by (20,0).
					float translateX = (fx0 - firstTouchX + fx1 - secondTouchX) / 2.0f;
					float translateY = (fy0 - firstTouchY + fy1 - secondTouchY) / 2.0f;
					widget.translate(translateX, translateY);
					
					double distBefore = Math.sqrt((firstTouchX -  secondTouchX)*(firstTouchX -  secondTouchX) + (firstTouchY - secondTouchY)*(firstTouchY - secondTouchY));//得到欧氏距离，两个触点的距离
					double distAfter = Math.sqrt((fx0 - fx1)*(fx0 - fx1) + (fy0 - fy1)*(fy0 - fy1));
					
					// Pinch scale is the ratio of the finger distances; moving from 100 apart to
					// 150 apart scales by 1.5.
					float scale = (float) (distAfter / distBefore);
					widget.scale(scale, scale);
					
					// Rotation is the change in direction of the line from the second finger to
					// the first, made full-circle by adding PI when its x offset is negative.
					double angleStart = Math.atan((double) (firstTouchY - secondTouchY) / (firstTouchX - secondTouchX));
					if ((firstTouchX - secondTouchX) < 0) {
						angleStart += Math.PI;
					}
					double angleEnd = Math.atan((fy0 - fy1) / (double) (fx0 - fx1));
					if ((fx0 - fx1) < 0) {
						angleEnd += Math.PI;
					}
					float angle = (float) ((angleEnd - angleStart) * 180 / Math.PI);
					widget.rotate(angle);
					
					widget.getMatrix().mapPoints(dstMatrixPoints, srcMatrixPoints);
					
					this.firstTouchX = fx0;
					this.firstTouchY = fy0;
					this.secondTouchX = fx1;
					this.secondTouchY = fy1;
	                break;
				case MotionEvent.ACTION_POINTER_UP:
					LogUtils.d("CtrlTransWidget", "multi touch=action up");
					// Clamping waits until a finger lifts so the pinch is not fought while it is
					// in progress.
					clampScale();
					clampPosition();
					updateIconPositions();
	                break;
	        }
	        
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The item is drawn first so the icons appear on top; icons are drawn only while iconsVisible
	 * is set.
	 */
	public void draw(Canvas canvas) {
		if (widget == null) {
			return;
		}
		
		widget.draw(canvas);
		
		if (iconsVisible && topLeftIcon != null) {
			canvas.drawBitmap(topLeftIcon, topLeftX, topLeftY, null);
		}
		if (iconsVisible && bottomRightIcon != null) {
			canvas.drawBitmap(bottomRightIcon, bottomRightX, bottomRightY, null);
		}
		if (iconsVisible && topRightIcon != null) {
			canvas.drawBitmap(topRightIcon, topRightX, topRightY, null);
		}
		if (iconsVisible && bottomLeftIcon != null) {
			canvas.drawBitmap(bottomLeftIcon, bottomLeftX, bottomLeftY, null);
		}
	}
	
	public interface OnWidgetActionListener {
		
	}

	public TransformableItem getWidget() {
		return widget;
	}
	
	public void setWidgetAlpha(int alpha) {
		if (null == widget) {
			return;
		}
		
		widget.setColor2(alpha);
	}

	public void setWidget(TransformableItem widget) {
		this.widget = widget;
	}
	
	public void setAlignment(RectF bounds, int alignment) {
		layoutWithin(bounds, alignment, this.alignInset);
	}
	
	/**
	 * Returns early when the bounds or the item's display rect are missing, so nothing is stored.
	 * The first successful call moves the item centre to a point chosen by alignment, 10dp from
	 * the chosen side plus another 10dp when alignCenter is set. Every call then recomputes the
	 * scale limits from the bounds' half-diagonal.
	 */
	public void layoutWithin(RectF bounds, int alignment, boolean alignCenter) {
		if (bounds == null || widget == null || !widget.hasDisplayRect()) {
			return;
		}
		
		this.alignment = alignment;
		this.alignInset = alignCenter;
		this.bounds = bounds;

		if (needsInitialCenter && widget.hasDisplayRect()) {
			PointF pt = null;
			if (widget == null) {
				pt = new PointF(0, 0);
			}
			else {
				final int margin = DimenUtils.dpToPx(context, 10);
				final int inset = DimenUtils.dpToPx(context, 10);
				float x = 0;
				float y = 0;
				switch (alignment) {
				case 0: // top
					x = bounds.centerX();
					y = margin + widget.getCenterY();
					if (alignCenter) {
						y += inset;
					}
					break;
				case 1: // left
					x = margin + widget.getCenterX();
					y = bounds.centerY();
					if (alignCenter) {
						x += inset;
					}
					break;
				case 2: // right
					// Right and bottom placement measure from bounds.width() and bounds.height(),
					// not from bounds.right and bounds.bottom, so they assume bounds start at the
					// origin.
					x = bounds.width() - margin - widget.getCenterX();
					y = bounds.centerY();
					if (alignCenter) {
						x -= inset;
					}
					break;
				case 3: // bottom
					x = bounds.centerX();
					y = bounds.height() - margin - widget.getCenterY();
					if (alignCenter) {
						y -= inset;
					}
					break;
				default: // center
					x = bounds.centerX();
					y = bounds.centerY();
					if (alignCenter) {
						x += inset;
						y += inset;
					}
					break;
				}
				pt = new PointF(x, y);
			}
			
			widget.translate(pt.x - widget.getCenterX(), pt.y - widget.getCenterY());
			needsInitialCenter = false;
		}
		
		widget.getMatrix().mapPoints(dstMatrixPoints, srcMatrixPoints);
		
		double radius = Math.sqrt(bounds.width() * bounds.width() + bounds.height() * bounds.height()) / 2;
		// With icons, the minimum is the handle radius; otherwise it is 10% of the half-diagonal.
		// Example: 600x800 bounds give a half-diagonal of 500, so minRadius is 50 and maxRadius is
		// 500.
		minRadius = computeHandleRadius()!=0 ? computeHandleRadius() : (float)(radius*0.1);
		maxRadius = (float)(radius*1.0);
		
		updateIconPositions();
	}

	/**
	 * Set the displayed bounds.
	 * 
	 * @param bounds the displayed bounds
	 */
	public void setBounds(RectF bounds) {
		if (widget == null) {
			return;
		}
		
		widget.setDisplayRect(bounds);
		// The corners are rebuilt from the new size but icons are not remapped here; a later
		// layout or gesture places them.
		updateCorners();
	}
	
	void setText(String text) {
		if (widget == null || widget.getDisplayRect() == null) {
			return;
		}
		
		// Empty text removes the controller through the listener. Without a listener, the text is
		// left unchanged and only the layout is refreshed.
		if (TextUtils.isEmpty(text)) {
			if (listener != null) {
				((CtrlTransEditorView) listener).removeWidget(this);
				return;
			}
		} else {
			widget.setText(text);
		}
		
		updateCorners();
		clampPosition();
		updateIconPositions();
	}
	
	public void setTypeface(Typeface typeface) {
		if (widget == null) {
			return;
		}
		
		widget.setTypeface(typeface);
		updateCorners();
		updateIconPositions();
		clampPosition();
	}
	
	public void setIconsVisible(boolean visible, boolean requestLayout) {
		// With no icons at all, visibility is forced off, so the icon hit tests and drawing stay
		// inactive.
		if (topRightIcon == null && topLeftIcon == null
				&& bottomRightIcon == null && bottomLeftIcon == null) {
			iconsVisible = false;
		} else {
			iconsVisible = visible;
		}
	}
}
