/*
 * Captures the video frame at the player's current position as an image file, and can also save
 * the frames just before and after it. Tapping the single-frame button checks storage permission
 * on older Android versions and then calls SingleExciteShot. That method pauses playback through
 * setupSingleExciteShot, runs getImages on a background dispatcher, and passes the saved path to
 * doneSingeExciteShow to update the UI. The side-frame and FFMPEG switches read and write shared
 * flags on VideoEditingApp. EventBus delivers FailedClosestFrameEvent only between onResume and
 * onPause, since the fragment registers and unregisters there.
 */
package zenbelio.com.videoediting.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import cn.pedant.SweetAlert.SweetAlertDialog

import com.google.android.gms.ads.AdView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.VideoManager
import zenbelio.com.videoediting.activity.PhotoPagerActivity
import zenbelio.com.videoediting.events.ChangeVideoStateEvent
import zenbelio.com.videoediting.events.FailedClosestFrameEvent
import zenbelio.com.videoediting.events.PauseVideoEvent
import zenbelio.com.videoediting.events.UpdateFFMPEGSwitchEvent
import zenbelio.com.videoediting.tabs.TabActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SnapFragment : Fragment() {
    private val app = VideoEditingApp.getInstance()
    /**
     * Path of the most recent successfully saved image. It stays null until the first snap that
     * succeeds, and only then does a thumbnail tap open the pager.
     */
    private var lastPath: String? = null
    private var thumbnail: ImageView? = null
    private var btnSinglePhoto: Button? = null
    private var videoManager: VideoManager? = null
    /**
     * Holds the current thumbnail bitmap so it can be recycled before a new one replaces it.
     */
    private var thumbImage: Bitmap? = null
    private var sideSwitch: MaterialSwitch? = null
    private val SNAP_MODE = "SnapFragment Mode"
    private var adViewRoot: FrameLayout? = null
    private var adView: AdView? = null
    private var tvExactResult: TextView? = null
    private var tvSideResult: TextView? = null
    /**
     * Tracks whether the FFMPEG controls panel is expanded. It starts false, which matches the
     * panel being collapsed.
     */
    var advanceControlsOpen = false
    /**
     * Number of side frames (0 to 2) that failed to save during the last getImages call. It is
     * written on the background dispatcher and read in doneSingeExciteShow after the await.
     */
    private var failedSideFrames = 0
    private var etAdvName: EditText? = null
    private var useFFMPEG: MaterialSwitch? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_snap_fragmentt, container, false)
        videoManager = VideoManager.getInstance()

        // Grab a single frame of video
        view.findViewById<ImageView>(R.id.image_single).setOnClickListener {
            // The tap goes through the permission check rather than straight to the capture.
            frameShotPermsission()
        }

        // Show recent saves
        thumbnail = view.findViewById(R.id.image_thumbnail)
        // The tap does nothing until a snap has stored lastPath. The path is passed to the pager
        // under the "path" extra.
        thumbnail!!.setOnClickListener { view ->
            if (lastPath != null) {
                val i = Intent(view.context, PhotoPagerActivity::class.java)
                i.putExtra("path", lastPath)
                startActivity(i)
            }
        }

        // Snap the frames beside current frame
        this.sideSwitch = view.findViewById(R.id.switch_frames)
        // The switch starts from the app-wide takeThree flag and writes back to it, so the choice
        // outlives this fragment instance.
        this.sideSwitch!!.isChecked = app.takeThree
        this.sideSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
            app.takeThree = isChecked
        }
        view.findViewById<ImageView>(R.id.iv_info).setOnClickListener {
            SweetAlertDialog(
                it.context,

            ).setTitleText(resources.getString(R.string.side_frames_description)).show()
        }

        // initialize result text
        tvExactResult = view.findViewById(R.id.tv_exact_result)
        tvSideResult = view.findViewById(R.id.tv_side_results)

        app.trackScreenView(activity, "Single Snap")

        // FFMPEG Switch
        useFFMPEG = view.findViewById<MaterialSwitch>(R.id.tb_use_ffmpeg)
        useFFMPEG?.isChecked = app.useFFMPEG
        // Besides storing the flag on the app, the change is broadcast so other EventBus
        // subscribers can react to it.
        useFFMPEG?.setOnCheckedChangeListener { buttonView, isChecked ->
            app.useFFMPEG = isChecked
            EventBus.getDefault().post(UpdateFFMPEGSwitchEvent(isChecked))
        }
        //region FFMPEG
        val ffmpegDropDown = view.findViewById<LinearLayout>(R.id.ll_ffmpeg_drop_down)
        val ffmpegControl = view.findViewById<LinearLayout>(R.id.ll_ffmpeg_controls)
        val advanceArrow = view.findViewById<ImageView>(R.id.iv_advance_arrow)
        ffmpegDropDown.setOnClickListener {
            // Toggles the panel. The arrow shows ic_arrow_up when collapsed and ic_arrow_down when
            // expanded.
            if (advanceControlsOpen) {
                advanceControlsOpen = false
                ffmpegControl.visibility = View.GONE
                advanceArrow.setImageDrawable(ContextCompat.getDrawable(advanceArrow.context,R.drawable.ic_arrow_up))
            } else {
                advanceArrow.setImageDrawable(ContextCompat.getDrawable(advanceArrow.context,R.drawable.ic_arrow_down))
                advanceControlsOpen = true
                ffmpegControl.visibility = View.VISIBLE
            }
        }
        // File Name
        etAdvName = view.findViewById(R.id.tv_filename)
        //endregion

        return view
    }

    /**
     * The side-frame choice is read on the calling thread before the coroutine starts.
     * setupSingleExciteShot runs on Main first, so playback is paused and the progress dialog is
     * shown before extraction begins on Default. lifecycleScope ties the coroutine to the
     * fragment's lifecycle.
     */
    fun SingleExciteShot() {
        val sideFrames = sideSwitch?.isChecked == true

        lifecycleScope.launch(Dispatchers.Main) {
            // Update UI state before starting the background work
            setupSingleExciteShot()

            // Perform background work asynchronously within the coroutine
            val result = async(Dispatchers.Default) {
                getImages(sideFrames)
            }

            doneSingeExciteShow(result.await())
            // Get the result from the async block once it completes
            println("Computed result: ${result.await()}")
        }
    }

    /**
     * The parameter shadows the field and is copied into it only when non-null. The method returns
     * early when the fragment has no activity, because the rest of it uses resources and the
     * hosting TabActivity. For example, failedSideFrames = 1 shows "Failed to get 1/2 side
     * frames".
     */
    fun doneSingeExciteShow(lastPath: String?) {
        if (activity == null) {
            return
        }
        if (0 != failedSideFrames) {
            tvSideResult!!.visibility = View.VISIBLE
            tvSideResult!!.text = "Failed to get ${failedSideFrames}/2 side frames"
            var bundle = Bundle()
            bundle.putInt("count", failedSideFrames)
            app.trackEvent(bundle, "failed_side")
        } else {
            tvSideResult!!.visibility = View.GONE
        }

        (activity as TabActivity).dismissDialog()

        btnSinglePhoto?.visibility = View.VISIBLE
        // videoManager.isPlaying was set in setupSingleExciteShot to the player's state before the
        // pause, so playback resumes only if it was running when the snap started.
        if (videoManager!!.isPlaying) EventBus.getDefault().post(ChangeVideoStateEvent(true))
        if (lastPath != null) {
            Toast.makeText(
                app.applicationContext,
                resources.getString(R.string.photo_saved_gallery), Toast.LENGTH_LONG
            ).show()
            this.lastPath = lastPath
            // Frees the previous thumbnail's pixels before the field is overwritten.
            if (thumbImage != null && !thumbImage!!.isRecycled) {
                thumbImage!!.recycle()
            }
            // Decodes the saved file at full size, then scales and crops it to a 128×128
            // thumbnail.
            thumbImage = ThumbnailUtils.extractThumbnail(
                BitmapFactory.decodeFile(lastPath),
                128,
                128
            )
            thumbnail!!.setImageBitmap(thumbImage)
            thumbnail!!.visibility = View.VISIBLE
        } else {
            Toast.makeText(
                app.applicationContext,
                resources.getString(R.string.sorry_wrong), Toast.LENGTH_LONG
            ).show()
            var bundle = Bundle()
            // The value -3 is kept when reading the player position throws, so the failed_snap
            // event can tell that case apart from a real position.
            var position = -3
            try {
                position = videoManager!!.mp.currentPosition
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            try {
                app.videoPath
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            bundle.putInt("position", position)
            app.trackEvent(bundle, "failed_snap")
        }
    }

    fun frameShotPermsission() {
        // The WRITE_EXTERNAL_STORAGE permission is checked only on API 29 (Q) and below; newer
        // versions capture directly. When a request is needed, the capture continues in
        // onRequestPermissionsResult, and only if the permission is granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_EXTRCT_SINGLE
                )
            } else {
                SingleExciteShot()
            }
        } else {
            SingleExciteShot()
        }
    }

    /**
     * Runs off the main thread and returns the saved path of the current frame, or null. With
     * sideFrames, the previous and next frames are saved under the names "previous" and "next",
     * the current frame is saved under the user's file name, and the method returns without the
     * retry used on the single-frame path.
     */
    fun getImages(sideFrames: Boolean): String? {
        failedSideFrames = 0
        // Falls back to an empty name when the field or its text is null.
        var fileName = etAdvName?.text?.toString() ?: ""
        var resultSnapped: String? = null
        // if we need to change frames
        // outside of the try so the catch block can handle the
        // fail case.
        try {
            // The analytics event name records which extraction mode is selected.
            if(VideoEditingApp.getInstance().useFFMPEG){
                FirebaseAnalytics.getInstance(VideoEditingApp.getInstance()).logEvent("single_ffmpeg", Bundle())
            } else {
                FirebaseAnalytics.getInstance(VideoEditingApp.getInstance()).logEvent("single_google", Bundle())
            }
            if (sideFrames) {
                var previous = ImageUtil.getPreviousFrame(
                    app.videoPath, videoManager!!.mp.currentPosition
                )
                var previousResult: String? = null
                if (null != previous) previousResult = ImageUtil.saveBitmap(
                    previous, videoManager!!.mp.currentPosition,
                    VideoEditingApp.getInstance().applicationContext, "previous"
                )
                var next = ImageUtil.getNextFrame(
                    app.videoPath, videoManager!!.mp.currentPosition
                )
                var nextResult: String? = null
                if (null != next) nextResult = ImageUtil.saveBitmap(
                    next, videoManager!!.mp.currentPosition,
                    VideoEditingApp.getInstance().applicationContext, "next"
                )
                // Counts the side frames that were not saved. For example, previous saved and next
                // null gives 1.
                failedSideFrames = 0
                if (previousResult == null) failedSideFrames++
                if (nextResult == null) failedSideFrames++
                val bitmap =
                    ImageUtil.getFrame(app.videoPath, videoManager!!.mp.currentPosition)

                if (null != bitmap) resultSnapped = ImageUtil.saveBitmap(
                    bitmap, videoManager!!.mp.currentPosition,
                    VideoEditingApp.getInstance().applicationContext, fileName
                )
                return resultSnapped
            }
        } catch (e: Exception) {
            // Any exception in the first block, including one from the analytics call, ends the
            // method here. It returns null unless the current frame had already been saved, and
            // there is no fallback to the single-frame path.
            ImageUtil.doneGettingFrame()
            FirebaseCrashlytics.getInstance().recordException(e)
            return resultSnapped
        }

        // just go for the current image
        try {


            // Reached only when sideFrames is false and the first block did not throw.
            val bitmap = ImageUtil.getFrame(
                app.videoPath, videoManager!!.mp.currentPosition
            )

            if (null != bitmap) resultSnapped = ImageUtil.saveBitmap(
                bitmap, videoManager!!.mp.currentPosition,
                VideoEditingApp.getInstance().applicationContext, fileName
            )
        } catch (e: Exception) {
            // A first failure gets one retry after calling doneGettingFrame; the player keeps its
            // video and position. If the retry also fails, it is recorded and the result stays null.
            try {
                ImageUtil.doneGettingFrame()
                val bitmap =
                    ImageUtil.getFrame(app.videoPath, videoManager!!.mp.currentPosition)

                if (null != bitmap) resultSnapped = ImageUtil.saveBitmap(
                    bitmap, videoManager!!.mp.currentPosition,
                    VideoEditingApp.getInstance().applicationContext, fileName
                )
            } catch (e: Exception) {
                ImageUtil.doneGettingFrame()
                FirebaseCrashlytics.getInstance().recordException(e)

            }
        }
        return resultSnapped
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_EXTRCT_SINGLE) {
            // An empty grantResults array, as when the request is cancelled, means no capture
            // runs.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SingleExciteShot()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // If the saved file has been deleted, the thumbnail is hidden but lastPath is kept, so
        // tapping the hidden thumbnail is no longer possible.
        if (lastPath != null) {
            if (!File(lastPath).exists()) {
                thumbnail!!.visibility = View.GONE
            }
        }
        // The isRegistered check prevents a second registration when the fragment resumes again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Re-reads the shared flag because it is an app-level value that may have changed while
        // this fragment was paused.
        useFFMPEG!!.isChecked = app.useFFMPEG
        // PauseVideoEvent(true) is posted on every resume, not only on the first one.
        EventBus.getDefault().post(PauseVideoEvent(true))
    }

    /**
     * Runs on Main before extraction. It copies the player's playing state into
     * videoManager.isPlaying so doneSingeExciteShow knows whether to resume. It pauses playback
     * only when the player is currently playing. When videoManager or its player is null, it shows
     * a toast instead of the progress dialog.
     */
    fun setupSingleExciteShot() {
        VideoEditingApp.getInstance().trackEvent(Bundle(), "frame_snap")


        if (videoManager != null && videoManager!!.mp != null) {
            try {
                videoManager?.isPlaying = videoManager!!.mp.isPlaying
                if (videoManager != null && videoManager!!.mp != null
                    && videoManager!!.mp.isPlaying
                ) EventBus.getDefault().post(ChangeVideoStateEvent(false))
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }


            (activity as TabActivity?)?.let { tabActivity ->
                tabActivity.showProgressDialog(resources.getString(R.string.grabbing_frames))
            }
        } else {
            context?.let {
                Toast.makeText(
                    context,
                    R.string.sorry_wrong, Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Guarded with isRegistered because onPause normally unregisters first. The ad fields are
     * released only when they are non-null.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (adViewRoot != null) {
            adViewRoot!!.removeAllViews()
            adViewRoot = null
        }
        if (adView != null) {
            adView!!.destroy()
            adView = null
        }
        super.onDestroy()
    }


    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Uses the default subscriber thread mode, so the event is handled on the posting thread. View
     * changes are therefore posted to the main looper, while tracking runs right away.
     */
    @Subscribe
    fun onEvent(event: FailedClosestFrameEvent) {
        try {
            if (event.failed) {
                Handler(Looper.getMainLooper()).post {
                    tvExactResult!!.visibility = View.VISIBLE
                    tvExactResult!!.text = resources.getText(R.string.fail_exact)
                }
                VideoEditingApp.getInstance().trackEvent(Bundle(), "exact_failed")
            } else {
                VideoEditingApp.getInstance().trackEvent(Bundle(), "exact_success")
                Handler(Looper.getMainLooper()).post {
                    tvExactResult!!.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to resume the single-frame capture.
         */
        private val PERMISSION_EXTRCT_SINGLE = 1
    }
}
