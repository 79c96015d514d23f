/*
 * Lets the user pick a start and end time in the loaded video, with a two-thumb range bar or
 * hour-minute-second pickers, choose a step between frames, and save every frame in that range as
 * an image. A tap on extract goes through extractPermission to getRangeOfPhotos. That launches a
 * coroutine on Main which collects getImagesBackground; each emitted count updates the host's
 * progress dialog, and doneGettingImages then reports the totals. startProgress and endProgress
 * mirror the chosen range, and onPause copies them into the TabActivity, from which setupSeek
 * reads them back. successFrames, emptyFrames and targetFilePath are written during a run and read
 * once it ends. The fragment is registered on EventBus from onStart to onStop, so
 * VideoVewLoadedEvent reaches it only while started.
 */
package zenbelio.com.videoediting.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ikovac.timepickerwithseconds.MyTimePickerDialog

import it.sephiroth.android.library.rangeseekbar.RangeSeekBar

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import zenbelio.com.videoediting.FrameCount
import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.VideoManager
import zenbelio.com.videoediting.activity.RangePreviewActivity
import zenbelio.com.videoediting.events.ChangeVideoStateEvent
import zenbelio.com.videoediting.events.GoToTabEvent
import zenbelio.com.videoediting.events.PauseVideoEvent
import zenbelio.com.videoediting.events.UpdateFFMPEGSwitchEvent
import zenbelio.com.videoediting.events.VideoVewLoadedEvent
import zenbelio.com.videoediting.tabs.TabActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Several paths cast the host activity to TabActivity without a type check, so the fragment
 * expects to be hosted there.
 */
class RangeFragment : Fragment() {

    private var textStart: TextView? = null
    private var textEnd: TextView? = null
    private var textResults: TextView? = null
    private var textInfo: TextView? = null
    private var rangeSeekBar: RangeSeekBar? = null
    private var videoManager: VideoManager? = null
    /**
     * Start of the range in milliseconds, kept by setupSeek and the two update methods; the start
     * time picker opens at this value and onPause saves it to the host.
     */
    private var startProgress: Int = 0
    private var endProgress: Int = 0
    /**
     * Range as of the last user drag or setupSeek; the bar listener compares a new drag against
     * these to tell which thumb moved.
     */
    private var originalStart: Int = 0
    private var originalEnd: Int = 0
    private var llResults: LinearLayout? = null
    private var textFrames: TextView? = null
    private var btnExtract: Button? = null
    /**
     * The running extraction coroutine; getRangeOfPhotos refuses to start another while this is
     * active, and cancelRange cancels it.
     */
    var job: Job? = null

    private var useFFMPEG: MaterialSwitch? = null
    /**
     * Its increment is in milliseconds: it is added to frameTime during extraction and divided
     * into the range length in setButtonText.
     */
    private var frameFrequency = FrameCount.THIRTY_MINUTE
    private val app: VideoEditingApp = VideoEditingApp.getInstance()

    private var etAdvName: EditText? = null
    var advanceControlsOpen = false
    /**
     * Both counts are reset at the start of each run and shown by doneGettingImages once the run
     * ends.
     */
    private var successFrames = 0
    private var emptyFrames = 0
    private var adView: AdView? = null
    private var adViewRoot: FrameLayout? = null
    /**
     * Cleared by preExecute and set to the first saved file of a run; the results row sends it
     * with GoToTabEvent.
     */
    private var targetFilePath: String? = null

    /**
     * Turns the picker's fields into milliseconds; 1 h, 2 min and 3 s give 3600000 + 120000 + 3000
     * = 3723000. toInt keeps only the low 32 bits, so totals past Int.MAX_VALUE ms, about 596
     * hours, wrap.
     */
    private fun getDuration(hour: Int, min: Int, secs: Int): Int {
        val duration = TimeUnit.HOURS.toMillis(hour.toLong()) +
                TimeUnit.MINUTES.toMillis(min.toLong()) +
                TimeUnit.SECONDS.toMillis(secs.toLong())
        return duration.toInt()
    }

    /**
     * Maps a seek bar position to a FrameCount by ordinal, so the bar's positions must stay within
     * the number of entries or this throws.
     */
    private fun getFrameCount(progress: Int): FrameCount {
        return FrameCount.entries[progress]
    }

