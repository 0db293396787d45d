/*
 * Crops a GL texture to fit a collage cell or a requested aspect ratio, handing the pixel work to
 * a native crop handle that is created once in the constructor. The constructor gets that handle
 * and caches the screen width. cropByCollage then returns the input unchanged, returns a copy with
 * a smaller reported size, or asks TextureUtil to cut a region and wraps the texture name it
 * returns. onPause and reset pass the handle to the native pause call. onDestroy releases the
 * handle and zeroes it, after which every crop call returns its input.
 */
package com.cydelor.mediabridgelib.util;

import android.content.Context;
import android.util.Log;

import com.cydelor.bzmedia.TextureUtil;
import com.cydelor.common.utils.DimenUtils;
import com.cydelor.mediabridgelib.bean.Collage;
import com.cydelor.mediabridgelib.gles.Texture;

import java.util.Arrays;
import java.util.List;

public class TextureCropUtil {
    private static final String TAG = TextureCropUtil.class.getSimpleName();
    /**
     * Paths whose cells are shown only by shrinking the reported size; no native crop runs for
     * them.
     */
    private static final List<String> NO_NEED_CROP = Arrays.asList(
            "collage/4_3_1_2", "collage/4_3_2_1", "collage/4_3_2_2", "collage/4_3_3_3");
    /**
     * Paths that get a square crop starting at the top offset, then possibly a size shrink.
     */
    private static final List<String> NEED_CROP_TOP = Arrays.asList(
            "collage/1_1_1_2", "collage/1_1_2_1", "collage/1_1_2_2", "collage/1_1_3_3", "collage/c_1_1");
    /**
     * Native crop handle; 0 means it was never created or has been released, and every method
     * checks for 0 before using it.
     */
    private long mCropTextureHandler = 0L;
    private Context mContext;
    /**
     * Stays -1 until init runs; a negative value makes cropByCollage return its input.
     */
    private int mScreenWidth = -1;


    public TextureCropUtil(Context context) {
        this.mContext = context;
        init();
    }

    /**
     * ScreenSizeUtil is initialised with the context before its width is read.
     */
    private void init() {
        mCropTextureHandler = TextureUtil.initCropTexture();
        ScreenSizeUtil.initScreenSize(mContext);
        mScreenWidth = ScreenSizeUtil.getScreenWidth();
        Log.d(TAG, "init, mCropTextureHandler=" + mCropTextureHandler);
    }

    /**
     * Passes no ratio, so the collage path alone decides the crop.
     */
    public Texture cropByCollage(Texture inTexture, Collage collage) {
        return cropByCollage(inTexture, collage, null);
    }

    /**
     * Zeroing the handle makes a second call a no-op and makes later crops pass through.
     */
    public void onDestroy() {
        Log.d(TAG, "ondestory, mCropTextureHandler=" + mCropTextureHandler);
        if (mCropTextureHandler != 0) {
            TextureUtil.releaseCropTexture(mCropTextureHandler);
            mCropTextureHandler = 0;
        }
    }

    public void onPause() {
        Log.d(TAG, "onPause, mCropTextureHandler=" + mCropTextureHandler);
        if (mCropTextureHandler != 0) {
            TextureUtil.cropTextureOnPause(mCropTextureHandler);
        }
    }

    /**
     * Makes the same native call as onPause.
     */
    public void reset() {
        Log.d(TAG, "reset, mCropTextureHandler=" + mCropTextureHandler);
        if (mCropTextureHandler != 0) {
            TextureUtil.cropTextureOnPause(mCropTextureHandler);
        }
    }

