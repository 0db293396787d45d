/*
 * Keeps a most-recent-first list of PhotoInfo entries. putAll moves each new entry to the front
 * and drops older entries with the same _data. getAll and size expose at most requireSize of them,
 * and the list is trimmed once it reaches maxSize.
 */
package com.melnetor.gallery.util

import com.melnetor.gallery.data.PhotoInfo
import com.cydelor.common.utils.LogUtils

class RecentLruCache(private val requireSize: Int) {

    private val cacheList: MutableList<PhotoInfo> =
        ArrayList<PhotoInfo>(requireSize)
    private val maxSize: Int = 50

    /**
     * Matches are collected first and removed afterwards, because removing from cacheList while
     * looping over it would break the iteration; every entry with that path is removed, not just
     * the first.
     */
    private fun remove(info: PhotoInfo) {
        val matches = ArrayList<PhotoInfo>()
        for (data in cacheList) {
            if (data._data == info._data) {
                matches.add(data)
            }
        }
        for (data in matches) {
            cacheList.remove(data)
        }
    }

    fun getAll(noVideo: Boolean = false): List<PhotoInfo> {
        val list = if (noVideo) {
            // The video filter runs before the requireSize cap, so up to requireSize non-video
            // entries are returned.
            cacheList.filter { !it.isVideo }
        } else {
            cacheList
        }
        val result = list.filterIndexed { index, _ ->
            index < requireSize
        }
        result.forEachIndexed { index: Int, info: PhotoInfo ->
            LogUtils.d("recent", "get $index : $info")
        }
        return result
    }

    /**
     * The batch keeps its own order ahead of older entries: putting [a, b] onto [c, a] removes a,
     * inserts a at 0 and b at 1, giving [a, b, c].
     */
    fun putAll(photoInfoList: List<PhotoInfo>) {
        var index = 0
        photoInfoList.distinct().forEach {
            remove(it)
            if (index < cacheList.size) {
                cacheList.add(index, it)
            } else {
                cacheList.add(it)
            }
            index++
        }
        if (cacheList.size >= maxSize) {
            // The newest entries are at the front, so the front is kept.
            val kept = cacheList.filterIndexed { index, _ ->
                index < maxSize - requireSize
            }
            cacheList.clear()
            cacheList.addAll(kept)
        }
        cacheList.filterIndexed { index, _ ->
            index < requireSize
        }.forEachIndexed { i: Int, info: PhotoInfo ->
            LogUtils.d("recent", "put $i : $info")
        }
    }

    fun size(): Int {
        return if (cacheList.size > requireSize) {
            requireSize
        } else {
            cacheList.size
        }
    }

}

fun isEmpty(i: Int): Boolean = i == 0
