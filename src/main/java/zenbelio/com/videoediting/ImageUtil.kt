/*
 * Gathers the app's bitmap and video-frame helpers. Frames are read from a video URI through a
 * MediaMetadataRetriever or FFmpegMediaMetadataRetriever kept in this object, picked by the app's
 * useFFMPEG flag; the retrievers stay alive between calls, and only doneGettingFrame releases the
 * FFmpeg one. Frames are saved as JPEG or PNG under Pictures/VideoFrames, named from the app's
 * realFileName, a millisecond value and optional suffixes, and each saved file is then sent to the
 * media scanner. Saved frames can be read back and encoded into an animated GIF, whose outcome is
 * posted as a GifCreationEvent on EventBus.
 */
package zenbelio.com.videoediting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.gifencoder.AnimatedGifEncoder
import com.google.android.gms.ads.AdSize
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import zenbelio.com.videoediting.events.FailedClosestFrameEvent
import zenbelio.com.videoediting.events.GifCreationEvent

import org.greenrobot.eventbus.EventBus

import wseemann.media.FFmpegMediaMetadataRetriever

object ImageUtil {
    /**
     * Shared by getFrame, getNextFrame and getPreviousFrame. It is created on first use and gets a
     * new data source on each call, so frame reads must not overlap.
     */
    var retriever: MediaMetadataRetriever? = null
    /**
     * Created on first use in the useFFMPEG branches and set back to null only by
     * doneGettingFrame.
     */
    private var ffmpeg: FFmpegMediaMetadataRetriever? = null
    @JvmStatic
    fun getAdSize(adContainer: View?, activity: Activity): AdSize {
        // Turns the screen width from pixels into dp by dividing by density. For example, 1080 px
        // at density 2.625 gives an ad width of 411.
        val display = activity.resources.displayMetrics
        val adWidth = (display.widthPixels / display.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                VideoEditingApp.getInstance().applicationContext, adWidth)
    }

