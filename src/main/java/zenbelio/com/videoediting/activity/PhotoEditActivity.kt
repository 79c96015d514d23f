/*
 * Hands the image named by the "path" extra to uCrop with a fixed 16:9 aspect ratio, writing the
 * crop next to the source. uCrop runs as its own activity started from onCreate; its outcome
 * returns through onActivityResult, where an error shows a toast and closes this screen.
 */
package zenbelio.com.videoediting.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.yalantis.ucrop.UCrop

import java.io.File

import zenbelio.com.videoediting.R

class PhotoEditActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_edit)

        val extras = intent.extras
        if (extras != null) {
            val path = extras.getString("path")
            // The crop is written next to the source with "crop" before its extension, so
            // "a.jpg" becomes "acrop.jpg" and a path without an extension gets "crop" appended.
            val imageCropPath = path!!
                .replaceFirst(Regex("(\\.\\w+)?$"), "crop$1")
            val image= Uri.fromFile(File(path))
            val destinationUri = Uri.fromFile(
                File(
                    imageCropPath
                )
            )
            // start launches the crop screen for a result under UCrop.REQUEST_CROP, the code
            // onActivityResult checks for success.
            UCrop.of(image, destinationUri) //Uri source,Uri Destination
                .withAspectRatio(16f, 9f)
                .start(this@PhotoEditActivity) //Activity
        }
    }

    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            UCrop.getOutput(data!!)
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data!!)
            Toast.makeText(this, R.string.sorry_wrong, Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
