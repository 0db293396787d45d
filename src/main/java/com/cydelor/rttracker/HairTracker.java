/*
 * Keeps one native hair-segmentation handle and returns a per-pixel mask for each frame. The
 * handle is created on the first detectHair call, which then replays the stored deflicker mode
 * into it; later calls pass frames to the native tracker and copy out the mask size, hair
 * rectangle and mask bytes. The mask and rectangle arrays are reused between calls, so values a
 * caller holds change on the next frame. Nothing synchronizes the handle or buffers apart from
 * getInstance.
 */
package com.cydelor.rttracker;

import android.content.Context;
import android.graphics.Rect;

import com.cydelor.common.utils.TrackerSettings;

public class HairTracker {
    static {
        System.loadLibrary("HairTracker");
    }

    private long nativeHandle=0;
    /**
     * -1 means not set; only 0 and 1 are passed to the native side.
     */
    private int deflickerMode=-1;
    private byte[] maskBuffer = null;
    private int maskWidth=0;
    private int maskHeight=0;
    private float[] hairRect= new float[4];

    public float[] getLastHairRect() {
        return hairRect;
    }

    public int getLastMaskWidth() {
        return maskWidth;
    }
    public int getLastMaskHeight() {
        return maskHeight;
    }

    /**
     * Before a handle exists the mode is only stored, and detectHair applies it after init. Once a
     * handle exists, values other than 0 or 1, including the initial -1, reach
     * TrackerSettings.assertTrue(false).
     */
    public void setDeflickerMode(int mode){
        deflickerMode=mode;
        if(nativeHandle==0) return;
        if(mode==0) setDeflicker(nativeHandle, false);
        else if(mode==1) setDeflicker(nativeHandle, true);
        else TrackerSettings.assertTrue(false);
    }

    private static volatile HairTracker instance = null;
    public static HairTracker getInstance(){
        if(instance == null){
            synchronized (HairTracker.class){
                if(instance == null){
                    instance = new HairTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the shared mask array, which only grows, so its length can exceed
     * maskWidth*maskHeight; only the first width*height bytes belong to this frame.
     */
    public byte[] detectHair(Context context, byte[] imageData, int width, int height,
                       boolean isMirror, int orientation, Rect faceRect){
        if(nativeHandle==0){
            nativeHandle = init(context);
            setDeflickerMode(deflickerMode);
        }

        // without a face, clear the previous result once a mask exists
        if(faceRect==null && maskBuffer!=null){
            // Zeroes only the area of the last mask size and skips the native call; before any
            // mask exists, a null faceRect still goes to track.
            int size=maskWidth*maskHeight;
            for(int i=0;i<size;++i) maskBuffer[i]=0;
            for(int i=0;i<hairRect.length;++i) hairRect[i]=0;
            return maskBuffer;
        }


        // Mode 0 passes 0 for both orientations and no mirroring; otherwise the image orientation
        // is passed through and the face orientation is 270 when mirrored and 90 when not.
        if(deflickerMode==0){
            track(nativeHandle,imageData, width, height, faceRect, 0, 0,false);
        }else{
            track(nativeHandle,imageData, width, height, faceRect, orientation, isMirror?270:90, isMirror);
        }

        maskWidth=getMaskWidth(nativeHandle);
        maskHeight=getMaskHeight(nativeHandle);
        getHairRect(nativeHandle,hairRect);

        int size=maskWidth*maskHeight;
        // Reallocates only when too small: a 256x256 mask after a 128x128 one needs 65536 bytes
        // and replaces the 16384-byte array.
        if(maskBuffer==null || maskBuffer.length<size){
            maskBuffer=new byte[size];
        }

        getFaceMask(nativeHandle,maskBuffer);
        return maskBuffer;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(nativeHandle!=0) uninit(nativeHandle);
    }

    private static native long init(Context context);
    private static native void setDeflicker(long handle,boolean isOpen);
    private static native void track(long handle, byte[] imageData, int width, int height,
            Rect ufaceRect, int imageOrientation, int faceOrientation, boolean bMirror);
    private static native int getMaskWidth(long handle);
    private static native int getMaskHeight(long handle);
    private static native void getHairRect(long handle,float[] res);
    private static native void getFaceMask(long handle,byte[] res);
    private static native void uninit(long handle);
}