    /**
     * Hours are not wrapped at 24 and leftover milliseconds are dropped; 3723500 gives "01:02:03".
     */
    private fun getTime(millis: Long): String {
        return String.format(
            "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
            TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
        )
    }

    /**
     * Stretches the bar to the video view's duration and moves the end thumb there, keeping the
     * current start.
     */
    private fun onPrepared() {
        rangeSeekBar!!.max = videoManager!!.view.duration
        rangeSeekBar!!.setProgress(rangeSeekBar!!.progressStart, videoManager!!.view.duration)
        setButtonText()
    }

    /**
     * Returns early until onCreateView has bound the button.
     */
    private fun setButtonText() {
        if (btnExtract == null) {
            return
        }
        // The division is on Long values, so it truncates before the round: 10500 ms at a 1000 ms
        // step shows 10. A range shorter than one step shows 1.
        var totalImages = Math.round(((rangeSeekBar!!.progressEnd - rangeSeekBar!!.progressStart).toLong() / frameFrequency.increment).toFloat())
        if (totalImages == 0) totalImages = 1

        btnExtract?.let {
            it.text = (resources.getString(R.string.extract) + " " +
                    totalImages +
                    " " +
                    resources.getString(R.string.images))
        }
    }

    /**
     * A startRange of -1 means no saved start, and an endRange of 1 or less means no saved end,
     * which falls back to the full duration. For example, a saved start of 4000 with no saved end
     * on a 60000 ms video gives 4000 to 60000.
     */
    private fun setupSeek(cameFromVideoViewEvent: Boolean) {
        try {
            rangeSeekBar!!.max = videoManager!!.getMp().duration
            var start: Int =
                if ((activity as TabActivity).startRange != -1) (activity as TabActivity).startRange else 0
            var end =
                if ((activity as TabActivity).endRange > 1) (activity as TabActivity).endRange else videoManager!!.mp.duration
            // Clamps the range to start at zero or later, end after the start, and end no later
            // than the duration.
            if (start < 0) start = 0
            if (end < start) end = start + 1
            if (end > videoManager!!.mp.duration) end = videoManager!!.mp.duration

            originalStart = start
            originalEnd = end
            startProgress = start
            endProgress = end
            rangeSeekBar!!.setProgress(start, end)
            textStart!!.text = getTime(start.toLong())
            textEnd!!.text = getTime(end.toLong())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        setButtonText()
    }

    /**
     * Applies a new end from the bar or from the end picker. updateSeek is true only for the
     * picker, because the bar already shows its own value. An end of 0 or 1, an end past the
     * view's duration or a missing view is stored as given, with no correction.
     */
    private fun updateEndSeek(progress: Int, updateSeek: Boolean) {
        textEnd!!.text = getTime(progress.toLong())
        endProgress = progress

        // An end before the start is pushed to one millisecond after the start. For example, with
        // the start at 5000, picking 3000 gives 5001.
        if (videoManager!!.getView() != null && progress < rangeSeekBar!!.progressStart && progress > 1 && progress <= videoManager!!.getView().duration) {
            endProgress = rangeSeekBar!!.progressStart + 1
            rangeSeekBar!!.setProgress(rangeSeekBar!!.progressStart, endProgress)
            textEnd!!.text = getTime(endProgress.toLong())
        }

        // Only move the bar when the change did not come from the bar itself
        if (updateSeek) {
            rangeSeekBar!!.setProgress(rangeSeekBar!!.progressStart, endProgress)
        }

        setButtonText()
    }

    /**
     * Applies a new start. A negative value becomes 0, and a start past the end is pulled to one
     * millisecond before it: with the end at 8000, picking 9000 gives 7999. A start equal to the
     * end is kept.
     */
    private fun updateStartSeek(progress: Int, updateSeek: Boolean) {
        val newStart = if (progress < 0) {
            0
        } else {
            progress
        }

        if (newStart > rangeSeekBar!!.progressEnd) {
            startProgress = rangeSeekBar!!.progressEnd - 1
            rangeSeekBar!!.setProgress(startProgress, rangeSeekBar!!.progressEnd)
        } else {
            startProgress = newStart
        }

        if (updateSeek) {
            rangeSeekBar!!.setProgress(startProgress, rangeSeekBar!!.progressEnd)
        }

        textStart!!.text = getTime(startProgress.toLong())
        setButtonText()
    }

    /**
     * Cancellation is cooperative. The IO loop stops at its next emit once the current frame is
     * done, and getRangeOfPhotos then takes its CancellationException branch.
     */
    fun cancelRange() {
        FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext).logEvent("btn_cancel_range", Bundle())
        Log.d("nathanx", "cance;")

        // Try to cancel the work
        job?.cancel()
    }