    /**
     * Builds the target file for a saved frame, or returns null when the output folder is missing
     * and cannot be created. For example, realFileName "clip.mp4", milli 1500, append "crop" and
     * no name with JPEG output give VideoFrames/vf_clip_1500_crop.jpeg.
     */
    private fun getOutputMediaFile(milli: Int, append: String?, name: String?): File? {
        val mediaStorageDir = rootDirectory
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null
            }
        }
        var suffix = ".jpeg"
        // The extension follows the same savePng flag that saveBitmap uses to pick the encoder, so
        // the file name matches its contents.
        if (VideoEditingApp.getInstance().savePng) {
            suffix = ".png"
        }
        val originalFile = VideoEditingApp.getInstance().realFileName
        var basename = ""
        if (originalFile != null && !originalFile.isEmpty()) {
            // strip the extension, if there is one
            val dotIndex = originalFile.lastIndexOf(".")
            // Cuts at the last dot, so "my.clip.mp4" becomes "my.clip".
            basename = if (dotIndex >= 0) originalFile.substring(0, dotIndex) else originalFile
        } else {
            // When there is no real file name, an analytics event is logged and the last segment
            // of UrivideoPath is used as the base instead.
            val b = Bundle()
            VideoEditingApp.getInstance().trackEvent(b, "file_name_no_file_name")
            basename = VideoEditingApp.getInstance().UrivideoPath.lastPathSegment
        }
        basename = "vf_" + basename + "_"
        // A non-empty name replaces the whole "vf_..._" base, with newlines removed. For example,
        // name "shot" with milli 200 gives "shot200".
        if (name != null && !name.isEmpty()) {
            var fileName = name
            if (fileName.contains("\n")) {
                fileName = fileName.replace("\n".toRegex(), "")
            }
            basename = fileName
        }
        var imageName = ""
        // A negative milli cannot name the file, so a shared counter padded to seven digits is
        // used instead, for example lastFileInt 42 gives "vf_clip_0000042". The counter is then
        // advanced so the next such name differs.
        if (milli < 0) {
            val b = Bundle()
            VideoEditingApp.getInstance().trackEvent(b, "file_name_milli_error")
            imageName = "$basename" + String.format("%07d", VideoEditingApp.getInstance().lastFileInt)
            VideoEditingApp.getInstance().increamentFileInt()
        } else {
            imageName = "$basename$milli"
        }
        if (append != null && !append.isEmpty()) {
            imageName += "_$append"
        }
        return File(mediaStorageDir.path + File.separator
                + imageName + suffix)
    }

    @JvmStatic
    fun getDisplayNameFromURI(context: Context, contentUri: Uri?): String {
        var cursor: Cursor? = null
        var displayName = ""
        try {
            cursor = context.contentResolver.query(contentUri!!, null, null, null, null)
            val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            cursor!!.moveToFirst()
            displayName = cursor!!.getString(column_index)!!
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // Eat it
        } finally {
            cursor?.close()
        }
        return displayName
    }
    /**
     * Passes a bitmap through only if it is non-null, not recycled, and not a non-premultiplied
     * ARGB_8888 bitmap with alpha. Each failing case shows the "sorry" toast and then throws a
     * RuntimeException.
     */
    private fun makeSafe(original: Bitmap?): Bitmap {
        val bitmap = original
        if (bitmap == null) {
            Toast.makeText(VideoEditingApp.getInstance().applicationContext, VideoEditingApp.getInstance().applicationContext.resources.getString(R.string.sorry_wrong), Toast.LENGTH_LONG).show()
            throw RuntimeException("Canvas: trying to use a null bitmap $original")
        }
        if (bitmap.isRecycled) {
            Toast.makeText(VideoEditingApp.getInstance().applicationContext, VideoEditingApp.getInstance().applicationContext.resources.getString(R.string.sorry_wrong), Toast.LENGTH_LONG).show()
            throw RuntimeException("Canvas: trying to use a recycled bitmap $original")
        }
        if (!bitmap.isPremultiplied && bitmap.config == Bitmap.Config.ARGB_8888 && bitmap.hasAlpha()) {
            Toast.makeText(VideoEditingApp.getInstance().applicationContext, VideoEditingApp.getInstance().applicationContext.resources.getString(R.string.sorry_wrong), Toast.LENGTH_LONG).show()
            throw RuntimeException("Canvas: trying to use a non-premultiplied bitmap $original")
        }
        return bitmap
    }

    @JvmStatic
    fun saveBitmap(image: Bitmap, milli: Int, context: Context): String {
        return saveBitmap(image, milli, context, "", "")
    }

    private fun scanMedia(uri: Uri, context: Context) {
        // The scan broadcast lets the gallery and MediaStore list the new file without waiting for
        // a full rescan.
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        context.sendBroadcast(scanFileIntent)
    }

    private fun scanMedia(path: String, context: Context) {
        val file = File(path)
        val uri = Uri.fromFile(file)
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        context.sendBroadcast(scanFileIntent)
    }

    /**
     * Only a strictly wider bitmap counts, so a square one is treated as not landscape.
     */
    fun bitmapIsLandscape(image: Bitmap): Boolean {
        return image.width > image.height
    }

    /**
     * Copies the pixels out to a memory-mapped temporary file, recycles the source, and then
     * allocates a new bitmap of the same size and config to load them back. Only one pixel buffer
     * is held in memory at any moment.
     */
    fun convertToMutable(imgIn: Bitmap): Bitmap {
        var imgIn = imgIn
        //this is the file going to use temporally to save the bytes.
        // This file will not be a image, it will store the raw image data.
        val file = File(Environment.getExternalStorageDirectory().toString() + File.separator + "temp.tmp")
        var randomAccessFile: RandomAccessFile? = null
        try {
            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            randomAccessFile = RandomAccessFile(file, "rw")

            // get the width and height of the source bitmap.
            val width = imgIn.width
            val height = imgIn.height
            val type: Bitmap.Config = imgIn.config

            //Copy the byte to the file
            //Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
            val channel = randomAccessFile.channel
            // The mapped region is rowBytes times height. For example, 1920x1080 ARGB_8888 has
            // 7680 row bytes, which gives 8,294,400 bytes.
            val map = channel.map(FileChannel.MapMode.READ_WRITE, 0, (imgIn.rowBytes * height).toLong())
            imgIn.copyPixelsToBuffer(map)
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle()
            System.gc() // try to force the byte array to be GC, this is a hack !!

            //Create a new bitmap to load the bitmap again. Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type)
            // copyPixelsToBuffer moved the buffer position to the end, so it must be rewound
            // before reading back.
            map.position(0)
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map)
            //close the temporary file and channel , then delete that also
            channel.close()
            randomAccessFile.close()

            // delete the temporary file
            file.delete()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
            // Closing the file also closes its channel
            randomAccessFile?.close()
            file.delete()
        }
        return imgIn
    }

    /**
     * Releases the FFmpeg retriever only while useFFMPEG is on. The shared MediaMetadataRetriever
     * is left as it is.
     */
    fun doneGettingFrame() {
        if (VideoEditingApp.getInstance().useFFMPEG) {
            if (ffmpeg != null) {
                ffmpeg!!.release()
                ffmpeg = null
            }
        }
    }

    /**
     * Decodes every path into memory at once and skips any file that fails to decode. Returns null
     * when none decode. speed is handed to setDelay as the delay between frames.
     */
    fun generateGIF(fileNames: ArrayList<String>, speed: Int): ByteArray? {
        val bitmapList = ArrayList<Bitmap>()
        for (imageName in fileNames) {
            val file = File(imageName)
            val options = BitmapFactory.Options()
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            if (bitmap != null) {
                bitmapList.add(bitmap)
            }
        }
        return if (bitmapList.isEmpty()) {
            null
        } else {
            val baos = ByteArrayOutputStream()
            val encoder = AnimatedGifEncoder()
            encoder.setDelay(speed)
            encoder.start(baos)
            for (bitmap in bitmapList) {
                encoder.addFrame(bitmap)
            }
            encoder.finish()
            baos.toByteArray()
        }
    }

    fun getFileTypeFromUri(path: Uri?): String? {
        val contentResolver = VideoEditingApp.getInstance().contentResolver
        val mime = MimeTypeMap.getSingleton()
        // Maps the resolver's MIME type to an extension, for example "video/mp4" to "mp4". path
        // must not be null.
        return mime.getExtensionFromMimeType(contentResolver.getType(path!!))
    }

    /**
     * currentFrame is a time in milliseconds turned into microseconds, for example 1500 becomes
     * 1,500,000.
     */
    fun getFrame(path: Uri?, currentFrame: Int): Bitmap? {
        var frame: Bitmap? = null
        // The FFmpeg branch sets the path on both retrievers on every call and tries
        // MediaMetadataRetriever first, at the nearest sync frame.
        if (VideoEditingApp.getInstance().useFFMPEG) {
            if (path == null) {
                return null
            }
            if (ffmpeg == null) {
                ffmpeg = FFmpegMediaMetadataRetriever()
            }
            if (retriever == null) {
                retriever = MediaMetadataRetriever()
            }
            retriever!!.setDataSource(VideoEditingApp.getInstance().applicationContext, path)
            ffmpeg!!.setDataSource(VideoEditingApp.getInstance().applicationContext, path)
            val microFrame = TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong())
            frame = retriever!!.getFrameAtTime(microFrame, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            // MediaMetadataRetriever found no frame, so FFmpeg is pointed at the file path in the
            // video's DATA column. If that setDataSource throws, the error is only logged, and
            // FFmpeg keeps the content-URI source set above and still tries the same time.
            if (frame == null) {
                try {
                    val context = VideoEditingApp.getInstance().applicationContext
                    val dataPath = context.contentResolver.query(path, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                            ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    ffmpeg!!.setDataSource(dataPath)
                } catch (ex: Exception) {
                    Log.d("nathanx", "ex " + ex.message)
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
                frame = ffmpeg!!.getFrameAtTime(microFrame, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
        } else {
            try {
                // The shared retriever is created once and set to the app's UrivideoPath, rather
                // than the path argument, on every call.
                if (retriever == null) {
                    retriever = MediaMetadataRetriever()
                }
                retriever!!.setDataSource(VideoEditingApp.getInstance().applicationContext, VideoEditingApp.getInstance().UrivideoPath)
            } catch (ex: Exception) {
                // eat it
                FirebaseCrashlytics.getInstance().recordException(ex)
                return null
            }
            // Tries the exact closest frame first. If that fails, it tries the closest sync frame,
            // then the previous sync frame, then the next one. It returns null only if all four
            // fail.
            frame = retriever!!.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong()), MediaMetadataRetriever.OPTION_CLOSEST)
            // Posted on every call. It carries true when the exact-frame lookup failed, before any
            // fallback is tried.
            EventBus.getDefault().post(FailedClosestFrameEvent(frame == null))
            if (frame == null) {
                frame = retriever!!.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong()), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                if (frame == null) {
                    frame = retriever!!.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong()), MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
                    if (frame == null) {
                        frame = retriever!!.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong()), MediaMetadataRetriever.OPTION_NEXT_SYNC)
                    }
                }
            }
        }
        return frame
    }

    /**
     * OPTION_NEXT_SYNC returns the sync frame at or after the given time. To step forward past a
     * key frame, the caller has to pass a time beyond it.
     */
    fun getNextFrame(path: Uri?, currentFrame: Int): Bitmap? {
        var frame: Bitmap?
        if (VideoEditingApp.getInstance().useFFMPEG) {
            // Unlike getFrame, this FFmpeg branch neither creates nor sets the shared
            // MediaMetadataRetriever.
            if (ffmpeg == null) {
                ffmpeg = FFmpegMediaMetadataRetriever()
            }
            ffmpeg!!.setDataSource(VideoEditingApp.getInstance().applicationContext, path)
            val microFrame = TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong())
            frame = ffmpeg!!.getFrameAtTime(microFrame, MediaMetadataRetriever.OPTION_NEXT_SYNC)
        } else {
            if (retriever == null) {
                try {
                    retriever = MediaMetadataRetriever()
                } catch (e: Exception) {
                    // eat it
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            // The source is set again on every call, so the shared retriever always points at the
            // last path passed in.
            retriever!!.setDataSource(VideoEditingApp.getInstance().applicationContext, path)
            frame = retriever!!.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong()), MediaMetadataRetriever.OPTION_NEXT_SYNC)
        }
        return frame
    }

    /**
     * Scans images newest first by DATE_TAKEN and returns the parent folder of the first one whose
     * DATA path contains "DCIM/VideoFrames". Returns an empty string when there is no cursor, no
     * such image or any exception; an empty cursor ends up in the catch because getString fails
     * there.
     */
    val parentFolder: String
        get() {
            val projection = arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.MIME_TYPE)
            var cursor: Cursor? = null
            try {
                cursor = VideoEditingApp.getInstance().applicationContext.contentResolver
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")
                if (cursor != null) {
                    cursor!!.moveToFirst()
                    do {
                        val columnIndex = cursor!!.getColumnIndex(MediaStore.Images.Media.DATA)
                        if (columnIndex > -1) {
                            val path = cursor!!.getString(cursor!!.getColumnIndex(MediaStore.Images.Media.DATA))!!
                            if (path.contains("DCIM/VideoFrames")) {
                                val parent = File(path).parent
                                // Closed here because the early return skips the close after the
                                // loop.
                                cursor!!.close()
                                return parent!!
                            }
                        }
                    } while (cursor!!.moveToNext())
                    cursor!!.close()
                }
            } catch (e: Exception) {
                // ignored, falls back to an empty folder
                cursor?.close()
            }
            return ""
        }

    fun getPath(): String {
        // Public Pictures folder plus "/VideoFrames/", with a trailing slash. rootDirectory,
        // getOutputMediaFile and saveGif all build on it.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VideoFrames/"
    }

    /**
     * OPTION_PREVIOUS_SYNC returns the sync frame at or before the time. The FFmpeg branch sets
     * the path on both retrievers but reads the frame only from FFmpeg.
     */
    fun getPreviousFrame(path: Uri?, currentFrame: Int): Bitmap? {
        var frame: Bitmap?
        if (VideoEditingApp.getInstance().useFFMPEG) {
            if (ffmpeg == null) {
                ffmpeg = FFmpegMediaMetadataRetriever()
            }
            if (retriever == null) {
                retriever = MediaMetadataRetriever()
            }
            retriever!!.setDataSource(VideoEditingApp.getInstance().applicationContext, path)
            ffmpeg!!.setDataSource(VideoEditingApp.getInstance().applicationContext, path)
            val microFrame = TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong())
            frame = ffmpeg!!.getFrameAtTime(microFrame, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
        } else {
            if (retriever == null) {
                try {
                    retriever = MediaMetadataRetriever()
                } catch (ex: Exception) {
                    //eat it
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
            retriever!!.setDataSource(VideoEditingApp.getInstance().applicationContext, path)
            frame = retriever!!.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(currentFrame.toLong()), MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
        }
        return frame
    }

    /**
     * A new File is built on each access, so any change to the external storage path is picked up.
     */
    val rootDirectory: File
        get() = File(getPath())

    /**
     * Only the three pure rotations map to an angle. Normal, flipped and transposed orientations
     * all give 0.
     */
    private fun exifToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    @Throws(IOException::class)
    fun getRotatedImage(photoPath: String?, sourceBitmap: Bitmap?): Bitmap? {
        if (sourceBitmap == null) return null
        val exif = ExifInterface(photoPath!!)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val angle = exifToDegrees(orientation)
        var rotatedBitmap = sourceBitmap
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            val mat = Matrix()
            mat.preRotate(angle.toFloat())
            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height, mat, true)
        }
        return rotatedBitmap
    }

    /**
     * Rotate a bitmap by the given angle.
     *
     * @param bitmap The image bitmap
     * @param degree The rotation in degrees
     * @return The rotated Bitmap
     */
    fun rotate(bitmap: Bitmap, degree: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val mtx = Matrix()
        // A rotation of 90 or 270 swaps the output size, so a 1920x1080 bitmap comes back as
        // 1080x1920. The filter flag smooths the resampled pixels.
        mtx.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
    }

    /**
     * First stretches the bitmap to swapped dimensions, then rotates it by -90 when landScape and
     * by 90 otherwise. For example, 1920x1080 is scaled to 1080x1920 and rotates back to
     * 1920x1080, so the size stays the same while the content is turned.
     */
    fun rotateBitmp(original: Bitmap, landScape: Boolean): Bitmap {
        val matrix = Matrix()
        if (landScape) {
            matrix.postRotate(-90.0f)
        } else {
            matrix.postRotate(90.0f)
        }
        val scaledBitmap = Bitmap.createScaledBitmap(original, original.height, original.width, true)
        return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
    }

    /**
     * Also stretches to swapped dimensions before turning 180 degrees, so a 1920x1080 bitmap comes
     * out as 1080x1920 and upside down.
     */
    fun rotateVertical(original: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(180.0f)
        val scaledBitmap = Bitmap.createScaledBitmap(original, original.height, original.width, true)
        return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
    }

    fun saveBitmap(image: Bitmap, milli: Int, context: Context, name: String?): String {
        // Empty append, so the only suffix is the milli value after the given name.
        return saveBitmap(image, milli, context, "", name)
    }

    /**
     * Returns the absolute path written, or an empty string on any failure, including a null
     * output file. Only a successful save is sent to the media scanner, and the stream is closed
     * in every case.
     */
    fun saveBitmap(image: Bitmap, milli: Int, context: Context, append: String?, name: String?): String {
        val outputFile = getOutputMediaFile(milli, append, name)
        var pictureFile = ""
        var fos: FileOutputStream? = null
        try {
            pictureFile = outputFile!!.absolutePath
            fos = FileOutputStream(pictureFile)
            if (VideoEditingApp.getInstance().savePng) {
                // JPEG is also written at quality 100, so saved frames keep the most detail the
                // format allows.
                image.compress(Bitmap.CompressFormat.PNG, 100, fos) // PNG is a lossless format, the compression factor (100) is ignored
            } else {
                image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
        } catch (e: Exception) {
            // The analytics event carries milli, the path and the exception message. The path is
            // still empty when the failure comes from a null output file.
            val b = Bundle()
            b.putInt("milli", milli)
            b.putString("path", pictureFile)
            b.putString("exception", e.message)
            VideoEditingApp.getInstance().trackEvent(b, "error_not_save_file")
            FirebaseCrashlytics.getInstance().recordException(e)
            pictureFile = ""
        } finally {
            if (fos != null) {
                try {
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        if (!pictureFile.isEmpty()) {
            scanMedia(pictureFile, context)
        }
        return pictureFile
    }

    /**
     * Encodes the given images into a GIF in the output folder and posts a GifCreationEvent.
     */
    fun saveGif(fileNames: ArrayList<String>, context: Context?, speedMilli: Int) {
        try {
            // The name has second resolution, so two GIFs saved within the same second get the
            // same file name.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
            val outputFile = File(getPath(), "GIF_$timeStamp.gif")
            // When generateGIF returns null, write throws; the stream is closed all the same, and the
            // catch below then posts an error event instead of a success event.
            FileOutputStream(outputFile).use { fos -> fos.write(generateGIF(fileNames, speedMilli)) }
            val event = GifCreationEvent()
            event.filePath = outputFile
            EventBus.getDefault().post(event)
        } catch (e: Exception) {
            // The output folder path is logged first, so the recorded exception shows which folder
            // was being written.
            FirebaseCrashlytics.getInstance().log(getPath())
            FirebaseCrashlytics.getInstance().recordException(e)
            val event = GifCreationEvent()
            event.error = true
            event.exception = e
            EventBus.getDefault().post(event)
        }
    }
}
