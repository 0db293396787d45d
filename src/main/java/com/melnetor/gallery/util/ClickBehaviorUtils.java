/*
 * Double-click detector shared across all callers through static state.
 */
package com.melnetor.gallery.util;

public class ClickBehaviorUtils {

    private static long lastClickTime;
    private static int mPhotoId;
    private static final int SPACE_TIME = 500;

    public synchronized static boolean isDoubleClick(int id) {

        long currentTime = System.currentTimeMillis();

        // True only when the same id arrives again within 500 ms. For example, id 7 at 0 ms and
        // again at 400 ms gives true, but id 8 at 400 ms gives false. Every call records its id
        // and time.
        boolean res = ((currentTime-lastClickTime) <= SPACE_TIME && (id == mPhotoId));

        mPhotoId = id;
        lastClickTime = currentTime;
        return res;
    }
}
