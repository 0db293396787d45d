/*
 * Turns a configuration into a TransformableItem for the editor: a type code, a text, and a string
 * map that holds both image paths and settings. createDisplay picks the builder by type. Code 0
 * builds a clock image from one bitmap per character, with file paths looked up in the map. Codes
 * 1 and 2 make a ColorTextDisplay coloured from the map. Relative image paths are prefixed with
 * the root path from setRootPath when one is set. Numeric settings are read from the map on each
 * call and fall back to defaults when they are absent or unparsable.
 */
package com.cydelor.common.ui.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import app.helpers.AppHelpers;

import com.cydelor.common.ui.bitmap.BitmapCache;
import com.cydelor.common.ui.editor.BitmapTextDisplay;
import com.cydelor.common.ui.editor.BitmapTransWidget;
import com.cydelor.common.ui.editor.ColorTextDisplay;
import com.cydelor.common.ui.editor.TransformableItem;
import com.cydelor.common.utils.DimenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CtrlTransBean {
    private static final String TAG = "CtrlTransBean";
    public static final int TYPE_TIME_HOUR_MINUTES = 0;
    public static final int TYPE_TIME_WEEK = 1;
    public static final int TYPE_TIME_MONTH = 2;
    public static final int TYPE_TIME_YEAR = 3;
    /**
     * Defaults in dp for targetSize, stepSpace and bgPadding. The getters below repeat these
     * numbers as literals rather than reading these constants.
     */
    private static final int DEFAULT_TARGET_SIZE = 175;
    private static final int DEFAULT_STEP = 5;
    private static final int DEFAULT_BG_PADDING = 5;
    /**
     * -1 means no type has been set, and createDisplay then returns null.
     */
    private int type = -1;
    private String text;
    private boolean gradient;
    /**
     * Keys are either image names (single characters, "am", "pm", "bg") mapped to file paths, or
     * setting names such as targetSize, stepSpace, bgPadding, startColor, endColor and bgColor.
     */
    private Map<String, String> paramMap;
    private String mRootPath;
    private boolean localRes;

    public CtrlTransBean() {
    }

    public boolean isLocalRes() {
        return this.localRes;
    }

    public void setLocalRes(boolean localRes) {
        this.localRes = localRes;
    }

    public void setRootPath(String rootPath) {
        this.mRootPath = rootPath;
    }

    /**
     * Joins the root and the relative path, adding a separator only when the root lacks one. For
     * example, "skin" + "1.png" and "skin/" + "1.png" both give "skin/1.png". With no root or no
     * path, the path goes to BitmapCache unchanged.
     */
    private Bitmap getBitMapByPath(Context context, String bitmapPath) {
        Bitmap bitmap = null;
        if (this.mRootPath != null && bitmapPath != null) {
            bitmapPath = this.mRootPath.endsWith(File.separator) ? this.mRootPath + bitmapPath : this.mRootPath + File.separator + bitmapPath;
        }

        bitmap = BitmapCache.loadBitmap(context, bitmapPath);
        return bitmap;
    }

    /**
     * Resolves a map key to an image, for example "3" to the path stored under "3". Without a map
     * it gives null.
     */
    private Bitmap getBitMap(Context context, String key) {
        return this.paramMap != null ? this.getBitMapByPath(context, this.paramMap.get(key)) : null;
    }

    /**
     * Builds a bitmap item showing this.text. Each character's image is laid side by side, then
     * the result is framed by the "bg" image and optionally scaled to targetSize.
     */
    private TransformableItem createHourMinutes(Context context) {
        Bitmap returnBitmap = null;
        String timeStr = this.text;

        String postfix = "";
        // A null or empty text skips assembly and ends as the 1x1 placeholder below.
        if (timeStr != null && !"".equals(timeStr)) {
            // "am" is tested before "pm", and every occurrence is removed. The suffix is then
            // appended once as its own key, so "10:30pm" gives keys "1", "0", ":", "3", "0", "pm".
            if (timeStr.contains("am")) {
                postfix = "am";
                timeStr = timeStr.replaceAll("am", "");
            } else if (timeStr.contains("pm")) {
                postfix = "pm";
                timeStr = timeStr.replaceAll("pm", "");
            }

            // each character (and the am/pm suffix) is looked up as its own image
            List<String> array = new ArrayList();

            for(int i = 0; i < timeStr.length(); ++i) {
                array.add(String.valueOf(timeStr.charAt(i)));
            }

            if (!"".equals(postfix)) {
                array.add(postfix);
            }

            // glue the images side by side, bottom-aligned, separated by the step space
            for(int i = 0; i < array.size(); ++i) {
                Bitmap newBitmap = this.getBitMap(context, array.get(i));
                // A missing image, or one only a single pixel wide, is skipped without leaving a
                // gap.
                if (newBitmap != null && newBitmap.getWidth() != 1) {
                    if (returnBitmap == null) {
                        // The first piece becomes a mutable ARGB copy, and the loaded image is
                        // then recycled.
                        returnBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (!newBitmap.isRecycled()) {
                            newBitmap.recycle();
                        }
                    } else {
                        int space = DimenUtils.dpToPx(context, this.getStep());
                        Bitmap tmpBitmap;
                        if (!returnBitmap.isRecycled() && !newBitmap.isRecycled()) {
                            // Pieces are bottom-aligned. With a 40x60 composite, a 30x50 piece and
                            // a 5 px step, the new bitmap is 75x60 and the piece lands at
                            // (45,10)-(75,60).
                            int maxHeight = returnBitmap.getHeight() > newBitmap.getHeight() ? returnBitmap.getHeight() : newBitmap.getHeight();
                            int width = returnBitmap.getWidth();
                            int maxWidth = width + newBitmap.getWidth() + space;
                            tmpBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(tmpBitmap);
                            Rect src_left = new Rect(0, 0, returnBitmap.getWidth(), returnBitmap.getHeight());
                            Rect src_right = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
                            Rect dst_left = new Rect(0, 0, returnBitmap.getWidth(), returnBitmap.getHeight());
                            Rect dst_right = new Rect(width + space, maxHeight - newBitmap.getHeight(), maxWidth, maxHeight);
                            canvas.drawBitmap(returnBitmap, src_left, dst_left, (Paint)null);
                            canvas.drawBitmap(newBitmap, src_right, dst_right, (Paint)null);
                        } else {
                            Log.e("bitmapUtil", "leftBitmap=" + returnBitmap + ";rightBitmap=" + newBitmap);
                            tmpBitmap = null;
                        }

                        // The joined bitmap becomes the left part for the next character, and the
                        // temporary is recycled.
                        returnBitmap = tmpBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (!tmpBitmap.isRecycled()) {
                            tmpBitmap.recycle();
                        }
                    }
                }
            }
        }

        // A 1x1 bitmap stands in when no character image was found, so the later steps still have
        // something to frame and scale.
        if (returnBitmap == null) {
            returnBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // setBackGround recycles the bitmap it is given and returns a new one when it frames it.
        returnBitmap = this.setBackGround(context, returnBitmap);
        // Scaling happens only when targetSize is in the map. Width is the target in pixels and
        // height keeps the aspect ratio: 200x100 scaled to 350 px wide gives 175 px high, with
        // integer division truncating.
        if (this.paramMap != null && this.paramMap.get("targetSize") != null) {
            int targetWidth = DimenUtils.dpToPx(context, this.getTargetSize());
            int targetHeight = targetWidth * returnBitmap.getHeight() / returnBitmap.getWidth();
            Bitmap targtBitmap = Bitmap.createScaledBitmap(returnBitmap, targetWidth, targetHeight, false);
            returnBitmap = targtBitmap.copy(Bitmap.Config.ARGB_8888, true);
            AppHelpers.recycle(targtBitmap);
        }

        return new BitmapTransWidget(context, returnBitmap);
    }

    /**
     * Builds a BitmapTextDisplay with the "bg" image behind the text, and the gradient flag and
     * colour strings from the map.
     */
    private TransformableItem createTextBitmap(Context context) {
        Bitmap background = null;
        if (this.paramMap != null) {
            background = this.getBitMap(context, "bg");
        }

        BitmapTextDisplay item = new BitmapTextDisplay(context, this.text, background);
        item.setGradient(this.gradient);
        if (this.paramMap != null) {
            item.setColors(this.paramMap.get("startColor"), this.paramMap.get("endColor"));
        }

        return item;
    }

    /**
     * The bgColor string is passed unparsed, so ColorTextDisplay decides what a missing or
     * malformed colour means. bgPadding becomes its corner radius.
     */
    private TransformableItem createTextBitmapWithColor(Context context) {
        String bgColor = null;
        if (this.paramMap != null) {
            bgColor = this.paramMap.get("bgColor");
        }

        ColorTextDisplay item = new ColorTextDisplay(context, this.text, bgColor, this.getBgPadding());
        item.setGradient(this.gradient);
        if (this.paramMap != null) {
            item.setColors(this.paramMap.get("startColor"), this.paramMap.get("endColor"));
        }

        return item;
    }

    /**
     * Places frontBitmap over the "bg" image stretched to the front size plus padding on every
     * side. With a 100x40 front and 10 px padding, the result is 120x60 with the front at
     * (10,10)-(110,50). The given front and the background are recycled and a new bitmap is
     * returned. Without a map or a "bg" image, the front comes back untouched.
     */
    private Bitmap setBackGround(Context context, Bitmap frontBitmap) {
        if (this.paramMap != null) {
            Bitmap backBitmap = this.getBitMap(context, "bg");
            if (backBitmap != null) {
                int padding = DimenUtils.dpToPx(context, this.getBgPadding());
                if (!backBitmap.isRecycled() && frontBitmap != null && !frontBitmap.isRecycled()) {
                    Bitmap newFrontBitmap = frontBitmap;
                    int bitmapWidth = frontBitmap.getWidth() + padding * 2;
                    int bitmapHeight = frontBitmap.getHeight() + padding * 2;
                    Bitmap newBackBitmap = Bitmap.createScaledBitmap(backBitmap, bitmapWidth, bitmapHeight, false);
                    if (!backBitmap.isRecycled()) {
                        backBitmap.recycle();
                    }

                    frontBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(frontBitmap);
                    Rect src_left = new Rect(0, 0, newFrontBitmap.getWidth(), newFrontBitmap.getHeight());
                    Rect dst_left = new Rect(padding, padding, newFrontBitmap.getWidth() + padding, newFrontBitmap.getHeight() + padding);
                    Rect src_right = new Rect(0, 0, bitmapWidth, bitmapHeight);
                    canvas.drawBitmap(newBackBitmap, src_right, src_right, (Paint)null);
                    canvas.drawBitmap(newFrontBitmap, src_left, dst_left, (Paint)null);
                    AppHelpers.recycle(newFrontBitmap);
                    AppHelpers.recycle(newBackBitmap);
                    return frontBitmap;
                } else {
                    // If either bitmap is already recycled or the front is null, this logs and
                    // returns null instead of a bitmap.
                    Log.e("bitmapUtil", "backBitmap=" + backBitmap + ";frontBitmap=" + frontBitmap);
                    return null;
                }
            } else {
                return frontBitmap;
            }
        } else {
            return frontBitmap;
        }
    }

    /**
     * Returns null when no type is set, the context is null, or the type is outside 0 to 2. Week
     * (1) and month (2) both give coloured text, and year (3) gives null.
     */
    public TransformableItem createDisplay(Context context) {
        if (this.type != -1 && context != null) {
            switch (this.type) {
                case 0:
                    return this.createHourMinutes(context);
                case 1:
                    return this.createTextBitmapWithColor(context);
                case 2:
                    return this.createTextBitmapWithColor(context);
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * With the key missing, parseInt receives null and throws NumberFormatException. It is caught,
     * so the default 175 is kept, and the same holds for any text that is not an integer.
     */
    public int getTargetSize() {
        int targetSize = 175;

        try {
            if (this.paramMap != null) {
                targetSize = Integer.parseInt(this.paramMap.get("targetSize"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return targetSize;
    }

    /**
     * Gap between character images, in dp; it falls back to 5 as getTargetSize does.
     */
    public int getStep() {
        int step = 5;

        try {
            if (this.paramMap != null) {
                step = Integer.parseInt(this.paramMap.get("stepSpace"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return step;
    }

    /**
     * Padding in dp around the clock image, also used as the ColorTextDisplay corner radius; it
     * falls back to 5.
     */
    public int getBgPadding() {
        int bgPadding = 5;

        try {
            if (this.paramMap != null) {
                bgPadding = Integer.parseInt(this.paramMap.get("bgPadding"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bgPadding;
    }

    public int getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }
}
