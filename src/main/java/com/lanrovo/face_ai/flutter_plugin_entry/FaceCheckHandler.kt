/*
 * Detects faces in an image file for the Flutter call "isCheckImageFace", whose argument is the
 * path, and replies whether at least one face was found. checkImageFace sets up a new
 * RtTrackDetector, decodes the image with a 1080x1080 target, and tracks it once. When checkCrop
 * is set and a face is present, it writes a size-limited "_org" JPEG copy beside the source and
 * then overwrites the source with a crop around the first face. Bitmaps are recycled along the
 * way, and the tracker is released before its face count is read for the result; saveBitmap does
 * the JPEG writes inside the size loop.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF

import com.lanrovo.rttracker.detect.RtTrackDetector
import com.cydelor.common.utils.bitmap.BitmapUtils
import com.cydelor.mediabridgelib.detect.DetectUtils
import com.cydelor.mediabridgelib.detect.PrecisionType

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class FaceCheckHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isCheckImageFace" -> {
                // The argument is cast directly to String, so the Dart side must send the bare
                // path, not a map.
                val currentImagePath = call.arguments as String
                val isSuccess = checkImageFace(context, currentImagePath)

                result.success(isSuccess)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    companion object {
        /**
         * checkCrop defaults to true; pass false to count faces without writing any file. The
         * method returns false when the path cannot be decoded, because isSuccess stays false when
         * bitmap is null.
         */
        fun checkImageFace(context: Context, imagePath: String, checkCrop: Boolean = true): Boolean {
            var isSuccess = false
            println("currentImagePath " + imagePath + " startTracking...")

            DetectUtils.mPrintTimeLog = false
            // A new detector is built on every call and released before return, so no tracker
            // state carries over between images; it is set for an unmirrored, unrotated still
            // image at middle precision with iris tracking off.
            val rtTrackDetector = RtTrackDetector(context, true);
            rtTrackDetector.setMirrored(false)
            rtTrackDetector.setBaseRotation(0)
            rtTrackDetector.updateRotation(0)
            rtTrackDetector.setPrecision(PrecisionType.MIDDLE)
            rtTrackDetector.setEnableIris(false)

            val bigWidth = 1080
            val bigHeight = 1080
            var bitmap = BitmapUtils.decodePath(imagePath, bigWidth, bigHeight)
            if (bitmap != null) {
                rtTrackDetector.trackBitmap(bitmap)
                // save original image if there is a human face
                if (checkCrop && rtTrackDetector.getFaceCount() > 0) {
                    val fileName = File(imagePath).name
                    // The "_org" copy sits beside the image, "_org" going after the name's first
                    // part: /a/b.c.jpg gives /a/b_org.c.jpg (a name without a dot gets it at the end).
                    val baseImgName = fileName.substringBefore(".")
                    val orgFilePath = File(File(imagePath).parentFile, fileName.replaceFirst(baseImgName, baseImgName + "_org")).path
                    // save image file - decrease quality if result file size is large
                    var quality = 90
                    // Both sides are rounded down to multiples of 16, trimming the right and
                    // bottom edges: a 1079x810 bitmap gives 1072x800.
                    val saveWidth = bitmap.width / 16 * 16
                    val saveHeight = bitmap.height / 16 * 16
                    var scaleImage = Bitmap.createBitmap(bitmap, 0, 0, saveWidth, saveHeight)
                    // When createBitmap hands back the source itself, this identity check keeps
                    // the only bitmap from being recycled.
                    if (scaleImage != null && scaleImage != bitmap) {
                        bitmap.recycle()
                        bitmap = scaleImage
                    }
                    // Writes at quality 90, 80, …, 20 and stops after the first file of at most 1
                    // MiB (1048576 bytes); if none is small enough, the quality-20 file remains,
                    // because quality reaches 10 and the loop ends.
                    while (quality > 10) {
                        saveBitmap(bitmap, orgFilePath, quality)
                        quality -= 10
                        if (File(orgFilePath).length() <= 1024 * 1024) break
                    }
                    println("orgFilePath $orgFilePath")


                    // crop face image
                    val faceArr = rtTrackDetector.getFaceRects()
                    // RectF takes left, top, right, bottom, so the first face is read as left =
                    // faceArr[0], top = faceArr[3], right = faceArr[2], bottom = faceArr[1]; only
                    // the first face is cropped.
                    val faceRect = RectF(faceArr[0], faceArr[3], faceArr[2], faceArr[1])
                    val faceWidth = faceRect.width()
                    val faceHeight = faceRect.height()
                    // Widens the box by its own width on each side and by its height above and
                    // below, tripling both sides: a 100x120 face at (200,300) becomes
                    // (100,180)-(400,540), which is 300x360.
                    faceRect.set(faceRect.left - faceWidth, faceRect.top - faceHeight, faceRect.right + faceWidth, faceRect.bottom + faceHeight)

                    // Clamping to the bitmap keeps the region passed to createBitmap inside the
                    // image; without it a face near an edge would give negative or out-of-range
                    // coordinates.
                    if (faceRect.left < 0) faceRect.left = 0f
                    if (faceRect.top < 0) faceRect.top = 0f
                    if (faceRect.right > bitmap.width) faceRect.right = bitmap.width.toFloat()
                    if (faceRect.bottom > bitmap.height) faceRect.bottom = bitmap.height.toFloat()
                    scaleImage = Bitmap.createBitmap(bitmap, faceRect.left.toInt(), faceRect.top.toInt(), faceRect.width().toInt(), faceRect.height().toInt())
                    // trim the crop to a multiple of 16 in both dimensions
                    val alignedImage = Bitmap.createBitmap(scaleImage, 0, 0, scaleImage.width / 16 * 16, scaleImage.height / 16 * 16)
                    if (alignedImage != null && alignedImage != scaleImage) {
                        scaleImage.recycle()
                        scaleImage = alignedImage
                    }
                    // save the cropped face over the source image path
                    BitmapUtils.saveJpeg(scaleImage, imagePath)

                    // scaleImage is now either the aligned copy or the raw crop; it is skipped
                    // only if createBitmap returned the full bitmap, which the bitmap recycle
                    // below then covers.
                    if (scaleImage != bitmap) {
                        scaleImage.recycle()
                    }
                }

                // bitmap may already be the 16-aligned copy that replaced the decoded one; the
                // isRecycled check avoids recycling it twice.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
                rtTrackDetector.releaseTracker()

                println("currentImagePath " + imagePath + " faceCount = " + rtTrackDetector.getFaceCount())

                // One or more faces counts as success, whether or not the crop branch ran.
                isSuccess = rtTrackDetector.getFaceCount() >= 1
            }

            return isSuccess
        }

        /**
         * Writes the bitmap as JPEG at the given quality (0–100), replacing any file at fileName.
         * It returns false and prints the stack trace when the file cannot be opened or written.
         */
        fun saveBitmap(bitmap: Bitmap, fileName: String, quality: Int): Boolean {
            val file = File(fileName)
            try {
                val out = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.flush()
                out.close()
                return true
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return false
        }
    }
}
