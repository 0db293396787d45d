/*
 * Process-wide, mutable layout settings for the grid: column count, row margins and corner radii.
 */
package com.melnetor.gallery

object GalleryProperty {
     @JvmField
     var  COLUMN_COUNT=4
     //顶行是否需要间距
     @JvmField
     var  ENABLETOPROWMARGIN=true

     @JvmField
     var  ROWMARGIN=2
     @JvmField
     var  ROUNDCORNERRADIUS=0
     @JvmField
     var  ROUNDCORNERRADIUS_FOLDER=0f
}
