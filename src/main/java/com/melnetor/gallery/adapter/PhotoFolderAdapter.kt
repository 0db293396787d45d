/*
 * Lists media buckets in a RecyclerView from a private copy of the given list, which updateData
 * replaces wholesale. Binding sizes each cover to a square of itemWidth, loads its thumbnail with
 * Glide and sets a tap that walks up the view tree to the enclosing GalleryLayoutEx.
 */
package com.melnetor.gallery.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnetor.gallery.GalleryUtil.BucketInfo
import com.melnetor.gallery.version2.GalleryLayoutEx
import com.cydelor.gallery.R

/** The folder panel's list: each bucket's cover, name and count; a tap shows that bucket's media. */
class PhotoFolderAdapter(
    private val activity: Activity,
    list: List<BucketInfo>,
    private val itemWidth: Int
) : RecyclerView.Adapter<PhotoFolderAdapter.FolderHolder>() {
    /**
     * A copy, so later changes to the caller's list do not reach the adapter until updateData.
     */
    private val mData = ArrayList<BucketInfo>(list)

    fun updateData(list: List<BucketInfo>) {
        mData.clear()
        mData.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mData.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderHolder {
        return FolderHolder(LayoutInflater.from(activity).inflate(R.layout.gallery_folder_item, parent, false))
    }

    override fun onBindViewHolder(holder: FolderHolder, position: Int) {
        val bucket = mData[position]
        // Edits the inflated params in place; itemWidth 240 gives a 240x240 cover.
        holder.cover.layoutParams.width = itemWidth
        holder.cover.layoutParams.height = itemWidth
        holder.name.text = "${bucket.bucket_display_name} (${bucket.count})"
        // thumb_uri is used when set; thumb_data is the fallback when it is null.
        Glide.with(activity).load(bucket.thumb_uri ?: bucket.thumb_data).centerCrop().into(holder.cover)
        holder.itemView.setOnClickListener { view ->
            var parent = view.parent
            // Climbs parents until a GalleryLayoutEx or the top; if none is found the tap does
            // nothing.
            while (parent != null && parent !is GalleryLayoutEx) {
                parent = parent.parent
            }
            (parent as GalleryLayoutEx?)?.showMedia(bucket)
        }
    }

    class FolderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.iv_folder_cover)
        val name: TextView = view.findViewById(R.id.tv_folder_name)
    }
}