    /**
     * A non-null rateOut alone picks the crop and the collage path is ignored; otherwise the path
     * is matched against the lists and literals below.
     */
    public Texture cropByCollage(Texture inTexture, Collage collage, Float rateOut) {
        Log.d(TAG, "cropByCollage, mCropTextureHandler=" + mCropTextureHandler);
        if (mScreenWidth < 0 || collage == null || 0 == mCropTextureHandler) {
            return inTexture;
        }
        int width = inTexture.getWidth();
        int height = inTexture.getHeight();
        // The copy shares the input's texture name, so setSize below changes only the copy's
        // reported size, not the caller's texture.
        Texture outTexture = new Texture(inTexture.getTexName(), width, height);
        String path = collage.getPath();
        int w = outTexture.getWidth();
        int h = outTexture.getHeight();

        // rateOut is width over height: above 1 keeps full width and cuts a horizontal band, below
        // 1 keeps full height and cuts a centred column, and exactly 1 cuts a w-by-w square.
        if (rateOut != null) {
            if(rateOut > 1) {
                int cropWidth = outTexture.getWidth();
                // With w=1080 and rateOut=16/9, cropHeight=(int)(1080/1.777...)=607.
                int cropHeight = (int)(w / rateOut);
                // Scales a 65dp margin from a 3:4 screen-width preview into texture rows;
                // mScreenWidth/3*4 is integer arithmetic, so 1080 gives 1440, and a 195px margin
                // with h=1440 gives top=195.
                int top = (int) (DimenUtils.dpToPx(mContext, 65.0f) * 1.0f / (mScreenWidth / 3 * 4) * h);
                // The y offset is (w minus band height)/2 plus top: w=1080 and cropHeight=607 give
                // 236, plus top 195 gives y=431.
                int leftCenter = (w - cropHeight) / 2;
                //裁剪上下
                int outTex = TextureUtil.cropTexture(mCropTextureHandler, outTexture.getTexName(), w, h, 0, leftCenter + top, cropWidth, cropHeight);
                outTexture = new Texture(outTex, cropWidth, cropHeight);
            } else if(rateOut < 1) {

                int cropHeight = outTexture.getHeight();
                // With h=1920 and rateOut=0.5625, cropWidth=1080; if w=1440 then leftCenter=180.
                int cropWidth = (int)(cropHeight * rateOut);
                int leftCenter = (w - cropWidth) / 2;
                //裁剪左右
                int outTex = TextureUtil.cropTexture(mCropTextureHandler, outTexture.getTexName(), w, h, leftCenter, 0, cropWidth, cropHeight);
                outTexture = new Texture(outTex, cropWidth, cropHeight);
            } else {
                //1:1裁剪上下
                int top = (int)(DimenUtils.dpToPx(mContext, 65.0f) * 1.0f / (mScreenWidth / 3 * 4) * h);
                int outTex = TextureUtil.cropTexture(mCropTextureHandler, outTexture.getTexName(), w, h, 0, top, w, w);
                outTexture = new Texture(outTex, w, w);
            }

            return outTexture;
        }


        // Grid layouts keep the whole texture and only report a half or a third of each side.
        if (NO_NEED_CROP.contains(path)) {
            if ("collage/4_3_1_2".equals(path) || "collage/4_3_2_1".equals(path) || "collage/4_3_2_2".equals(path)) {
                outTexture.setSize(w / 2, h / 2);
            } else if ("collage/4_3_3_3".equals(path)) {
                outTexture.setSize(w / 3, h / 3);
            }
        } else if (NEED_CROP_TOP.contains(path)) {
            int top = (int) (DimenUtils.dpToPx(mContext, 65.0f) * 1.0f / (mScreenWidth / 3 * 4) * h);
            //裁剪上下
            outTexture = new Texture(TextureUtil.cropTexture(mCropTextureHandler, outTexture.getTexName(), w, h, 0, top, w, w),
                    w, w);
            // After the square crop, the size is reported as one cell of a 2x2 or 3x3 grid; c_1_1
            // keeps w by w.
            if ("collage/1_1_1_2".equals(path) || "collage/1_1_2_1".equals(path) || "collage/1_1_2_2".equals(path)) {
                outTexture.setSize(w / 2, w / 2);
            } else if ("collage/1_1_3_3".equals(path)) {
                outTexture.setSize(w / 3, w / 3);
            }
        } else if ("collage/1_2_1_2".contains(path)) {
            int cropHeight = outTexture.getHeight();
            // Column half as wide as it is tall: h=1920 gives 960, and w=1080 gives leftCenter=60.
            int cropWidth = cropHeight / 2;
            int leftCenter = (w - cropWidth) / 2;
            //裁剪左右
            int outTex = TextureUtil.cropTexture(mCropTextureHandler, outTexture.getTexName(), w, h, leftCenter, 0, cropWidth, cropHeight);
            outTexture = new Texture(outTex, cropWidth, cropHeight);
        } else if ("collage/1_3_1_3".contains(path)) {
            int cropHeight = outTexture.getHeight();
            // h=1920 gives cropWidth=640, and w=1080 gives leftCenter=(1080-640)/2=220.
            int cropWidth = cropHeight / 3;
            int leftCenter = (w - cropWidth) / 2;
            //裁剪左右
            int outTex =  TextureUtil.cropTexture(mCropTextureHandler, outTexture.getTexName(), w, h, leftCenter, 0, cropWidth, cropHeight);
            outTexture = new Texture(outTex, cropWidth, cropHeight);
        } else if ("collage/2_1_2_1".contains(path)) {
            int cropWidth = outTexture.getWidth();
            // Band half as tall as it is wide: w=1080 gives 540, so y=(1080-540)/2+top=270+top.
            int cropHeight = cropWidth / 2;
            int top = (int)(DimenUtils.dpToPx(mContext, 65.0f) * 1.0f / (mScreenWidth / 3 * 4) * h);
            int leftCenter = (w - cropHeight) / 2;
            //裁剪上下
            int outTex =  TextureUtil.cropTexture(mCropTextureHandler, outTexture.getTexName(), w, h, 0, leftCenter + top, cropWidth, cropHeight);
            outTexture = new Texture(outTex, cropWidth, cropHeight);
        } else if ("collage/3_1_3_1".contains(path)) {
            int cropWidth = outTexture.getWidth();
            // w=1080 gives 360, so y=(1080-360)/2+top=360+top.
            int cropHeight = cropWidth / 3;
            int top = (int)(DimenUtils.dpToPx(mContext, 65.0f) * 1.0f / (mScreenWidth / 3 * 4) * h);
            int leftCenter = (w - cropHeight) / 2;
            //裁剪上下
            int outTex =  TextureUtil.cropTexture(mCropTextureHandler, outTexture.getTexName(), w, h, 0, leftCenter + top, cropWidth, cropHeight);
            outTexture = new Texture(outTex, cropWidth, cropHeight);
        } else {
            // unknown collage: hand back the original texture untouched
            return inTexture;
        }
        // Returns the cropped wrapper, or for grid paths the copy that shares the input's name
        // with a shrunk size.
        return outTexture;
    }

}
