/*
 * Start screen of the app. The pick button releases the shared retriever, logs a click, and
 * launches one of two picker intents, chosen by the externalFinder setting. onActivityResult sends
 * any successful result to handleUri. handleUri refuses a jpg, stores the Uri on VideoEditingApp,
 * logs the path and MIME type, and opens TabActivity. The settings and pro buttons simply start
 * their screens.
 */
package zenbelio.com.videoediting.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.VideoUtil
import zenbelio.com.videoediting.billing.GoingProActivity
import zenbelio.com.videoediting.tabs.TabActivity

/**
 * The start screen: picks a video and opens TabActivity on it, and leads to the settings and the
 * pro purchase.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        findViewById<Button>(R.id.btn_pick_video).setOnClickListener {
            // The retriever is released and cleared before another video is picked, as on
            // TabActivity's button.
            ImageUtil.retriever?.release()
            // Clearing the field keeps later code from reaching the released instance.
            ImageUtil.retriever = null
            FirebaseAnalytics.getInstance(this@HomeActivity).logEvent("click_home_pick", Bundle())
            getImportedVideo()
        }
        findViewById<Button>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        findViewById<Button>(R.id.btn_go_pro).setOnClickListener {
            startActivity(Intent(this, GoingProActivity::class.java))
        }

        // The screen view is logged once per creation, not on every resume.
        VideoEditingApp.getInstance().trackScreenView(this, "Home")
    }

    /**
     * The same pickers as TabActivity's floating button: the MediaStore finder when the setting
     * is on, else any app that picks a video.
     */
    private fun getImportedVideo() {
        // Kotlin property access to getExternalFinder. It defaults to false, so the generic video
        // picker is used unless the setting is on.
        if (VideoEditingApp.getInstance().externalFinder) {
            try {
                val intentPick =
                    Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                // Request codes 99 and 1 are not told apart in onActivityResult; both results take
                // the same path.
                startActivityForResult(intentPick, 99)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Toast.makeText(
                    this@HomeActivity,
                    "No app was found to handle the request",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            val intent = Intent(Intent.ACTION_PICK, null)
            intent.type = "video/*"
            try {
                startActivityForResult(intent, 1)
            } catch (ex: ActivityNotFoundException) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                val builder = AlertDialog.Builder(this@HomeActivity)
                builder.setMessage(resources.getString(R.string.no_photo_gallery_app))
                builder.setCancelable(true)
                builder.setPositiveButton(resources.getString(R.string.ok)) { dialog, _ ->
                    dialog.cancel()
                }
                builder.create().show()
            }
        }
    }

    /**
     * requestCode is not checked, so results from both pickers are handled alike.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick stays on this screen.
        if (data != null && resultCode == Activity.RESULT_OK) {
            // data.data can be null even on RESULT_OK; handleUri then shows the general error.
            handleUri(data.data)
        }
    }

    /**
     * As TabActivity.handleUri: a "jpg" is refused with a toast; anything else becomes the app's
     * video and TabActivity opens on it.
     */
    private fun handleUri(selectedVideo: Uri?) {
        if (selectedVideo == null) {
            Toast.makeText(this, resources.getText(R.string.error_general), Toast.LENGTH_LONG).show()
            return
        }
        // The comparison ignores case, so "JPG" is refused too.
        if (ImageUtil.getFileTypeFromUri(selectedVideo).equals("jpg", ignoreCase = true)) {
            Toast.makeText(
                VideoEditingApp.getInstance().applicationContext,
                resources.getString(R.string.toast_valid_file),
                Toast.LENGTH_LONG
            ).show()
            FirebaseAnalytics.getInstance(this).logEvent("error_not_video_home", Bundle())
            return
        }

        // Kotlin property syntax calls setVideoPath, which also fills realFileName.
        VideoEditingApp.getInstance().videoPath = selectedVideo

        val bundle = Bundle()
        // Analytics values are capped at 100 characters.
        bundle.putString("path", selectedVideo.toString().take(99))
        // A failed type lookup is recorded and leaves "type" out, so the video still opens.
        try {
            bundle.putString("type", VideoUtil.getMimeType(selectedVideo))
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        FirebaseAnalytics.getInstance(this).logEvent("add_video_home", bundle)

        // No extra carries the Uri; TabActivity gets it through VideoEditingApp.
        startActivity(Intent(this, TabActivity::class.java))
    }
}
