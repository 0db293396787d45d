/*
 * Draws text with an outline by pairing this view with a second LetterSpacingTextView built from
 * the same attributes, whose paint strokes the glyphs in black. The outline copy follows this
 * view's text, layout and layout params. In onDraw the outline is drawn first and this view's
 * filled text is painted on top. Both views are measured, and the outline's measured size becomes
 * this view's size.
 */
package com.cydelor.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Stroked TextView
 */
public class StrokeTextView extends LetterSpacingTextView {

    /**
     * Null until the constructor body assigns it, so any override reached before then, such as
     * from the superclass constructor, skips the outline.
     */
    private LetterSpacingTextView outlineView = null;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        outlineView = new LetterSpacingTextView(context, attrs, defStyle);

        TextPaint paint = outlineView.getPaint();
        // An eighth of the text size in pixels, so 48 px text gives a 6 px stroke.
        paint.setStrokeWidth(this.getTextSize()/8);                    //描边宽度
        paint.setStyle(Paint.Style.STROKE);         //描边种类
        // setPaintFlags replaces all paint flags with anti-aliasing alone.
        outlineView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);      //抗锯齿

        outlineView.setTypeface(this.getTypeface());
        outlineView.setTextColor(Color.parseColor("#000000")); //描边颜色
        outlineView.setGravity(this.getGravity());
        outlineView.setText(this.getLetterText());
    }

    @Override
    protected void setSpannableText(SpannableString spannableString, BufferType type) {
        super.setSpannableText(spannableString, type);
        if (outlineView != null) {
            // Keeps the outline's text and buffer type identical to the filled text.
            outlineView.setText(spannableString, type);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineView != null) {
            // The outline is drawn first, so the filled glyphs cover the inner half of the stroke.
            outlineView.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (outlineView != null) {
            // Gives the outline the same bounds so both texts line up.
            outlineView.layout(left, top, right, bottom);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Log.e("ggg",new StringBuilder("parent measure=").append(this.getMeasuredWidth()).toString());

        if (outlineView == null) {
            return ;
        }
        CharSequence outlineText = outlineView.getLetterText();
        CharSequence curText = this.getLetterText();
        // Resyncs the outline text if it differs from this view's text.
        if (outlineText == null || outlineText.equals(curText) == false) {
            outlineView.setText(this.getLetterText());
            this.invalidate();
        }

        outlineView.measure(widthMeasureSpec, heightMeasureSpec);
        Log.e("ggg","outline measure="+outlineView.getMeasuredWidth());
        // This view takes the outline's measured size, so both views occupy the same area.
        this.setMeasuredDimension(outlineView.getMeasuredWidth(), outlineView.getMeasuredHeight());

        //measure view but setMeasure to outline view.
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Copies the same layout params onto the outline view.
        super.setLayoutParams(layoutParams);
        if (outlineView != null) {
            outlineView.setLayoutParams(layoutParams);
        }
    }
}
