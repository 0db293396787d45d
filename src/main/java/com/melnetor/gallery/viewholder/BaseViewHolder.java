/*
 * Base RecyclerView holder for the gallery that keeps the owning activity and a per-holder
 * key-value store. Subclasses bind a PhotoInfo through onBindViewHolder, while the library's
 * bindData and bindView hooks are overridden to do nothing.
 */
package com.melnetor.gallery.viewholder;

import android.app.Activity;
import android.view.View;

import com.melnetor.gallery.data.PhotoInfo;

import lib.adapter.base.view.holder.BaseRecyclerHolder;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseViewHolder extends BaseRecyclerHolder {
    protected Activity mActivity = null;
    private Map<String, Object> mMapDatas = null;
    /**
     * Creates the map on first use, so a holder that never stores data never allocates one.
     */
    private void ensureMapData(){
        if(mMapDatas == null){
            mMapDatas = new HashMap<>();
        }
    }

    public BaseViewHolder(View view, Activity act) {
        super(view);

        mActivity = act;
    }

    public Object getData(String key){
        ensureMapData();
        return mMapDatas.get(key);
    }

    /**
     * Returns the value previously stored under the key, or null if there was none. getData
     * likewise returns null for an absent key.
     */
    public Object putData(String key, Object object){
        ensureMapData();
        return mMapDatas.put(key, object);
    }

    public abstract void onBindViewHolder(PhotoInfo item, int type);

    @Override
    public void bindData(int dataPos, Object object, int chpPos) {

    }

    @Override
    public void bindView(int dataPos) {

    }
}
