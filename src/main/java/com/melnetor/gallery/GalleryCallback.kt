/*
 * Holds one process-wide Callback slot that any code can set or clear.
 */
package com.melnetor.gallery

import com.melnetor.gallery.callback.Callback

class GalleryCallback {
    companion object{
        var callback: Callback?=null
    }
}
