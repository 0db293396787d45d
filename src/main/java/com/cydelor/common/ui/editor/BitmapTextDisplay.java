/*
 * A text item drawn with a bold paint over an optional background image stretched to the item's
 * size. The text can be filled with a diagonal two-colour gradient. Colours arrive as strings
 * through setColors, and setGradient switches the gradient on or off. Both take effect on the next
 * draw, which sets the paint's shader before handing over to TextItem's drawing.
 */
package com.cydelor.common.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;

public class BitmapTextDisplay extends TextItem {
    private Bitmap background;
    private Bitmap scaledBackground;
    private boolean gradientEnabled;
    private Shader defaultShader;
    private int startColor;
    private int endColor;

    public BitmapTextDisplay(Context context, String text, Bitmap background) {
        super(context, text);
        this.background = background;
        this.textPaint.setFakeBoldText(true);
        // Both colours start as the paint colour, so enabling the gradient without setColors fills
        // the text in one colour. The original shader is kept so it can be restored when the
        // gradient is off.
        this.startColor = this.textPaint.getColor();
        this.endColor = this.textPaint.getColor();
        this.defaultShader = this.textPaint.getShader();
    }

    public void setGradient(boolean enabled) {
        this.gradientEnabled = enabled;
    }

    /**
     * An empty string keeps the current colour. An unparsable start colour aborts the whole call,
     * so the end colour is then left unchanged too.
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
            // The gradient runs from the item's top-left to its bottom-right corner. It is rebuilt
            // on each draw so it follows size changes, and CLAMP repeats the end colours beyond
            // that span.
            LinearGradient lg = new LinearGradient(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight(), this.startColor, this.endColor, Shader.TileMode.CLAMP);
            this.textPaint.setShader(lg);
        } else {
            this.textPaint.setShader(this.defaultShader);
        }

        super.draw(canvas);
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        if (this.background != null) {
            int width = this.getWidth();
            int height = this.getHeight();
            // The scaled background is cached and scaled again when the item's size has changed
            // (an empty text has no size to scale to).
            if (width > 0 && height > 0 && (this.scaledBackground == null
                    || this.scaledBackground.getWidth() != width || this.scaledBackground.getHeight() != height)) {
                this.scaledBackground = Bitmap.createScaledBitmap(this.background, width, height, false);
            }

            if (this.scaledBackground != null) {
                Rect dst = new Rect(0, 0, width, height);
                canvas.drawBitmap(this.scaledBackground, dst, dst, this.textPaint);
            }
        }

    }
}
