/*
 * Draws a horizontal or vertical seek bar made of a progress segment, a thumb drawable and the
 * rest of the track, with progress kept between min and max. Touches are mapped to a fraction of
 * the track length (the view size minus padding and thumb size) and turned into a progress value.
 * That value goes through setProgressInternal, which clamps it, applies adsorb snapping and
 * notifies the SeekBarChangeListener. Adsorb points are open progress ranges: while adsorbing is
 * on and progress lies inside one, the thumb shows its second state and the track uses the adsorb
 * color. layoutThumb fixes the thumb's cross-axis bounds when the size or thumb changes, and
 * drawThumb moves the thumb along the track on every draw.
 */
package com.cydelor.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cydelor.common.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SeekBarView extends View {
    /**
     * pos is the view coordinate of the thumb center along the track, computed by valueToPosition.
     * Start and stop calls bracket each drag, and also each tap on the thumb.
     */
    public interface SeekBarChangeListener {
        void onProgressChanged(SeekBarView seekBar, int progress, int pos);

        void onStartTrackingTouch(SeekBarView seekBar);

        void onStopTrackingTouch(SeekBarView seekBar);
    }

    /**
     * Open ranges of progress scanned in list order by findAdsorbPoint, where the first range that
     * contains the progress wins. setListRange replaces the whole list.
     */
    private List<AdsorbPoint> adsorbPoints = new ArrayList<>();
    private int normalColor = Color.WHITE;
    private SeekBarChangeListener listener;
    private int max = 100;
    /**
     * When false, onTouchEvent returns false for every event, just as it does for a disabled view.
     */
    boolean touchEnabled;
    private int min;
    private int progress;
    private Paint paint;
    /**
     * True from startDrag (or the tap path of ACTION_UP) until stopDrag. It decides whether
     * ACTION_MOVE updates progress or still waits for the touch slop.
     */
    private boolean dragging;
    /**
     * Position of an ACTION_DOWN that landed on the thumb. Movement is measured from here against
     * touchSlop before a drag starts.
     */
    private float touchDownX;
    private Drawable thumb;
    /**
     * adsorbEnable is the configured switch. adsorbing is the live flag that findAdsorbPoint
     * checks; each touch event sets it back from adsorbEnable, and going GONE can clear it.
     */
    private boolean adsorbEnable;
    private boolean adsorbing;
    /**
     * Half the thumb's size along the track axis, set in setThumb, which insets both track ends so
     * the thumb center can reach them. It is not the same as getThumbOffset(), which returns the
     * thumb's pixel position.
     */
    private int thumbOffset;
    private int touchSlop;
    /**
     * Records whether setMin or setMax has run, so each setter clamps against the other bound only
     * after that bound has been set.
     */
    private boolean minSet;
    private boolean maxSet;
    /**
     * Track thickness in pixels, used for measuring and layout. The drawn stroke is half of it.
     */
    private int seekBarHeight;
    private float touchDownY;
    /**
     * 0 means horizontal. Every other value is treated as vertical by the drawing, measuring,
     * layout and touch code.
     */
    private int orientation;
    /**
     * Decides whether adsorbing survives the view becoming GONE.
     */
    private boolean saveAdsorbState;
    /**
     * When true, the progress segment always uses the adsorb color and the rest of the track the
     * normal color. When false, both pieces use the single color onDraw picks.
     */
    private boolean hasProgressColor;

    public SeekBarView(Context context) {
        this(context, null);
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.touchEnabled = true;
        this.max = 100;
        this.min = 0;
        this.progress = 0;
        this.normalColor = Color.WHITE;
        // Minimum movement from a thumb-down point before ACTION_MOVE starts a drag.
        this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        this.seekBarHeight = 12;
        this.colorOfSeekBarAdsorb = Color.YELLOW;
        this.adsorbEnable = true;
        this.orientation = 0;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekBarView);
        // The default -1 means the attribute is absent, so only an explicit orientation is
        // applied. This must happen before setThumb, which reads orientation to choose the thumb's
        // width or height for thumbOffset.
        int tempOrientation = typedArray.getInt(R.styleable.SeekBarView_orientation, -1);
        if (tempOrientation >= 0) {
            this.setOrientation(tempOrientation);
        }

        // min is set before max: setMin sees maxSet false and accepts any value, then setMax
        // raises max to min if it is smaller.
        this.setMin(typedArray.getInt(R.styleable.SeekBarView_min, min));
        this.setMax(typedArray.getInt(R.styleable.SeekBarView_max, max));
        // setProgress posts the value, so it is applied later from the message queue, after both
        // bounds are in place.
        this.setProgress(typedArray.getInt(R.styleable.SeekBarView_progress, progress));

        this.colorOfSeekBarAdsorb = typedArray.getColor(R.styleable.SeekBarView_adsorbColor, colorOfSeekBarAdsorb);
        this.normalColor = typedArray.getColor(R.styleable.SeekBarView_normalColor, normalColor);
        this.seekBarHeight = (int) typedArray.getDimension(R.styleable.SeekBarView_seekBarHeight, seekBarHeight);
        this.setAdsorbEnable(typedArray.getBoolean(R.styleable.SeekBarView_adsorbEnable, adsorbEnable));
        this.setThumb(typedArray.getDrawable(R.styleable.SeekBarView_thumb));
        typedArray.recycle();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(normalColor);
        // The stroke is half the bar height, so a height of 12 gives a 6 px line.
        paint.setStrokeWidth(seekBarHeight / 2);
    }

    /**
     * Draws the filled segment from the track start (padding plus half the thumb) to the thumb's
     * leading edge (padding plus getThumbOffset()). With a half-thumb of 20 and a thumb position
     * of 10, nothing is drawn because the thumb has not yet passed the track start.
     */
    private void drawProgress(Canvas canvas) {
        // Only when hasProgressColor is set does this override the color chosen in onDraw.
        if (hasProgressColor) {
            paint.setColor(this.colorOfSeekBarAdsorb);
        }

        final int save = canvas.save();

        if (getThumbOffset() > thumbOffset) {
            if (orientation == 0) {
                canvas.drawLine(getPaddingLeft() + thumbOffset, getHeight() / 2,
                        getPaddingLeft() + getThumbOffset(), getHeight() / 2, paint);
            } else {
                canvas.drawLine(getWidth() / 2, getPaddingTop() + thumbOffset,
                        getWidth() / 2, getPaddingTop() + getThumbOffset(), paint);
            }
        }

        canvas.restoreToCount(save);
    }

    /**
     * Draws the unfilled rest of the track from the thumb's trailing edge (padding +
     * getThumbOffset() + the full thumb size) to the track end (far padding minus half the thumb),
     * and only if that stretch has positive length. Example: width 300, padding 10, half-thumb 20
     * and thumb position 120 give a line from 170 to 270.
     */
    private void drawNormalTrack(Canvas canvas) {
        if (hasProgressColor) {
            paint.setColor(this.normalColor);
        }

        int save = canvas.save();

        if (orientation == 0) {
            int temp = getWidth() - getPaddingRight() - thumbOffset;
            int temp1 = getPaddingLeft() + getThumbOffset();
            if (temp > temp1 + thumbOffset * 2) {
                canvas.drawLine(getPaddingLeft() + getThumbOffset() + thumbOffset * 2, getHeight() / 2,
                        getWidth() - getPaddingRight() - thumbOffset, getHeight() / 2, paint);
            }
        } else {
            int temp = (getHeight() - getPaddingBottom() - thumbOffset);
            int temp1 = getPaddingTop() + getThumbOffset();
            if (temp > temp1 + thumbOffset * 2) {
                canvas.drawLine(getWidth() / 2, getPaddingTop() + getThumbOffset() + thumbOffset * 2,
                        getWidth() / 2, getHeight() - getPaddingBottom() - thumbOffset, paint);
            }
        }
        canvas.restoreToCount(save);
    }

    /**
     * Drawn across the whole track while progress is in an adsorb range, and for the progress
     * segment whenever hasProgressColor is set.
     */
    private int colorOfSeekBarAdsorb;

    /**
     * The distance the thumb's leading edge can travel: the content size along the axis minus the
     * thumb's size on that axis. Example: width 300, padding 10 on each side and a thumb 40 wide
     * give 240. Without a thumb, the full content size is used.
     */
    private int getTrackLength() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        if (orientation == 1) {
            w = getHeight() - getPaddingTop() - getPaddingBottom();
            if (thumb == null) {
                return w;
            } else {
                return w - thumb.getIntrinsicHeight();
            }
        }
        if (thumb == null) {
            return w;
        }
        return w - thumb.getIntrinsicWidth();
    }

    /**
     * Maps a value to the view coordinate of the thumb center along the track. min and max map
     * straight to the inset track ends, and other values are interpolated between them. Example:
     * range 0–100, value 50, track 240, half-thumb 20 and padding 10 give 0.5 × 240 + 30 = 150. A
     * value equal to min takes the first branch before any division happens.
     */
    private int valueToPosition(int value) {
        if (orientation == 0) {
            if (value == getMin()) {
                return getPaddingLeft() + thumbOffset;
            } else if (value == getMax()) {
                return getWidth() - getPaddingRight() - thumbOffset;
            } else {
                return (int) ((value - getMin()) * 1.0f / ((getMax() - getMin())) * getTrackLength() + (thumbOffset + getPaddingLeft()));
            }
        }
        if (value == getMin()) {
            return getPaddingTop() + thumbOffset;
        } else if (value == getMax()) {
            return getHeight() - getPaddingBottom() - thumbOffset;
        } else {
            return (int) ((value - getMin()) * 1.0f / ((getMax() - getMin())) * getTrackLength() + (thumbOffset + getPaddingTop()));
        }
    }

    /**
     * Returns the first range whose open interval holds the current progress, or null when
     * adsorbing is off or no range matches. Both ends are excluded, so for (40, 60) progress 41
     * matches but 40 and 60 do not. A null element makes requireNonNull throw.
     */
    private AdsorbPoint findAdsorbPoint() {
        if (!adsorbing) {
            return null;
        }
        AdsorbPoint adsorbPoint = null;
        synchronized (adsorbPoints) {
            if (adsorbPoints != null && !adsorbPoints.isEmpty()) {
                for (AdsorbPoint element : adsorbPoints) {
                    Objects.requireNonNull(element);
                    if (progress > element.start
                            && progress < element.end) {
                        adsorbPoint = element;
                        break;
                    }
                }
            }
        }
        return adsorbPoint;
    }

    /**
     * Fraction of the way from min to max, or 0 when max is not above min. Example: min 20, max
     * 120 and progress 70 give 0.5.
     */
    private float getProgressFraction() {
        final int start = getMin();
        final int dur = getMax() - start;
        if (dur <= 0) {
            return 0;
        }
        synchronized (this) {
            return (float) (progress - start) / dur;
        }
    }

    /**
     * Pixel position of the thumb's leading edge relative to the padding start: the fraction times
     * the track length, rounded to the nearest pixel. Example: 0.5 × 240 gives 120.
     */
    private int getThumbOffset() {
        float fraction = getProgressFraction();
        int offset = (int) ((fraction * getTrackLength()) + 0.5f);
        return offset;
    }

    /**
     * Reports a value together with its thumb-center position and schedules a redraw. It serves
     * callers that have already stored progress themselves: setMin, setMax and the adsorb snap.
     */
    private void notifyProgressChanged(final int progress) {
        int pos = valueToPosition(progress);
        if (listener != null) {
            listener.onProgressChanged(SeekBarView.this, progress, pos);
        }
        invalidate();
    }

    /**
     * Marks the view pressed, tells the listener a drag began and jumps progress to the touch
     * point. It then asks the parent not to intercept further events, so a scrolling container
     * cannot take over the gesture.
     */
    private void startDrag(final MotionEvent event) {
        setPressed(true);
        if (thumb != null) {
            invalidate(thumb.getBounds());
        }
        dragging = true;
        if (listener != null) {
            listener.onStartTrackingTouch(SeekBarView.this);
        }
        updateProgressFromTouch(event);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Converts the touch coordinate on the track axis into progress. A touch before the start
     * padding gives 0 and one past the end padding gives 1. In between, the leading padding and
     * half the thumb are subtracted so that the thumb center follows the finger. Example: x 150,
     * padding 10, half-thumb 20, track 240 and range 0–100 give (150 − 30) / 240 = 0.5, so
     * progress 50.
     */
    private void updateProgressFromTouch(final MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        int width = getWidth();
        int height = getHeight();
        int available = getTrackLength();

        float fraction = 1.0f;
        if (orientation == 0) {
            if (x < getPaddingLeft()) {
                fraction = 0;
            } else if (x > width - getPaddingRight()) {
                fraction = 1.0f;
            } else {
                fraction = (float) (x - getPaddingLeft() - thumbOffset) / (float) available;
            }
        } else {
            if (y < getPaddingTop()) {
                fraction = 0;
            } else if (y > height - getPaddingBottom()) {
                fraction = 1.0f;
            } else {
                fraction = (float) (y - getPaddingTop() - thumbOffset) / (float) available;
            }
        }

        // Rounds to the nearest value, so a fraction of 0.504 over 0–100 gives 50. Results just
        // outside the range near the ends are clamped by setProgressInternal.
        int progress = Math.round(fraction * (getMax() - getMin()) + getMin());

        setProgressInternal(progress, true);
    }

    /**
     * Sets the thumb bounds in padding-relative coordinates, because drawThumb translates the
     * canvas by the padding. The cross-axis offset centers the thumb in the content height (or
     * width when vertical). The along-axis position comes from the current progress, and drawThumb
     * recomputes it on every draw.
     */
    private void layoutThumb(int w, int h) {
        final Drawable thumb = this.thumb;

        int offsetX = 0;
        int offsetY = 0;
        int marginLeft = 0;
        int marginTop = 0;

        if (orientation == 0) {
            int totalHeight = h - getPaddingTop() - getPaddingBottom();
            final int height = Math.min(seekBarHeight, totalHeight);
            int td = thumb == null ? 0 : thumb.getIntrinsicHeight();

            // This local is a cross-axis centering offset and shadows the half-thumb field of the
            // same name.
            int thumbOffset = 0;
            // A thumb thicker than the track is centered in the content area, and a thinner one
            // inside the track band. Example: content height 60, track 12 and thumb 40 give
            // offsetY (60 − 40) / 2 = 10. A thumb 8 high gives 24 + 2 = 26.
            if (td > height) {
                thumbOffset = (totalHeight - td) / 2;
                marginTop = (td - height) / 2;
                offsetY = thumbOffset;
            } else {
                thumbOffset = (totalHeight - height) / 2;
                marginTop = (height - td) / 2;
                offsetY = thumbOffset + marginTop;
            }
        } else {
            int totalWidth = w - getPaddingLeft() - getPaddingRight();
            final int width = Math.min(seekBarHeight, totalWidth);
            int td = thumb == null ? 0 : thumb.getIntrinsicWidth();

            int thumbOffset = 0;
            if (td > width) {
                thumbOffset = (totalWidth - td) / 2;
                marginLeft = (td - width) / 2;
                offsetX = thumbOffset;
            } else {
                thumbOffset = (totalWidth - width) / 2;
                marginLeft = (width - td) / 2;
                offsetX = thumbOffset + marginLeft;
            }
        }

        if (thumb != null) {
            final float fraction = getProgressFraction();
            final int available = getTrackLength();
            final int thumbWidth = thumb.getIntrinsicWidth();
            final int thumbHeight = thumb.getIntrinsicHeight();

            final int thumbPos = (int) (fraction * available + 0.5f);
            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;
            if (orientation == 0) {
                // An offset of Integer.MIN_VALUE keeps the thumb's previous cross-axis bounds.
                if (offsetY == Integer.MIN_VALUE) {
                    final Rect oldBounds = thumb.getBounds();
                    top = oldBounds.top;
                    bottom = oldBounds.bottom;
                } else {
                    top = offsetY;
                    bottom = top + thumbHeight;
                }

                left = thumbPos;
                right = left + thumbWidth;
                thumb.setBounds(left, top, right, bottom);

            } else {
                if (offsetX == Integer.MIN_VALUE) {
                    final Rect oldBounds = thumb.getBounds();
                    left = oldBounds.left;
                    right = oldBounds.right;
                } else {
                    left = offsetX;
                    right = left + thumbWidth;
                }

                top = thumbPos;
                bottom = top + thumbHeight;
                thumb.setBounds(left, top, right, bottom);
            }
        }
    }

    /**
     * Shares the instance lock with setMin, setMax, setProgressInternal and onDraw.
     */
    public synchronized int getMax() {
        return max;
    }

    public synchronized int getMin() {
        return min;
    }

    /**
     * Clears dragging and notifies the listener. The pressed state is left alone; ACTION_UP and
     * ACTION_CANCEL clear it when a drag was active.
     */
    void stopDrag() {
        dragging = false;
        if (listener != null) {
            listener.onStopTrackingTouch(SeekBarView.this);
        }
    }

    /**
     * Clamps into [min, max], then returns false with no callback if the value is unchanged.
     * Otherwise it stores the value, notifies the listener and redraws. Inside an adsorb range
     * while adsorbing, progress becomes 0 instead, and the listener receives 0 twice: once from
     * notifyProgressChanged and once below. Example: with range (40, 60), a drag to 50 ends at 0.
     */
    synchronized boolean setProgressInternal(int progress, boolean fromUser) {
        if (progress < min) {
            progress = min;
        } else if (progress > max) {
            progress = max;
        }

        if (progress == this.progress) {
            return false;
        }

        this.progress = progress;

        if (adsorbing && findAdsorbPoint() != null) {
            this.progress = 0;
            notifyProgressChanged(this.progress);
        }

        int pos = valueToPosition(this.progress);
        if (listener != null) {
            listener.onProgressChanged(SeekBarView.this, this.progress, pos);
        }
        invalidate();
        return true;
    }

    /**
     * Picks the thumb state and the base paint color from whether progress lies in an adsorb
     * range. It then draws the progress segment, the thumb and the remaining track. The two track
     * pieces stop at the thumb's edges, so the thumb is not painted over.
     */
    @Override protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final AdsorbPoint adsobPoint = findAdsorbPoint();
        if (adsobPoint != null) {
            setThumbState(true);
            paint.setColor(colorOfSeekBarAdsorb);
        } else {
            setThumbState(false);
            paint.setColor(normalColor);
        }
        drawProgress(canvas);
        drawThumb(canvas);
        drawNormalTrack(canvas);
    }

    @Override protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int drawableWidth = 0;
        int drawableHeight = 0;

        Drawable thumb = this.thumb;
        if (null == thumb) {
            drawableHeight = 0;
        } else {
            drawableHeight = thumb.getIntrinsicHeight();
        }
        if (null == thumb) {
            drawableWidth = 0;
        } else {
            drawableWidth = thumb.getIntrinsicWidth();
        }

        int dw = 0;
        int dh = 0;

        int paddingWidthAll = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeightAll = this.getPaddingTop() + this.getPaddingBottom();

        if (orientation == 0) {
            // Along the track, the content size is the larger of the thumb size and the offered
            // size minus padding, and the padding is added back below.
            dw += Math.max(drawableWidth, MeasureSpec.getSize(widthMeasureSpec) - paddingWidthAll);

            int width = 0;
            width = this.getPaddingLeft() + this.getPaddingRight() + dw;

            int height = 0;
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // Across the track: EXACTLY takes the spec size. AT_MOST takes the larger of thumb and
            // track thickness without adding padding. UNSPECIFIED takes the largest of those and
            // the spec size minus padding, then adds padding.
            switch (heightMode) {
                case MeasureSpec.EXACTLY:
                    height = MeasureSpec.getSize(heightMeasureSpec);
                    break;

                case MeasureSpec.AT_MOST:
                    height = Math.max(drawableHeight, seekBarHeight);
                    break;

                case MeasureSpec.UNSPECIFIED:
                    height = Math.max(Math.max(drawableHeight, MeasureSpec.getSize(heightMeasureSpec) - paddingHeightAll), seekBarHeight);
                    height += paddingHeightAll;
                    break;
            }
            width = resolveSizeAndState(width, widthMeasureSpec, 0);
            height = resolveSizeAndState(height, heightMeasureSpec, 0);
            this.setMeasuredDimension(width, height);
        } else {
            dh += Math.max(drawableHeight, MeasureSpec.getSize(heightMeasureSpec) - paddingHeightAll);

            int width = 0;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            switch (widthMode) {
                case MeasureSpec.EXACTLY:
                    width = MeasureSpec.getSize(widthMeasureSpec);
                    break;

                case MeasureSpec.AT_MOST:
                    width = Math.max(drawableWidth, seekBarHeight);
                    break;

                case MeasureSpec.UNSPECIFIED:

                    width = Math.max(Math.max(drawableWidth, MeasureSpec.getSize(widthMeasureSpec)- paddingWidthAll), seekBarHeight);
                    width += paddingWidthAll;
                    break;
            }

            int height = 0;
            height = this.getPaddingTop() + this.getPaddingBottom() + dh;
            width = resolveSizeAndState(width, widthMeasureSpec, 0);
            height = resolveSizeAndState(height, heightMeasureSpec, 0);
            this.setMeasuredDimension(width, height);
        }
    }

    /**
     * Cross-axis centering depends on width and height, so the thumb bounds are recomputed
     * whenever the size changes.
     */
    @Override protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutThumb(w, h);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Once enabled, the method returns true for every event, so the view receives the whole
        // gesture.
        if (!touchEnabled || !isEnabled()) {
            return false;
        }

        // Each touch sets adsorbing back from adsorbEnable, undoing a reset made when the view
        // went GONE.
        adsorbing = adsorbEnable;
        postInvalidate();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down on the thumb waits for movement past touchSlop before dragging. A down
                // anywhere else, or with no thumb, starts dragging at once and jumps progress to
                // the touch point. The raw event coordinates are compared with the thumb bounds.
                boolean contains = thumb == null ? false : thumb.getBounds().contains((int) event.getX(), (int) event.getY());
                // 如果落点在小圆点
                if (contains) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                } else {
                    startDrag(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    updateProgressFromTouch(event);
                } else {
                    // Only movement along the track axis counts toward the slop.
                    if (orientation == 0) {
                        if (Math.abs(event.getX() - touchDownX) > touchSlop) {
                            startDrag(event);
                        }
                    } else {
                        if (Math.abs(event.getY() - touchDownY) > touchSlop) {
                            startDrag(event);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    updateProgressFromTouch(event);
                    stopDrag();
                    setPressed(false);
                } else {
                    // A tap on the thumb without movement still gives the listener a full start,
                    // update and stop sequence.
                    dragging = true;
                    if (listener != null) {
                        listener.onStartTrackingTouch(SeekBarView.this);
                    }
                    updateProgressFromTouch(event);
                    stopDrag();
                }
                invalidate();
                break;

            // Cancel ends the drag without moving progress to the last touch position.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDrag();
                    setPressed(false);
                }
                invalidate();
                break;
        }

        return true;
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // On GONE, adsorbing stays on only if saveAdsorbState is set. Otherwise it stays off until
        // the next touch event turns it back on.
        if (visibility == View.GONE) {
            adsorbing = this.saveAdsorbState ? adsorbEnable : false;
            postInvalidate();
        }
    }

    // 设置吸附颜色
    public void setAdSorbColor(int adSorbColor) {
        // No redraw is requested, so the new color shows on the next draw.
        this.colorOfSeekBarAdsorb = adSorbColor;
    }

    //设置是否吸附
    public void setAdsorbEnable(boolean adsorbEnable) {
        // Also sets the live flag, so the change takes effect on the next draw without waiting for
        // a touch.
        this.adsorbEnable = adsorbEnable;
        this.adsorbing = adsorbEnable;
    }

    public void setHasProgressColor(boolean hasProgressColor) {
        this.hasProgressColor = hasProgressColor;
    }

    // 设置吸附点
    public void setListRange(List<AdsorbPoint> listRange) {
        // Replaces all points. A null list makes addAll throw after the old points have already
        // been cleared.
        adsorbPoints.clear();
        adsorbPoints.addAll(listRange);
    }


    /**
     * Once min has been set, a smaller max is raised to min: with min 10, setMax(5) gives max 10.
     * A changed max pulls progress down into range and notifies the listener even if progress
     * itself did not move. An equal max changes nothing else.
     */
    public synchronized void setMax(int max) {
        if (minSet) {
            if (max < min) {
                max = min;
            }
        }
        maxSet = true;
        if (maxSet && max != this.max) {
            this.max = max;
            progress = progress > max ? max : progress;
            this.postInvalidate();
            notifyProgressChanged(this.progress);
        } else {
            this.max = max;
        }
    }

    /**
     * Once max has been set, a larger min is lowered to max. A changed min pushes progress up into
     * range and notifies the listener even if progress itself did not move.
     */
    public synchronized void setMin(int min) {
        if (maxSet) {
            if (min > max) {
                min = max;
            }
        }

        minSet = true;
        if (minSet && min != this.min) {
            this.min = min;
            progress = progress < min ? min : progress;

            this.postInvalidate();
            notifyProgressChanged(this.progress);
        } else {
            this.min = min;
        }
    }

    // 设置没有吸附的颜色
    public void setNormalColor(int normalColor) {
        // Takes effect on the next draw, since no redraw is requested.
        this.normalColor = normalColor;
    }

    public void setOnSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * thumbOffset was sized for the orientation active when setThumb ran, and this method does not
     * recompute it. Thumb bounds follow only when layoutThumb runs again.
     */
    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            requestLayout();
        }
    }

    /**
     * Clamping and the fromUser=false callback happen only when the posted runnable runs. Until
     * then the view keeps its old progress.
     */
    public synchronized void setProgress(final int progress) {
        // It doesn't really matter which thread this is called on.
        // This will always call setProgressInternal on the MessageQueue's thread.
        post(new Runnable() {
            @Override public void run() {
                setProgressInternal(progress, false);
            }
        });
    }

    // 设置seekbar界面销毁后变为gone的时候是否重置吸附状态
    public void setSaveAdsorbState(boolean save) {
        // Applies immediately: adsorbing follows adsorbEnable when saving, and otherwise switches
        // off until the next touch.
        this.saveAdsorbState = save;
        adsorbing = save ? adsorbEnable : false;
        postInvalidate();
    }

    public void setSeekBarHeight(int height) {
        // Only the stroke width changes here; no layout or redraw is requested.
        seekBarHeight = height;
        paint.setStrokeWidth(seekBarHeight / 2);
    }

    //设置当前滑动的滑块
    public void setThumb(Drawable thumb) {
        // Detaches the old drawable's callback and sizes thumbOffset to half the new thumb along
        // the current axis. Layout is requested when the size differs from the old thumb. The
        // result of mutate() is stored, so state changes are not shared with other drawables from
        // the same resource. A null thumb leaves thumbOffset at its previous value.
        boolean needUpdate = false;
        // See if the new thumb drawable will cause a size change

        if (this.thumb != null && thumb != this.thumb) {
            this.thumb.setCallback(null);
            needUpdate = true;
        }

        if (thumb != null) {
            if (orientation == 0) {
                thumbOffset = thumb.getIntrinsicWidth() / 2;
            }else {
                thumbOffset = thumb.getIntrinsicHeight() / 2;
            }
            if (needUpdate) {
                if (thumb.getIntrinsicWidth() != this.thumb.getIntrinsicWidth() ||
                        thumb.getIntrinsicHeight() != this.thumb.getIntrinsicHeight()) {
                    requestLayout(); // Remeasure since dimensions have changed
                }
            }
        }

        this.thumb = thumb;

        if (this.thumb != null) {
            this.thumb = this.thumb.mutate();
        }

        invalidate();

        // A first thumb is laid out too: onSizeChanged does it only when the size changes.
        if (needUpdate || thumb != null) {
            layoutThumb(getWidth(), getHeight());
            // Brings a stateful thumb up to date with the view's current drawable state.
            if (thumb != null && thumb.isStateful()) {
                int[] state = getDrawableState();
                thumb.setState(state);
            }
        }
    }

    //设置follow跟着滑块的状态
    public void setThumbState(final boolean hasAdsorb) {
        // For a StateListDrawable thumb, shows child 1 while adsorbed and child 0 otherwise, so
        // the children must be in that order. Other drawables are left unchanged.
        Drawable current = this.thumb;
        if (current != null && current instanceof StateListDrawable) {
            StateListDrawable stateDrawable = (StateListDrawable)current;
            stateDrawable.selectDrawable(hasAdsorb ? 1 : 0);
        }
    }

    /**
     * On every draw, moves the thumb along the track to getThumbOffset() while keeping the
     * cross-axis bounds from layoutThumb. The canvas is shifted by the padding because the bounds
     * are padding-relative. For a StateListDrawable, only the currently selected child is drawn.
     */
    void drawThumb(Canvas canvas) {
        if (null != thumb) {
            int thumbPos = getThumbOffset();
            if (orientation == 0) {
                thumb.setBounds(thumbPos, thumb.getBounds().top,
                        thumb.getIntrinsicWidth() + thumbPos, thumb.getBounds().bottom);
            }else {
                thumb.setBounds(thumb.getBounds().left, thumbPos,
                        thumb.getBounds().right, thumb.getIntrinsicHeight() + thumbPos);
            }
        }

        Drawable dr = null;
        if (null == thumb) {
            dr = thumb;
        } else if (null != thumb && thumb instanceof StateListDrawable) {
            dr = ((StateListDrawable) thumb).getCurrent();
        } else {
            dr = thumb;
        }

        if (null != dr) {
            final int saveCount = canvas.save();
            // Translate by the padding
            if (orientation == 0) {
                canvas.translate(getPaddingLeft(), getPaddingTop());
            } else {
                canvas.translate(getPaddingLeft(), getPaddingTop());
            }

            if (null == thumb) {
                dr = thumb;
            } else if (null != thumb && thumb instanceof StateListDrawable) {
                dr = ((StateListDrawable) thumb).getCurrent();
            } else {
                dr = thumb;
            }

            dr.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * A range of progress values (both ends excluded) in which the thumb shows its adsorb state
     * and a dragged progress snaps to 0.
     */
    public static class AdsorbPoint {
        /**
         * No order check is made. When end ≤ start + 1, no integer lies strictly between the ends,
         * so a range such as (40, 41) never matches.
         */
        public final int start;
        public final int end;

        public AdsorbPoint(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
