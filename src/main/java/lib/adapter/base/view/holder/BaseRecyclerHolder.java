package lib.adapter.base.view.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView holder that binds a data item and its view by position. */
public abstract class BaseRecyclerHolder extends RecyclerView.ViewHolder {
    public BaseRecyclerHolder(View itemView) {
        super(itemView);
    }

    /**
     * Implementations receive the item with its data position; chpPos is passed through as given.
     */
    public abstract void bindData(int dataPos, Object object, int chpPos);

    public abstract void bindView(int dataPos);
}
