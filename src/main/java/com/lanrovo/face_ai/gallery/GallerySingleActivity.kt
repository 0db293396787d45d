/*
 * Adapts a gallery picker so that a chosen video or photo is validated, registered in
 * ImagePickerHandler.loadMediaInfos and returned to the caller under "intent_file_path". Videos
 * are checked for duration, aspect ratio and short side directly in the callback. Photos are
 * handled on a posted message: the file is copied into a cache folder chosen by the
 * "intent_from_type" extra. The copy is then checked for faces, either through FaceCheckHandler or
 * by tracking the decoded bitmap. The map entry is keyed by the same path that is put in the
 * result intent, so the caller can look one up from the other.
 */
package com.lanrovo.face_ai.gallery

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Toast
import com.bumptech.glide.Glide
import com.melnetor.gallery.GalleryProperty
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.version2.GalleryActivity
import com.lanrovo.face_ai.flutter_plugin_entry.FaceCheckHandler
import com.lanrovo.face_ai.flutter_plugin_entry.ImagePickerHandler
import com.lanrovo.rttracker.detect.RtTrackDetector
import com.cydelor.codecsdk.base.util.VideoInfoUtil
import com.cydelor.common.utils.bitmap.BitmapUtils
import com.cydelor.mediabridgelib.detect.DetectUtils
import com.cydelor.mediabridgelib.detect.PrecisionType
import face.swap.changer.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class GallerySingleActivity : GalleryActivity() {
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; onPhotoChoose uses it to run the pick handling as a later message instead of
     * inside the callback.
     */
    private val handler = Handler()

    /**
     * Recomputed on each read, and ends with a separator so a file name can be appended directly.
     */
    private val filePickerCacheDir: String
        get() = cacheDir.absolutePath + File.separator + "filePicker" + File.separator


    override fun onCreate(savedInstanceState: Bundle?) {
        // From Android 11 the insets controller hides both bars; older versions fall back to the
        // system UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController!!
                .hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            var flags = 0
            flags = flags or View.SYSTEM_UI_FLAG_LOW_PROFILE
            flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.decorView.setSystemUiVisibility(flags)
        }

        // These shared grid settings are set before super.onCreate, so they are already in place
        // when the base class's onCreate runs.
        GalleryProperty.COLUMN_COUNT = 3
        GalleryProperty.ROWMARGIN = resources.getDimension(R.dimen.dp_8).toInt()
        GalleryProperty.ROUNDCORNERRADIUS = resources.getDimension(R.dimen.dp_5).toInt()
        super.onCreate(savedInstanceState)
    }

    override fun onPhotoChoose(photoInfo: PhotoInfo) {
        val path = photoInfo.path
        handler.post(Runnable {
            handleSelectedPath(path, this)
        })
    }

    /**
     * An empty path cancels and finishes. A rejected video only shows a hint and leaves the picker
     * open, so another item can be chosen.
     */
    override fun onVideoChoose(videoInfo: VideoInfo) {
        var valid = false
        if (TextUtils.isEmpty(videoInfo._data)) {
            this.setResult(RESULT_CANCELED)
            this.finish()
        } else {
            val path = videoInfo._data
            val metadata = com.cydelor.codecsdk.base.bean.VideoInfo()
            VideoInfoUtil.loadVideoInfo(this, path, metadata)
            val duration = metadata.duration
            // The bounds themselves pass: 1000 and 300000 are accepted, 999 and 300001 are not.
            if (duration < 1000L) {
                Toast.makeText(
                    this,
                    getString(R.string.str_more_one_second_hint),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (duration > 300000L) {
                Toast.makeText(
                    this,
                    getString(R.string.str_less_five_min_hint),
                    Toast.LENGTH_SHORT
                ).show()
            } else {

                var w = metadata.width
                var h = metadata.height
                // The sides are sorted so portrait and landscape are judged alike: 1080x1920
                // becomes w=1920, h=1080 (ratio 1.78, accepted), 2000x400 has ratio 5 and is
                // rejected, and 1280x100 fails on its short side of 100.
                val videoLong = if (w >= h) w else h
                val videoShort = if (w >= h) h else w
                w = videoLong
                h = videoShort

                // Float division never throws: h=0 gives Infinity and the aspect hint, while 0x0
                // gives NaN, which fails this test and then fails on h < 120.
                if (w * 1f / h > 4f) {
                    Toast.makeText(this, getString(R.string.str_aspect_hint), Toast.LENGTH_SHORT)
                        .show()
                } else if (h < 120) {
                    Toast.makeText(
                        this,
                        getString(R.string.str_min_slide_hint),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    valid = true
                }
            }

            if (valid) {
                // The thumbnail size keeps 200 on one side, e.g. 1920x1080 with rotation 0 gives
                // "200x112" (1080*200/1920 truncated), and with rotation 90 gives "112x200". A
                // later pick of the same path replaces the entry.
                ImagePickerHandler.loadMediaInfos[path] = mapOf<String, Any>(
                    "type" to "video",
                    "videoUrl" to path,
                    "duration" to metadata.duration,
                    "resize" to (if (metadata.rotation % 180 == 0) "200x${metadata.height * 200 / metadata.width}" else "${metadata.height * 200 / metadata.width}x200"),
                    "rotate" to metadata.rotation,      // rotate degree
                    "width" to metadata.width,
                    "height" to metadata.height
                )
                val data = Intent()
                data.putExtra("intent_file_path", path)
                this.setResult(RESULT_OK, data)
                this.finish()
            }
        }
    }

    companion object {
        /**
         * Kept in the companion, so it reaches the activity only through the parameter passed from
         * the posted runnable.
         */
        private fun handleSelectedPath(
            currentImagePath: String,
            activity: GallerySingleActivity
        ) {
            // An empty path still reaches the Glide cache clear and finish at the end, so the
            // picker closes as cancelled.
            if (TextUtils.isEmpty(currentImagePath)) {
                activity.setResult(RESULT_CANCELED)
            } else {
                // Save image to cache
                val intent = activity.intent
                // A missing extra counts as 1. Type 1 caches under filePicker and uses
                // FaceCheckHandler; any other value caches under app_flutter/CustomImage beside
                // the cache directory and runs the tracker.
                val fromType = intent.getIntExtra("intent_from_type", 1)
                val saveCacheDir: String? = if (fromType == 1) {
                    activity.filePickerCacheDir
                } else {
                    val parent = activity.cacheDir.parentFile
                    // If the cache directory has no parent, the cache directory itself is used as
                    // the base.
                    val parentDir = parent?.absolutePath ?: activity.cacheDir.absolutePath
                    parentDir + "/app_flutter/CustomImage/"
                }
                val saveFile = File(currentImagePath)
                // The file name without its last extension: "/a/b.jpg" becomes "b", which is
                // cached as "b.png"; a name without an extension is kept whole.
                val saveName = currentImagePath.substring(
                    currentImagePath.lastIndexOf(
                        File.separatorChar
                    ) + 1
                ).substringBeforeLast(".")

                val cachePath = (saveCacheDir ?: activity.filePickerCacheDir) + saveName + ".png"
                var cacheValid = false
                try {
                    val fOld = File(cachePath)
                    // canonicalPath can throw; any exception leaves cacheValid false, so the file
                    // is copied.
                    cacheValid = fOld.exists() && fOld.canonicalPath == saveFile.canonicalPath
                } catch (ignore: Exception) {

                }
                // The cache file is copied again from the chosen file on every pick (unless it is
                // that file), so an earlier photo of the same base name or an earlier crop is never
                // reused. The bytes are copied unchanged even though the name ends in ".png".
                if (!cacheValid && saveFile.exists()) {
                    var fos: FileOutputStream? = null
                    var fis: FileInputStream? = null

                    try {
                        val out = File(cachePath)
                        val parent = File(out.parent)
                        // Missing folders are created and an old cache file is deleted before a
                        // fresh empty one is made, so no stale bytes survive past the new length.
                        if (!parent.exists()) parent.mkdirs()
                        if (out.exists()) out.delete()
                        out.createNewFile()
                        fos = FileOutputStream(out)
                        fis = FileInputStream(saveFile)
                        val buf = ByteArray(4096)
                        var read: Int = -1
                        // Copies in 4096-byte chunks until read returns -1; an exception stops the
                        // copy and is only logged, leaving a possibly partial file.
                        while ((fis.read(buf).also {
                                read = it
                            }) != -1) {
                            fos.write(buf, 0, read)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Each stream is closed in its own try, so a failure closing the input
                        // still lets the output close.
                        try {
                            fis?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        try {
                            fos?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }

                val inPick = fromType == 1
                var valid = false
                var saveRotateImage = cachePath
                if (inPick) {
                    // On this path the returned image stays the cached copy itself.
                    valid = FaceCheckHandler.checkImageFace(
                        activity,
                        cachePath
                    )
                } else {
                    println("currentImagePath $cachePath startTracking...")
                    // The detector is set for an upright, unmirrored still image: rotation 0,
                    // middle precision, iris tracking off.
                    DetectUtils.mPrintTimeLog = false
                    val rtTrackDetector = RtTrackDetector(activity, true)
                    rtTrackDetector.isMirrored = false
                    rtTrackDetector.setBaseRotation(0)
                    rtTrackDetector.updateRotation(0)
                    rtTrackDetector.setPrecision(PrecisionType.MIDDLE)
                    rtTrackDetector.setEnableIris(false)
                    // The cached file is decoded with 1080 by 1080 passed as bounds; a failed
                    // decode gives no face and an empty result path.
                    val bitmap = BitmapUtils.decodePath(cachePath, 1080, 1080)
                    if (bitmap == null) {
                        valid = false
                        saveRotateImage = ""
                    } else {
                        rtTrackDetector.trackBitmap(bitmap)
                        val name = File(cachePath).name
                        // cachePath always ends in ".png", so a dot is always found: "b.png"
                        // becomes "b_org.png", and "a.b.png" becomes "a_org.b.png" because the
                        // first dot is used.
                        val noPostfixName = name.substring(0, name.indexOf("."))
                        // the decoded bitmap is stored beside the cached copy with an "_org" suffix
                        saveRotateImage = File(File(cachePath).parentFile, name.replaceFirst(noPostfixName, "${noPostfixName}_org")).path
                        // The "_org" file is written only when a face was found; the bytes are
                        // JPEG at quality 90 even though the name keeps ".png".
                        if (rtTrackDetector.getFaceCount() > 0) {
                            val file = File(saveRotateImage)
                            try {
                                val fout = FileOutputStream(file)
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout)
                                fout.flush()
                                fout.close()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        rtTrackDetector.releaseTracker()
                        println("currentImagePath $cachePath faceCount = ${rtTrackDetector.getFaceCount()}")
                        // At least one face is needed; in that case the returned path is the
                        // "_org" file, not the cached copy.
                        valid = rtTrackDetector.getFaceCount() >= 1
                    }
                }

                if (valid) {
                    // Width and height come from the file that will be returned, so the entry
                    // matches what the caller will load.
                    val bound: Rect = BitmapUtils.readPathBounds(saveRotateImage)
                    val width = bound.width()
                    val height = bound.height()

                    // Unlike the video entry, "resize" here is the full image size.
                    ImagePickerHandler.loadMediaInfos[saveRotateImage] = mapOf<String, Any>(
                        "type" to "photo",
                        "imageUrl" to saveRotateImage,
                        "duration" to 0,
                        "resize" to "${width}x$height",
                        "rotate" to 0,      // rotate degree
                        "width" to width,
                        "height" to height
                    )
                    val data = Intent()
                    data.putExtra("intent_file_path", saveRotateImage)
                    activity.setResult(RESULT_OK, data)
                } else {
                    // On failure the cached copy is removed and the no-face dialog is shown. The
                    // early return skips finish, so the picker stays open.
                    val fDel = File(cachePath)
                    if (fDel.exists()) {
                        fDel.delete()
                    }
                    ImagePickerHandler.showNoFaceDialog(activity, null)
                    return
                }
            }
            // The decoded images held in Glide's memory cache are dropped before the picker
            // closes, for both the cancelled and the accepted case.
            Glide.get(activity).clearMemory()
            activity.finish()
        }
    }

}
