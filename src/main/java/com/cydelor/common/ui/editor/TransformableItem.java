/*
 * Base for items placed in an editor: it keeps a matrix from item-local coordinates to the editor,
 * a pivot for rotation and scaling, the display rect last fitted to, and local bounds for hit
 * tests. translate, rotate and scale post-compose onto the matrix, and translate also moves the
 * pivot. While no non-empty rect is stored, setDisplayRect resets the matrix and pivot; after that
 * it scales the matrix from the old rect to the new one, so placement follows a resized editor.
 * containsPoint needs setDisplayRect to have run first, since the bounds start null.
 */
package com.cydelor.common.ui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

public abstract class TransformableItem {

    protected Context context;

    private Matrix matrix = null; // 矩阵决定缩放及尺寸变化的
    /**
     * Pivot in the matrix's output coordinates; only setDisplayRect and translate move it.
     */
    private float centerX = 0; // 大小变化都是围绕中心进行的
    private float centerY = 0;

    private RectF viewBounds = null;
    private RectF displayRect = null;

    protected TransformableItem(Context context) {
        this.context = context;
        matrix = new Matrix();
    }

    /**
     * The matrix values and rects go into the destination's own objects, so the copy transforms
     * independently.
     */
    protected void copyState(TransformableItem src, TransformableItem dest) {
        dest.matrix.set(src.matrix);
        dest.centerX = src.centerX;
        dest.centerY = src.centerY;
        dest.displayRect = new RectF(src.displayRect);
        dest.viewBounds = new RectF(src.viewBounds);
    }

    public abstract TransformableItem copy();

    public boolean hasDisplayRect() {
        return displayRect != null && displayRect.width() != 0 && displayRect.height() != 0;
    }
    /**
     * 设置 标志或文字 的 颜色
     */
    public void setColor2(int color) {
        // Non-text items ignore this; a TextItem subtype reaching this version gets an exception.
        if (this instanceof TextItem) {
            throw new RuntimeException("Not Supported.");
        }
    }
    /**
     * 设置 标志或文字 的 左右、上下反转
     */
    public abstract void setFlip(boolean flipH, boolean flipV);

    /**
     * 设置 文字 的 外观
     */
    public void setTypeface(Typeface typeface) {
        if (this instanceof TextItem) {
            throw new RuntimeException("Not Supported.");
        }
    }

    /**
     * 设置 文字 的 内容
     */
    public void setText(String text) {
        if (this instanceof TextItem) {
            throw new RuntimeException("Not Supported.");
        }
    }

    /**
     * 改变本地矩阵
     */
    public void translateMatrix(float dx, float dy) {
        // Unlike translate, leaves the pivot alone, for re-centring after a size change that keeps
        // the centre fixed.
        this.matrix.postTranslate(dx, dy);
    }

    /**
     * 设置 标志或文字 的 固定字号，将防止setDisplayRect自动调用applyTextSize改变文字大小。
     */
    public abstract void setFixedTextSize(float size);

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public RectF getDisplayRect() {
        return displayRect;
    }

    public abstract int getWidth(); // 对于文字 = 文字宽

    public abstract int getHeight(); // 对于文字 = 文字高

    public abstract int getTextHeight(); // 对于文字 = 文字高

    public abstract int getTextWidth();

    /**
     * 判断item是否包含指定的点
     */
    public boolean containsPoint(float x, float y) {
        // Maps the point back into local coordinates and tests it against 0..width, 0..height; if
        // the matrix has no inverse, invert returns false and the identity is used.
        Matrix invertMatrix = new Matrix();
        matrix.invert(invertMatrix); // 将matrix求逆到invertMatrix中
        float[] pointXY = new float[]{x, y};
        invertMatrix.mapPoints(pointXY);
        return viewBounds.contains(pointXY[0], pointXY[1]);
    }

    /**
     * 将item移动dx距离
     */
    public void translate(float dx, float dy) {
        this.matrix.postTranslate(dx, dy);
        this.centerX += dx;
        this.centerY += dy;
    }

    /**
     * 将item旋转delta度，以centerX, centerY为基轴
     */
    public void rotate(float delta) {
        this.matrix.postRotate(delta, centerX, centerY);
    }

    /**
     * 将item按sx, sy缩放，以centerX, centerY为基轴
     */
    public void scale(float sx, float sy) {
        this.matrix.postScale(sx, sy, centerX, centerY);
    }

    /**
     * 告知装饰元素在编辑器内占的范围
     * 该函数需规格化编辑器的尺寸
     */
    public void setDisplayRect(RectF displayRect) {
        if (hasDisplayRect()) {
            // 缩放矩阵
            Matrix scaleMatrix = new Matrix();
            // FILL maps the old rect onto the new with separate x and y factors: going from 720 x
            // 1080 to 360 x 540 halves both axes.
            scaleMatrix.setRectToRect(this.displayRect, displayRect, Matrix.ScaleToFit.FILL);
            this.matrix.postConcat(scaleMatrix);
        } else {
            // 更新中心点
            centerX = getWidth() / 2.0f;
            centerY = getHeight() / 2.0f;
            matrix = new Matrix();
        }
        // 更新与编辑器尺寸相关的规范
        this.displayRect = displayRect;
        Log.e("ggg","display.width = "+getWidth()+".height="+getHeight());
        // Bounds are unscaled, at the current possibly refitted size; the matrix carries the
        // scaling.
        this.viewBounds = new RectF(0, 0, getWidth(), getHeight());
    }

    public abstract void draw(Canvas canvas);
}