    /**
     * Runs after a normal finish, after an upstream error that the catch operator swallowed, and
     * after a cancel. The UI part runs only while attached, but the playback check at the end runs
     * in every case.
     */
    fun doneGettingImages() {
        if (activity != null) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            (activity as TabActivity).dismissDialog()
            Toast.makeText(
                activity,
                resources.getString(R.string.saved_to_gallery),
                Toast.LENGTH_LONG
            ).show()
            textResults!!.text = "Success: $successFrames Failed $emptyFrames"
            llResults?.visibility = View.VISIBLE
            // The row opens the gallery tab at the first file saved in this run.
            llResults?.setOnClickListener { v ->
                FirebaseAnalytics.getInstance(v.context).logEvent("gallery_range", Bundle())
                EventBus.getDefault().post(GoToTabEvent(GoToTabEvent.GALLERY, targetFilePath))
            }

            if (emptyFrames == 0) {
                app.trackEvent(Bundle(), "success_range")
            } else {
                val params = Bundle()
                params.putInt("failed", emptyFrames)
                params.putInt("success", successFrames)

                app.trackEvent(params, "failed_range")

                // Any failed frame while FFMPEG is on turns it off for the whole app. Setting
                // isChecked also fires the switch listener, which posts UpdateFFMPEGSwitchEvent
                // when the state changes.
                if (app.useFFMPEG) {
                    app.trackEvent(Bundle(), "failed_range_ffmpeg")
                    app.useFFMPEG = false
                    useFFMPEG?.isChecked = false

                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(requireActivity().getString(R.string.error_ffmpeg))
                        .setPositiveButton("ok") { dialog, id -> dialog.dismiss() }

                    builder.create().show()
                }
            }
        }

        // isPlaying is the flag preExecute set from the view before it paused playback, so this
        // resumes playback only if the video was playing when the run began.
        if (videoManager!!.isPlaying && videoManager!!.getView() != null) {
            EventBus.getDefault().post(ChangeVideoStateEvent(true))
        }

