/*
 * A bold text item drawn over a filled rounded rectangle covering its whole bounds. The fill
 * colour is parsed from a string, and the corner radius is the padding value converted from dp to
 * pixels. The text can take a diagonal two-colour gradient, set on the paint's shader at every
 * draw as in BitmapTextDisplay. copy makes a duplicate with its own paints, and clone returns the
 * same.
 */
package com.cydelor.common.ui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;

import com.cydelor.common.utils.DimenUtils;

public class ColorTextDisplay extends TextItem {
    private Paint fillPaint;
    /**
     * Radius in pixels, derived from padding; with padding 5 it is dpToPx(5).
     */
    private int cornerRadius;
    private boolean gradientEnabled;
    private Shader defaultShader;
    private int startColor;
    private int endColor;
    /**
     * Kept in dp so the radius can be recomputed and copies can be rebuilt from it.
     */
    private int padding;
    private String bgColor;

    public ColorTextDisplay(Context context, String text, String bgColor, int padding) {
        super(context, text);
        this.textPaint.setFakeBoldText(true);
        this.startColor = this.textPaint.getColor();
        this.endColor = this.textPaint.getColor();
        this.defaultShader = this.textPaint.getShader();
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.padding = padding;
        this.cornerRadius = DimenUtils.dpToPx(context, padding);
        this.bgColor = bgColor;

        try {
            this.fillPaint.setColor(Color.parseColor(bgColor));
        } catch (Exception e) {
            // missing or malformed color: transparent background
            this.fillPaint.setColor(0);
        }

    }

    public void setGradient(boolean enabled) {
        this.gradientEnabled = enabled;
    }

    /**
     * Empty strings keep the current colours, and a parse failure on the start colour stops the
     * end colour from being read.
     */
    public void setColors(String startColor, String endColor) {
        try {
            if (!"".equals(startColor)) {
                this.startColor = Color.parseColor(startColor);
            }

            if (!"".equals(endColor)) {
                this.endColor = Color.parseColor(endColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void draw(Canvas canvas) {
        if (this.gradientEnabled) {
            // The gradient spans corner to corner and is rebuilt every draw, so it tracks the
            // current size.
            LinearGradient lg = new LinearGradient(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight(), this.startColor, this.endColor, Shader.TileMode.CLAMP);
            this.textPaint.setShader(lg);
        } else {
            this.textPaint.setShader(this.defaultShader);
        }

        super.draw(canvas);
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        // Adds the paint flags given as 3 (the anti-alias and bitmap-filter bits) to every draw on
        // this canvas, which smooths the rounded corners.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
        int width = this.getWidth();
        int height = this.getHeight();
        RectF rect = new RectF(0.0F, 0.0F, (float)width, (float)height);
        // The radius is derived again from padding whenever it is zero.
        if (this.cornerRadius == 0) {
            this.cornerRadius = DimenUtils.dpToPx(this.context, this.padding);
        }

        float radius = (float)this.cornerRadius;
        if (radius == 0.0F) {
            this.cornerRadius = DimenUtils.dpToPx(this.context, this.padding);
        }

        // Fills the whole item bounds, so the coloured box grows with the text.
        canvas.drawRoundRect(rect, radius, (float)this.cornerRadius, this.fillPaint);
    }

    @Override
    public TextItem copy() {
        // Rebuilt from the same constructor arguments, then given new paint objects, so changing
        // the copy's colours leaves the original alone. The default shader object is shared by
        // both.
        ColorTextDisplay text = new ColorTextDisplay(this.context, this.getText().toString(), this.bgColor, this.padding);
        text.textPaint = new TextPaint(this.textPaint);
        text.fillPaint = new Paint(this.fillPaint);
        text.defaultShader = this.defaultShader;
        text.gradientEnabled = this.gradientEnabled;
        text.startColor = this.startColor;
        text.endColor = this.endColor;
        text.needsLayout = this.needsLayout;
        text.sizeFixed = this.sizeFixed;
        copyState(this, text);
        return text;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so this never throws CloneNotSupportedException.
        return this.copy();
    }
}
