/*
 * Holder for a date header that writes a DateInfo's mName into its text view.
 */
package com.melnetor.gallery.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melnetor.gallery.data.DateInfo;
import com.melnetor.gallery.data.PhotoInfo;
import com.cydelor.gallery.R;

public class DateViewHolder extends BaseViewHolder{

    public final TextView tv_date;

    /**
     * Both the item view and the text view start out GONE, and binding changes only the text,
     * never the visibility.
     */
    public DateViewHolder(View itemView, Activity act) {
        super(itemView, act);
        itemView.setVisibility(View.GONE);
        tv_date = itemView.findViewById(R.id.tv_one);
        tv_date.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(PhotoInfo item, int type) {

        // An item that is not a DateInfo, including null, leaves the previously bound text in
        // place.
        if(item instanceof DateInfo){

            if(tv_date!=null && item!=null){

                tv_date.setText(((DateInfo) item).mName);
            }
        }
    }

    @Override
    public void bindData(int dataPos, Object object, int chpPos) {

    }

    @Override
    public void bindView(int dataPos) {

    }
}
