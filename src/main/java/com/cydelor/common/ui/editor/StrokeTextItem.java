/*
 * Draws text with an outline: a stroke paint taken from a helper view outlines each glyph, and a
 * fill paint copied from it paints the body on top. The base class measures, fits and re-centres
 * through getTextPaint, which here returns the stroke paint, while applyTextSize and setTypeface
 * pass each change on to the fill paint so both keep the same size and face. Text changes reach
 * the helper view before the base refit, and drawing lays out the view's text rather than the raw
 * text the base class measures.
 */
package com.cydelor.common.ui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.cydelor.common.ui.view.StrokeTextView;

public class StrokeTextItem extends TextItem {

    /**
     * Taken from the helper view in the constructor; copy() gives the new item a separate
     * TextPaint with the same settings instead.
     */
    private TextPaint strokePaint;
    /**
     * Holds the text as drawn; getText reads it back and setTextAndFit updates it.
     */
    private StrokeTextView strokeView;

    public StrokeTextItem(Context context, String text) {
        super(context, text);

        strokeView = new StrokeTextView(context);
        strokeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        strokeView.setTypeface(Typeface.DEFAULT_BOLD);
        strokeView.setTextColor(context.getResources().getColor(android.R.color.white));
        strokeView.setText(text);
        strokeView.setSpacing(1.2f);

        strokePaint = strokeView.getPaint();
        strokePaint.setAntiAlias(true);    //抗锯齿
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFakeBoldText(true);
        strokePaint.setDither(true);        // 防抖动

        // Rebuilt from the stroke paint so it shares its anti-aliasing, fake bold and dither, then
        // switched to FILL with the white the base constructor chose.
        int color = textPaint.getColor();
        textPaint = new TextPaint(strokePaint);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);
    }

    @Override
    public CharSequence getText() {
        return strokeView.getText();
    }

    @Override
    protected void applyTextSize(float size) {
        // The base class resizes getTextPaint (strokePaint), which it measures with, so its offset
        // rests on the new size; the fill paint follows.
        super.applyTextSize(size);
        textPaint.setTextSize(size);
    }

    @Override
    protected void setTextAndFit(String text, float originWidth, float originHeight) {
        // Set before the base refit, so the view holds the new text by the next draw.
        strokeView.setText(text);
        super.setTextAndFit(text, originWidth, originHeight);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        /* 指定显示区域 */
        RectF rect = getDisplayRect();
        if (rect != null) {
            canvas.clipRect(rect);
        }

        /* 应用矩阵变换 */
        canvas.concat(getMatrix());

        // Style is forced back each draw and the outline size synced from the fill paint, which
        // applyTextSize keeps equal.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTextSize(textPaint.getTextSize());

        /* 应用描边大小 */
        float textSize = strokePaint.getTextSize();
        float strokeWidth = strokePaint.getStrokeWidth();
        if (strokeWidth <= 0) {
            strokeWidth = textSize / 8;
        }
        while (strokeWidth > 4.0f) {
            strokeWidth--;
        }
        while (strokeWidth < 4.0f) {
            strokeWidth++;
        }

        // The smaller of the two ratios to a 720 x 1080 reference: a 1080 x 1920 screen gives
        // min(1.5, 1.78) = 1.5, so 4.25 becomes round(6.375) = 6.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float ratio = dm.widthPixels / 720.0f;
        ratio = Math.min(ratio, dm.heightPixels / 1080.0f);
        strokePaint.setStrokeWidth(Math.round(strokeWidth * ratio));

        // Outline first, fill second, both centred in the same width, so the fill covers the inner
        // half of the stroke and only the outer rim shows.
        DynamicLayout stroke = new DynamicLayout(getText(), strokePaint,
                getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        StaticLayout real = new StaticLayout(getText(), textPaint,
                getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        float posToCenterY = (getHeight() - getHeight() / lineSpacingMultiplier) / 2; // for multiplelines

        canvas.translate(0.0f, posToCenterY);
        stroke.draw(canvas);
        real.draw(canvas);
        if (rect != null) {
            canvas.translate(- rect.width() / 2, - rect.height() / 2 + posToCenterY);
        }

        canvas.restore();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public void setTypeface(Typeface typeface) {
        super.setTypeface(typeface);
        textPaint.setTypeface(typeface);
    }

    @Override
    public TextItem copy() {
        // The raw text: getText here gives strokeView's, with the letter spacing already in it.
        StrokeTextItem item = new StrokeTextItem(context, super.getText().toString());
        item.strokePaint = new TextPaint(strokePaint);
        item.textPaint = new TextPaint(textPaint);

        item.needsLayout = this.needsLayout;
        item.sizeFixed = this.sizeFixed;
        copyState(this, item);
        return item;
    }

    /**
     * Makes the base class measure, fit and resize with the outline paint.
     */
    @Override
    protected TextPaint getTextPaint() {
        return strokePaint;
    }
}