        Log.d("nathanx", "done")
    }

    /**
     * On Android 10 and below, saving needs WRITE_EXTERNAL_STORAGE. A missing permission is
     * requested, and onRequestPermissionsResult carries on from there. Newer versions go straight
     * to extraction.
     */
    fun extractPermission() {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            val permission = ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // If not granted, ask for the permission
                requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    PERMISSION_EXTRCT
                )
            } else {
                // Otherwise proceed
                getRangeOfPhotos()
            }
        } else {
            getRangeOfPhotos()
        }

    }

    /**
     * Frames are taken at startMs, startMs + increment and so on while below endMs, so endMs
     * itself is never grabbed. For example, 0 to 10000 ms at a 1000 ms step saves 10 frames, at 0
     * through 9000. Each pass emits the running count, starting at 1. Everything in this builder
     * runs on the IO dispatcher, except preExecute, which touches the activity and its views and so
     * runs on Main.
     */
    fun getImagesBackground(increment: Int, path: Uri, startMs: Int, endMs: Int): Flow<Int> = flow {

        // withContext only runs preExecute here and emits nothing, which keeps the flow's rule
        // that emissions stay in one context; flowOn then moves the rest to IO.
        withContext(Dispatchers.Main) { preExecute() }
        // Empty when the advanced name field has not been bound yet.
        val fileName = if (etAdvName != null) etAdvName!!.text.toString() else ""

        var progress = 0
        var frameTime = startMs
        // Reset here so that the counts describe only this run.
        successFrames = 0
        emptyFrames = 0
        if (VideoEditingApp.getInstance().useFFMPEG) {
            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance()).logEvent("range_ffmpeg", Bundle())
        } else {
            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance()).logEvent("range_google", Bundle())
        }
        while (frameTime < endMs) {
            val bitmap = ImageUtil.getFrame(path, frameTime)
            // A frame that could not be grabbed counts as a failure and saves nothing.
            if (bitmap != null) {
                val file = ImageUtil.saveBitmap(
                    bitmap,
                    frameTime,
                    VideoEditingApp.getInstance().applicationContext, fileName
                )
                // The bitmap is not used after saving, so its pixel memory is freed at once.
                bitmap.recycle()
                // saveBitmap returns the saved path, or an empty string when the save failed.
                if (file.isNotEmpty()) {
                    successFrames++
                } else {
                    emptyFrames++
                }

                // This keeps the first saved file of the run, which the results row later opens.
                // Frames whose save failed (an empty path) leave it unset, so a later success can
                // still fill it.
                if (targetFilePath.isNullOrEmpty()) {
                    targetFilePath = file
                }

            } else {
                emptyFrames++
            }
            frameTime += increment

            progress++
            // Report progress
            emit(progress)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Both guards toast and return without starting anything, either when there is no video path
     * or when a run is still active.
     */
    fun getRangeOfPhotos() {

        if (app.videoPath == null) {
            try {
                requireActivity().runOnUiThread {
                    Toast.makeText(
                        context,
                        resources.getString(R.string.toast_getting_path),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            return
        }

        if (job?.isActive == true) {
            requireActivity().runOnUiThread {
                Toast.makeText(
                    context,
                    resources.getString(R.string.already_running),
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // GlobalScope ties the run to no lifecycle, so it keeps going after the view is destroyed
        // and ends only on completion, failure or cancelRange. The range and step are read once at
        // launch, so moving the bar during a run has no effect on it.
        job = GlobalScope.launch(Dispatchers.Main) {
            try {
                val start = rangeSeekBar!!.progressStart
                val end = rangeSeekBar!!.progressEnd
                val increment = frameFrequency.increment
                val path = app.videoPath!!
                val images = getImagesBackground(increment, path, start, end)

                // An upstream failure is recorded and turned into the -1 error signal. The flow
                // then completes normally, so doneGettingImages still runs after the error toast.
                // Cancellation is not caught here and reaches the outer catch.
                images.catch { e ->
                    Log.d("nathanx", "ex " + e.message)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    progressUpdate(-1)
                }.collect { value ->
                    progressUpdate(value)
                }

                doneGettingImages()
            } catch (e: Exception) {
                // Cancelling the job ends up here. Any other failure closes the dialog, unlocks the
                // orientation and shows an error.
                if (e is CancellationException) {
                    Log.d("nathanx", "exception here " + e.message)
                    Toast.makeText(
                        context,
                        resources.getString(R.string.toast_canceled),
                        Toast.LENGTH_LONG
                    ).show()
                    doneGettingImages()
                } else if (activity != null) {
                    requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    (activity as TabActivity).dismissDialog()
                    Toast.makeText(activity, resources.getString(R.string.toast_error), Toast.LENGTH_LONG).show()
                }
            }

        }
    }

    /**
     * Binds the views and wires the range bar, the step bar, the time pickers, the preview and
     * extract buttons, and the FFMPEG switch.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_range, container, false)
        textStart = view.findViewById(R.id.text_start_time)
        textEnd = view.findViewById(R.id.text_end_time)
        textFrames = view.findViewById(R.id.text_frames)
        val frameSeekbar = view.findViewById<SeekBar>(R.id.seek_frames)
        btnExtract = view.findViewById(R.id.btn_extract)
        textResults = view.findViewById(R.id.tv_results)
        textInfo = view.findViewById(R.id.tv_info)
        videoManager = VideoManager.getInstance()
        rangeSeekBar = view.findViewById(R.id.range_seek_bar)

        llResults = view.findViewById(R.id.ll_results)

        rangeSeekBar?.setOnRangeSeekBarChangeListener(object : RangeSeekBar.OnRangeSeekBarChangeListener {
            override fun onProgressChanged(
                rangeSeekBar: RangeSeekBar,
                startProgress: Int,
                endProgress: Int,
                fromUser: Boolean
            ) {
                if (!fromUser) return
                // Seeks the video to whichever thumb differs from the last seen range, preferring
                // the start when both differ, so the preview follows the dragged thumb.
                if (originalStart != startProgress) {
                    videoManager?.getView()?.seekTo(startProgress)
                } else if (originalEnd != endProgress) {
                    videoManager?.getView()?.seekTo(endProgress)
                }

                originalStart = startProgress
                originalEnd = endProgress

                // false is passed because the bar already holds these values.
                updateStartSeek(startProgress, false)
                updateEndSeek(endProgress, false)
            }

            override fun onStartTrackingTouch(rangeSeekBar: RangeSeekBar) {}
            override fun onStopTrackingTouch(rangeSeekBar: RangeSeekBar) {}
        })


        frameSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Shows a note when the chosen frames per second exceed the video's frame rate; a rate
            // of 0 is treated as unknown and hides the note.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                frameFrequency = getFrameCount(progress)
                textFrames?.text = frameFrequency.label
                setButtonText()
                if (videoManager != null && frameFrequency.framesSecond > videoManager!!.frameRate && videoManager!!.frameRate != 0) {
                    textInfo?.visibility = View.VISIBLE
                    textInfo?.text = resources.getString(R.string.video_only_rate) + videoManager!!.frameRate + resources.getString(
                        R.string.per_second
                    )
                } else {
                    textInfo!!.visibility = View.GONE
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        btnExtract?.setOnClickListener { extractPermission() }
        // Hands the range and step, all in milliseconds, to the preview screen.
        view.findViewById<Button>(R.id.btn_range_preview).setOnClickListener {
            startActivity(Intent(activity, RangePreviewActivity::class.java)
                .putExtra("start_time", rangeSeekBar!!.progressStart)
                .putExtra("end_time", rangeSeekBar!!.progressEnd)
                .putExtra("freq", frameFrequency.increment))
        }

        textFrames?.text = frameFrequency.label
        // When the video is not ready yet, the VideoVewLoadedEvent handler sets up the range
        // later.
        if (activity != null && activity is TabActivity && (activity as TabActivity).isVideoReady()) {
            setupSeek(false)
        }

        // Opens at the current start split into hours, minutes and seconds; picking calls
        // updateStartSeek with updateSeek true, so the bar follows.
        view.findViewById<LinearLayout>(R.id.ll_start_time).setOnClickListener {
            val timePicker = MyTimePickerDialog(
                activity,
                { view, hour, minute, second -> updateStartSeek(getDuration(hour, minute, second), true) },
                TimeUnit.MILLISECONDS.toHours(startProgress.toLong()).toInt(),
                (TimeUnit.MILLISECONDS.toMinutes(startProgress.toLong()) % TimeUnit.HOURS.toMinutes(1)).toInt(),
                (TimeUnit.MILLISECONDS.toSeconds(startProgress.toLong()) % TimeUnit.MINUTES.toSeconds(1)).toInt(),
                true
            )
            timePicker.show()
        }

        // Same as the start picker, but for the end, through updateEndSeek.
        view.findViewById<LinearLayout>(R.id.ll_end_time).setOnClickListener {
            val timePicker = MyTimePickerDialog(
                activity,
                { view, hour, minute, second -> updateEndSeek(getDuration(hour, minute, second), true) },
                TimeUnit.MILLISECONDS.toHours(endProgress.toLong()).toInt(),
                (TimeUnit.MILLISECONDS.toMinutes(endProgress.toLong()) % TimeUnit.HOURS.toMinutes(1)).toInt(),
                (TimeUnit.MILLISECONDS.toSeconds(endProgress.toLong()) % TimeUnit.MINUTES.toSeconds(1)).toInt(),
                true
            )
            timePicker.show()
        }
        app.trackScreenView(activity, "Range Fragment")

        val ffmpegDropDown = view.findViewById<LinearLayout>(R.id.ll_ffmpeg_drop_down)
        val ffmpegControls = view.findViewById<LinearLayout>(R.id.ll_ffmpeg_controls)

        useFFMPEG = view.findViewById(R.id.tb_use_ffmpeg)
        useFFMPEG?.let {
            it.isChecked = app.useFFMPEG
            // Writes the app-wide flag and posts the new state on EventBus.
            it.setOnCheckedChangeListener { _, checked ->
                app.useFFMPEG = checked

                EventBus.getDefault().post(UpdateFFMPEGSwitchEvent(checked))
            }
        }

        val ivArrow = view.findViewById<ImageView>(R.id.iv_advance_arrow)

        // Toggles the advanced controls, showing the up arrow when closed and the down arrow when
        // open.
        ffmpegDropDown.setOnClickListener {
            if (advanceControlsOpen) {
                advanceControlsOpen = false
                ffmpegControls.visibility = View.GONE
                ivArrow.setImageDrawable(
                    ContextCompat.getDrawable(
                        ivArrow.context,
                        R.drawable.ic_arrow_up
                    )
                )
            } else {
                ivArrow.setImageDrawable(
                    ContextCompat.getDrawable(
                        ivArrow.context,
                        R.drawable.ic_arrow_down
                    )
                )
                advanceControlsOpen = true
                ffmpegControls.visibility = View.VISIBLE
            }
        }

        etAdvName = view.findViewById(R.id.tv_filename)

        return view
    }

    /**
     * Empties the ad container and destroys the ad view when either is set, then drops both
     * references.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        adViewRoot?.let {
            it.removeAllViews()
            adViewRoot = null
        }

        adView?.let {
            it.destroy()
            adView = null
        }
    }

    /**
     * Rebuilds the range from the host's saved values once a video view has loaded.
     */
    @Subscribe
    fun onEvent(event: VideoVewLoadedEvent) {
        setupSeek(true)
    }

    /**
     * Saves the range so that setupSeek can restore it when the view is built again.
     */
    override fun onPause() {
        super.onPause()
        if (activity != null && activity is TabActivity) {
            (activity as TabActivity).startRange = startProgress
            (activity as TabActivity).endRange = endProgress
        }
    }

    /**
     * Carries on only when the first result is a grant; a denial ends without any message.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_EXTRCT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed
                getRangeOfPhotos()
            }
        }
    }

    /**
     * Pauses the video through EventBus and brings the switch back in line with the app-wide flag,
     * which doneGettingImages can change.
     */
    override fun onResume() {
        super.onResume()

        // Pause the video while this screen is shown
        EventBus.getDefault().post(PauseVideoEvent(true))

        useFFMPEG!!.isChecked = app.useFFMPEG
    }

    /**
     * Registering here and unregistering in onStop keeps the two calls paired over each start and
     * stop.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on Main at the start of each run. It locks portrait, records whether the view was
     * playing, pauses playback through EventBus and shows the progress dialog. Clearing
     * targetFilePath lets this run's first saved file be the one the results row opens.
     */
    fun preExecute() {
        Log.d("nathanx", "start")
        VideoEditingApp.getInstance().trackEvent(Bundle(), "frame_range")
        // Lock to portrait while extracting
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (videoManager!!.getView() != null) {
            videoManager!!.isPlaying = videoManager!!.view.isPlaying
        }
        if (videoManager!!.getView() != null && videoManager!!.view.isPlaying) {
            EventBus.getDefault().post(ChangeVideoStateEvent(false))
        }

        (activity as TabActivity?)?.showProgressDialog(resources.getString(R.string.grabbing_frames))

        targetFilePath = null
    }

    /**
     * -1 is the error signal sent by the catch operator; it shows an error toast and closes the
     * dialog. Any other value is the running frame count and is appended to the dialog text.
     */
    fun progressUpdate(value: Int) {
        if (value == -1) {
            if (requireActivity() != null && isAdded) {
                activity?.runOnUiThread {
                    Toast.makeText(
                        context, resources.getString(R.string.toast_error),
                        Toast.LENGTH_LONG
                    ).show()
                    (activity as TabActivity?)?.dismissDialog()
                }
            }
            return
        }

        // Updating the dialog can fail once the fragment leaves its host, so failures are recorded
        // instead of thrown.
        try {
            if (activity != null && isAdded) {
                (activity as TabActivity).updateProgressDialog(
                    resources.getString(R.string.snap_frame) + value
                )
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    companion object {
        /**
         * Request code for the storage permission, matched in onRequestPermissionsResult.
         */
        private const val PERMISSION_EXTRCT = 0
    }
}
