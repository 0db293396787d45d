package media.resource.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import app.template.base.BaseTemplate;

import java.io.IOException;
import java.io.InputStream;

/** A template whose files include images: decoded as they are, or scaled from xhdpi to the screen. */
public class ResourceTemplate extends BaseTemplate {

    public ResourceTemplate(Context context, String root) {
        super(context, root);
    }

    /** The root, which names the template (for example "collage/1_1_2_2"). */
    public String getPath() {
        return mRoot;
    }

    /** The image at this full path, or null when it is missing or not an image. */
    public Bitmap createBitmap(String path) {
        return decode(path, null);
    }

    /** The image under the root, drawn for xhdpi and scaled to the screen's density; null if missing. */
    public Bitmap createBitmapScaledByDPI(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding scales from xhdpi (320 dpi) to the screen: a 100 px image becomes 150 px at 480
        // dpi and 50 px at 160 dpi.
        options.inScaled = true;
        options.inDensity = DisplayMetrics.DENSITY_XHIGH;
        options.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
        return decode(mRoot + "/" + name, options);
    }

    /** The thumbnail in every state. */
    public StateListDrawable getStateListThumbnail() {
        StateListDrawable drawable = new StateListDrawable();
        // An empty state set matches every state, so the thumbnail shows whether pressed, selected
        // or not.
        drawable.addState(new int[]{}, new BitmapDrawable(mContext.getResources(), createBitmapScaledByDPI(getThumbFile())));
        return drawable;
    }

    private Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream in = openFileInputStream(path);
        // A missing file comes back as null rather than an exception, and so does the bitmap.
        if (in == null) {
            return null;
        }
        // The stream is closed even when decoding fails; data that is not an image gives null from
        // decodeStream.
        try (InputStream stream = in) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
