@file:JvmName("RecentLruCacheKt")

package com.melnetor.gallery.util

/**
 * True only for exactly zero; negative values return false.
 */
fun isEmpty(i: Int): Boolean = i == 0
