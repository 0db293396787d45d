/*
 * Square grid cell whose constructor looks up views named for a photo, a selection text, a camera
 * entry and a video layout with duration text. onBindViewHolder does nothing here, so the views
 * are filled only through these public fields.
 */
package com.melnetor.gallery.viewholder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.gallery.data.PhotoInfo;
import com.melnetor.gallery.widget.PhotoView;
import com.cydelor.gallery.R;

public class PhotoViewHolder extends BaseViewHolder{
    public PhotoView photoView = null;
    public TextView tvSelect = null;
    public RelativeLayout mRlCameraLayout = null;
    public ImageView mIvCamera = null;
    public View mVideoLayout = null;
    public TextView mTvDuration = null;


    /**
     * Any id missing from the inflated layout leaves its field null, so callers must check each
     * field before using it.
     */
    public PhotoViewHolder(View itemView, int photoSize, Activity act) {
        super(itemView, act);
        photoView = itemView.findViewById(R.id.photoview);
        tvSelect = itemView.findViewById(R.id.tv_select);

        mRlCameraLayout = itemView.findViewById(R.id.rl_layout_go_to_camera);
        mIvCamera = itemView.findViewById(R.id.iv_gallery_takephoto_icon);

        //=====视频
        mVideoLayout = itemView.findViewById(R.id.video_layout);
        // Found in the same way as the other views, so it stays null if the layout has no
        // R.id.tv_duration.
        mTvDuration = itemView.findViewById(R.id.tv_duration);

        // Same square sizing as CameraViewHolder. The item view must already have layout params,
        // or getLayoutParams() returns null here.
        ViewGroup.LayoutParams pl = itemView.getLayoutParams();
        pl.width = photoSize;
        pl.height = photoSize;
        itemView.setLayoutParams(pl);
    }

    @Override
    public void onBindViewHolder(PhotoInfo item, int type) {

    }

    @Override
    public void bindData(int dataPos, Object object, int chpPos) {

    }

    @Override
    public void bindView(int dataPos) {

    }
}
