/*
 * Shared request codes and adapter tags; REQUEST_GALLERY is hex 0x101 (257), distinct from
 * REQUEST_CODE_EDITOR's decimal 101.
 */
package com.melnetor.gallery

object GalleryConstant {
    const val KEY_SHOW_AD = "gallery_key_show_ad"
    const val REQUEST_CODE_EDITOR = 101
    const val REQUEST_GALLERY = 0x101
    const val REQUEST_CAMERA = 0x102
    const val ADAPTER_TYPE_RECENT = "recent"
    const val ADAPTER_TYPE_CONTENT = "content"
}
