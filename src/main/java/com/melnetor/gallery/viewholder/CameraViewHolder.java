/*
 * Grid cell that opens the camera. It sizes itself as a square and, once bound, forwards each tap
 * to the callback registered in GalleryCallback as a new ToCameraEvent. The bound item and type
 * are ignored, so every binding behaves the same.
 */
package com.melnetor.gallery.viewholder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnetor.gallery.GalleryCallback;
import com.melnetor.gallery.Property;
import com.melnetor.gallery.callback.Callback;
import com.melnetor.gallery.data.PhotoInfo;
import com.melnetor.gallery.messageevent.ToCameraEvent;
import com.cydelor.gallery.R;

public class CameraViewHolder extends BaseViewHolder{
    public RelativeLayout mRlCameraLayout = null;
    public ImageView mIvCamera = null;
    private Property mProperty = null;

    public CameraViewHolder(View itemView, int photoSize, Activity act) {
        super(itemView, act);
        mRlCameraLayout = itemView.findViewById(R.id.rl_layout_go_to_camera);
        mIvCamera = itemView.findViewById(R.id.iv_gallery_takephoto_icon);

        // Forces a photoSize by photoSize square. getLayoutParams() returns null for a view
        // without layout params, so the item view must be inflated against a parent.
        ViewGroup.LayoutParams pl = itemView.getLayoutParams();
        pl.width = photoSize;
        pl.height = photoSize;
        itemView.setLayoutParams(pl);
    }

    @Override
    public void onBindViewHolder(PhotoInfo item, int type) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is looked up at tap time, not at bind time, so a callback
                // registered after binding still receives the event. With no callback registered,
                // the tap does nothing.
                Callback callback = GalleryCallback.Companion.getCallback();
                if (callback != null) {
                    callback.onToCameraEvent(new ToCameraEvent());
                }
            }
        });
    }

    @Override
    public void bindData(int dataPos, Object object, int chpPos) {

    }

    @Override
    public void bindView(int dataPos) {

    }
}
