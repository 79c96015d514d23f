/*
 * Decodes image bytes at a reduced resolution and saves a bitmap into the device's image store,
 * returning its Uri. Decoding takes two passes: the first reads only the image size,
 * calculateInSampleSize turns that size and the requested fraction into a power-of-two sample
 * size, and the second pass decodes the pixels at that size.
 */
package zenbelio.com.videoediting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream

object BitmapUtil {


    /**
     * Doubles the sample size while both halved dimensions, divided by it, still reach the target.
     * For example, 1000x800 with reqPercent 0.25 gives a target of 250x200; the size goes 1 to 2
     * to 4, then 500/4 = 125 falls below 250, so 4 is returned and the image decodes at 250x200.
     * Any reqPercent of 1 or more returns 1.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options, reqPercent: Float): Int {
        val height = options.outHeight
        val width = options.outWidth
        val reqHdivision = (height * reqPercent).toInt()
        val reqWdivision = (width * reqPercent).toInt()
        var inSampleSize = 1

        if (height > reqHdivision || width > reqWdivision) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            while (halfHeight / inSampleSize >= reqHdivision
                    && halfWidth / inSampleSize >= reqWdivision) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    fun decodeSampledBitmapFromArraye(data: ByteArray, reqPercent: Float): Bitmap {

        return BitmapFactory.Options().run {
            // This pass fills only outHeight and outWidth and returns no bitmap, so its result is
            // dropped.
            inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(data, 0, data.size, this)

            inSampleSize = calculateInSampleSize(this, reqPercent)
            // Must be reset before the second pass, or that pass would also return no bitmap.
            inJustDecodeBounds = false
            BitmapFactory.decodeByteArray(data, 0, data.size, this)
        }
    }

    fun getImageUri(inContext: Context, inImage: Bitmap): Uri =
        Bitmap.CompressFormat.JPEG.let { _format ->
            val bytes = ByteArrayOutputStream()
            inImage.compress(_format, 100, bytes)
            // Stores the bitmap under the title "Title" and returns a content URL string, which is
            // parsed into the returned Uri.
            MediaStore.Images.Media.insertImage(
                inContext.contentResolver,
                inImage,
                "Title",
                null
            ).run {
                Uri.parse(this)
            }
        }
}
