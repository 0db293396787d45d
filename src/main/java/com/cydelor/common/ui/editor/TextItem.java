/*
 * Holds a block of text drawn with one fill paint and sized as 1.2 times its widest line and its
 * total line height. setDisplayRect grows the font until that padded width reaches 60% of the
 * rect, and each change of size, text or typeface shifts the matrix by half the size change so the
 * block stays centred where it was. draw clips to the rect, applies the inherited matrix, lets
 * drawOverlay paint first, then lays the text out line by line, centred. All measuring goes
 * through getTextPaint, which subclasses can replace.
 */
package com.cydelor.common.ui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public class TextItem extends TransformableItem {

    /**
     * Raw text; measuring splits it on line breaks and drawing keeps its breaks.
     */
    private CharSequence text = "";
    protected TextPaint textPaint = null;
    /**
     * Padding factor for width and height, and the source of the vertical offset in draw.
     */
    protected float lineSpacingMultiplier = 1.2f;
    protected boolean needsLayout = false;
    /**
     * Set by setFixedTextSize to stop setDisplayRect refitting the font; carried over by copy.
     */
    protected boolean sizeFixed;

    public TextItem(Context context, String text) {
        super(context);
        this.text = text;

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#ffffff"));
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setDither(true);        // 防抖动
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * 返回文本中单行文字的最大长度
     *
     * @return int
     */
    public int measureMaxLineWidth(Paint paint) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        // Widths are truncated to int; for "ab\ncdef" the result is the width of "cdef".
        String[] texts = text.toString().split("\\n");
        int maxLineTextSize = 0;
        for (String msg : texts) {
            int width = (int) paint.measureText(msg);
            if (width > maxLineTextSize) {
                maxLineTextSize = width;
            }
        }
        return maxLineTextSize;
    }

    /**
     * Sizes are read before the change so the shift keeps the centre: width growing from 100 to
     * 140 gives dx = -20, moving the block left by half the growth. Only the matrix moves; the
     * pivot in the base class stays.
     */
    protected void applyTextSize(float size) {
        float originWidth = getWidth();
        float originHeight = getHeight();

        getTextPaint().setTextSize(size);

        float dx = (originWidth - getWidth()) / 2;
        float dy = (originHeight - getHeight()) / 2;
        translateMatrix(dx, dy);
    }

    protected void setTextAndFit(String text, float originWidth, float originHeight) {
        // The shift for the new text is measured at the old font size: re-running setDisplayRect
        // with the same rect then refits the size (unless fixed), and applyTextSize re-centres that.
        float dx = (originWidth - getWidth()) / 2;
        float dy = (originHeight - getHeight()) / 2;
        setDisplayRect(getDisplayRect());

        translateMatrix(dx, dy);

        needsLayout = false;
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

        drawOverlay(canvas);

        // The layout is as wide as getWidth, 1.2 times the widest line, so lines keep their own
        // breaks, and each is centred in that width.
        StaticLayout layout = new StaticLayout(text, textPaint, getWidth(),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // Half the padding: a 100-pixel block has height 120, so the offset is (120 - 100) / 2 =
        // 10.
        float posToCenterY = (getHeight() - getHeight() / lineSpacingMultiplier) / 2; // for multiplelines
        canvas.translate(0, posToCenterY);
        layout.draw(canvas);
        if (rect != null) {
            canvas.translate(-rect.width() / 2, -rect.height() / 2 + posToCenterY);
        }

        canvas.restore();
    }

    /**
     * Runs after the clip and matrix but before the text, so anything drawn here sits under it.
     */
    protected void drawOverlay(Canvas canvas) {
        // 空实现
    }

    /**
     * 文字没有实现镜像功能
     */
    @Override
    public void setFlip(boolean flipH, boolean flipV) {
        // 空实现
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public int getHeight() {
        return (int) (lineSpacingMultiplier * getTextHeight());
    }

    @Override
    public int getWidth() {
        TextPaint paint = getTextPaint();
        return (int) (lineSpacingMultiplier * measureMaxLineWidth(paint));
    }

    @Override
    public int getTextHeight() {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        // split drops trailing empty pieces, so "a\n\n" counts as one line; ascent -37 and descent
        // 10 over two lines give 94, and getHeight (int)(1.2 * 94) = 112.
        int lineCount = text.toString().split("\\n").length;
        return (getTextPaint().getFontMetricsInt().descent - getTextPaint().getFontMetricsInt().ascent) * lineCount;
    }

    @Override
    public int getTextWidth() {
        int width = measureMaxLineWidth(getTextPaint());
        return width;
    }
    @Override
    public void setColor2(int color) {
        textPaint.setColor(color);
    }

    @Override
    public void setDisplayRect(RectF displayRect) {
        // The font size is fitted only for a set rect and text with more than line breaks (whose
        // width grows with the size) that has not been fixed by setFixedTextSize.
        if (displayRect != null && !TextUtils.isEmpty(text) && !text.toString().replace("\n", "").isEmpty() && !sizeFixed) {
            // 调整至合适字号
            float width = displayRect.width();
            // A zero-width rect skips fitting. Otherwise the size starts at one eighteenth of the
            // rect width and rises by 4 until getWidth reaches 60% of it: a 720-wide rect starts
            // at 40 and stops once getWidth is at least 432, each step re-centred by
            // applyTextSize.
            if (width != 0) {
                width = width * 0.6f;
                applyTextSize(displayRect.width() / 18); // 从一个较小的尺寸开始试验
                while (getWidth() < width) {
                    applyTextSize(textPaint.getTextSize() + 4.0f); // 若字号太小，则该增就增
                }
            }
        }
        // The base then resets or scales the matrix and rebuilds the bounds at the fitted size.
        super.setDisplayRect(displayRect);
    }

    @Override
    public void setText(String text) {
        // Taken before the text changes so setTextAndFit can shift by the old-to-new difference.
        float originWidth = getWidth();
        float originHeight = getHeight();

        this.text = text;

        setTextAndFit(text, originWidth, originHeight);
    }

    @Override
    public void setFixedTextSize(float size) {
        // A size of zero or less is ignored, leaving both the size and later fitting as they were.
        if (size > 0) {
            applyTextSize(size);
            sizeFixed = true;
        }
    }

    @Override
    public void setTypeface(Typeface typeface) {
        float originWidth = getWidth();
        float originHeight = getHeight();

        getTextPaint().setTypeface(typeface);

        // Measured before the refit, whose size changes applyTextSize re-centres itself.
        float dx = (originWidth - getWidth()) / 2;
        float dy = (originHeight - getHeight()) / 2;
        setDisplayRect(getDisplayRect());

        translateMatrix(dx, dy);
    }

    @Override
    public TextItem copy() {
        TextItem item = new TextItem(context, text.toString());
        // Size, colour and typeface are the only paint settings this class changes after
        // construction.
        item.textPaint.setTextSize(textPaint.getTextSize());
        item.textPaint.setColor(textPaint.getColor());
        item.textPaint.setTypeface(textPaint.getTypeface());

        item.sizeFixed = this.sizeFixed;
        item.needsLayout = this.needsLayout;
        copyState(this, item);
        return item;
    }

    protected TextPaint getTextPaint() {
        return textPaint;
    }

}
