/*
 * A fragment for choosing a time range of the loaded video and a frames-per-second count, then
 * saving one image per step across that range. The range comes from a two-thumb seek bar or from
 * hour, minute and second picker dialogs, and every change goes through updateStartSeek or
 * updateEndSeek and then setButtonText, which labels the button with the estimated image count.
 * Pressing the button checks the storage permission, turns frames per second into a millisecond
 * interval, and getRangeOfPhotos launches one coroutine that collects a flow running on the IO
 * dispatcher and reports each step to the activity's progress dialog. The fragment is registered
 * on EventBus only between onStart and onStop, so a video-loaded event can reset the bar, and it
 * posts events that pause playback and later restore it.
 */
package zenbelio.com.videoediting.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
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

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ikovac.timepickerwithseconds.MyTimePickerDialog

import it.sephiroth.android.library.rangeseekbar.RangeSeekBar

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import zenbelio.com.videoediting.FrameCount
import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.InputFilterMinMax
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.VideoManager
import zenbelio.com.videoediting.events.ChangeVideoStateEvent
import zenbelio.com.videoediting.events.PauseVideoEvent
import zenbelio.com.videoediting.events.UpdateFFMPEGSwitchEvent
import zenbelio.com.videoediting.events.VideoVewLoadedEvent
import zenbelio.com.videoediting.tabs.TabActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The host activity is cast to TabActivity in several methods, so this fragment must be attached
 * to one; setupSeek records a failed cast to Crashlytics, while the other methods let it throw.
 */
class CustomFragment : Fragment() {

    private var rangeSeekBar: RangeSeekBar? = null
    private var textStart: TextView? = null
    private var textEnd: TextView? = null
    private var btnExtract: Button? = null
    private var etFrames: EditText? = null

    /**
     * Millisecond positions last applied to each end of the range; the picker dialogs are seeded
     * from them.
     */
    private var startProgress: Int = 0
    private var endProgress: Int = 0

    private var videoManager: VideoManager? = null

    /**
     * App-wide singleton that holds the useFFMPEG flag and the video path read when an extraction
     * starts.
     */
    private var app = VideoEditingApp.getInstance()

    /**
     * Tracks whether the advanced controls panel is shown; the drop-down click flips it along with
     * the panel's visibility.
     */
    var advanceControlsOpen = false
    /**
     * The running extraction coroutine; while it is active, getRangeOfPhotos refuses to start
     * another and cancelRange cancels it.
     */
    var job: Job? = null

    private var useFFMPEG: MaterialSwitch? = null
    private var etAdvName: EditText? = null

    private var adView: AdView? = null
    private var adViewRoot: FrameLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_custom, container, false)

        textStart = view.findViewById(R.id.text_start_time)
        textEnd = view.findViewById(R.id.text_end_time)
        rangeSeekBar = view.findViewById(R.id.range_seek_bar)
        btnExtract = view.findViewById(R.id.btn_extract)
        etFrames = view.findViewById(R.id.et_frames)
        videoManager = VideoManager.getInstance()


        // Every bar change, from the user or from code, refreshes both labels and the button text;
        // false is passed so the handlers do not set the bar again from inside its own callback.
        rangeSeekBar?.setOnRangeSeekBarChangeListener(object : RangeSeekBar.OnRangeSeekBarChangeListener {
            override fun onProgressChanged(rangeSeekBar: RangeSeekBar, start: Int, end: Int, fromUser: Boolean) {
                updateStartSeek(start, false)
                updateEndSeek(end, false)
            }

            override fun onStartTrackingTouch(rangeSeekBar: RangeSeekBar) {
            }

            override fun onStopTrackingTouch(rangeSeekBar: RangeSeekBar) {

            }
        })

        // The field's value is later used as the divisor of 1000 ms, so it is the number of frames
        // per second; for example, 4 gives a 250 ms interval.
        etFrames!!.filters = arrayOf<InputFilter>(InputFilterMinMax("1", "100"))

        etFrames!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The estimated image count depends on this value, so the button label is rebuilt
                // on each edit.
                setButtonText()
            }
        })

        btnExtract?.setOnClickListener {
            extractPermission()
        }

        // Loads the initial range from the activity and the player's duration before any user
        // input.
        setupSeek(false)

        view.findViewById<LinearLayout>(R.id.ll_start_time).setOnClickListener {
            // The dialog opens on the current start split into hours, minutes and seconds, so
            // 3,725,000 ms shows as 1, 2 and 5; the picked time goes back through getDuration with
            // updateSeek set to true, so the bar moves as well.
            val dialog = MyTimePickerDialog(activity, { view, hourOfDay, minute, seconds ->
                updateStartSeek(getDuration(hourOfDay, minute, seconds), true)

            }, TimeUnit.MILLISECONDS.toHours(startProgress.toLong()).toInt(),
                    (TimeUnit.MILLISECONDS.toMinutes(startProgress.toLong()) % TimeUnit.HOURS.toMinutes(1)).toInt(),
                    (TimeUnit.MILLISECONDS.toSeconds(startProgress.toLong()) % TimeUnit.MINUTES.toSeconds(1)).toInt(), true)
            dialog.show()
        }

        // Same as the start picker but for the end of the range, seeded from endProgress.
        view.findViewById<LinearLayout>(R.id.ll_end_time).setOnClickListener {
            val dialog = MyTimePickerDialog(activity, { view, hourOfDay, minute, seconds ->
                updateEndSeek(getDuration(hourOfDay, minute, seconds), true)
            },
                    TimeUnit.MILLISECONDS.toHours(endProgress.toLong()).toInt(), (TimeUnit.MILLISECONDS.toMinutes(endProgress.toLong()) % TimeUnit.HOURS.toMinutes(1)).toInt(),
                    (TimeUnit.MILLISECONDS.toSeconds(endProgress.toLong()) % TimeUnit.MINUTES.toSeconds(1)).toInt(), true)
            dialog.show()
        }

        app.trackScreenView(activity, "Range Fragment")


        useFFMPEG = view.findViewById(R.id.tb_use_ffmpeg)
        useFFMPEG?.let {
            it.isChecked = app.useFFMPEG

            // Writes the choice to the app-wide flag and posts UpdateFFMPEGSwitchEvent so other
            // subscribers can follow; onResume reads the flag back into the switch.
            it.setOnCheckedChangeListener { compoundButton, checked ->
                app.useFFMPEG = checked
                EventBus.getDefault().post(UpdateFFMPEGSwitchEvent(checked))
            }
        }

        val llDropDown = view.findViewById<LinearLayout>(R.id.ll_ffmpeg_drop_down)
        val llControls = view.findViewById<LinearLayout>(R.id.ll_ffmpeg_controls)
        val ivArrow = view.findViewById<ImageView>(R.id.iv_advance_arrow)
        // When the panel is closed the up arrow is shown, and when it is open the down arrow is
        // shown.
        llDropDown.setOnClickListener {

            if (advanceControlsOpen) {
                advanceControlsOpen = false
                llControls.visibility = View.GONE
                ivArrow.setImageDrawable(ContextCompat.getDrawable(ivArrow.context, R.drawable.ic_arrow_up))
            } else {
                ivArrow.setImageDrawable(ContextCompat.getDrawable(ivArrow.context, R.drawable.ic_arrow_down))
                advanceControlsOpen = true
                llControls.visibility = View.VISIBLE
            }
        }

        // Its text is read inside getImagesBackground and passed to saveBitmap as the file name
        // argument.
        etAdvName = view.findViewById(R.id.tv_filename)

        return view
    }

    /**
     * Releases the ad view and empties its container once the fragment's view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (adViewRoot != null) {
            adViewRoot!!.removeAllViews()
            adViewRoot = null
        }
        if (adView != null) {
            adView!!.destroy()
            adView = null
        }
    }


    /**
     * On Android 10 (Q) and below, saving needs WRITE_EXTERNAL_STORAGE; if it is missing, the
     * request is made and extraction continues from onRequestPermissionsResult. Newer versions
     * extract straight away.
     */
    fun extractPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_EXTRCT)
            } else {
                extract()
            }
        } else {
            extract()
        }
    }

    /**
     * An empty field returns without any message. The interval uses integer division, so 3 frames
     * per second gives 333 ms.
     */
    private fun extract() {
        etFrames?.let {

            val framesPerSecond = it.text.toString()

            if (framesPerSecond.isEmpty()) return

            val interval = 1000 / framesPerSecond.toInt()

            // do extract
            getRangeOfPhotos(interval)
        }
    }

    /**
     * Adds the parts as milliseconds and narrows the total to Int; 1 h 2 min 5 s gives 3,725,000.
     */
    private fun getDuration(hours: Int, minutes: Int, seconds: Int): Int {
        return (TimeUnit.HOURS.toMillis(hours.toLong())
                + TimeUnit.MINUTES.toMillis(minutes.toLong())
                + TimeUnit.SECONDS.toMillis(seconds.toLong())).toInt()
    }

    /**
     * Returns the FrameCount entry at that index; a progress outside the entries' range throws
     * IndexOutOfBoundsException.
     */
    private fun getFrameCount(progress: Int): FrameCount {
        return FrameCount.entries[progress]
    }

    /**
     * Minutes and seconds wrap, but hours do not, so 90,061,000 ms formats as "25:01:01".
     */
    private fun getTime(millis: Long): String {

        val hour = TimeUnit.MILLISECONDS.toHours(millis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)

        return String.format("%02d:%02d:%02d", hour, minutes, seconds)
    }

    /**
     * The count is the range length divided by the interval in Long integer division, raised to 1
     * when it comes out as 0; a 10,000 ms range at 4 frames per second gives 40. An empty field
     * hides the button. Any exception, such as a missing seek bar, is recorded and the label is
     * left as it was.
     */
    private fun setButtonText() {
        try {
            if (btnExtract == null || etFrames == null) return

            val length = (rangeSeekBar!!.progressEnd - rangeSeekBar!!.progressStart).toLong()

            val frames = etFrames!!.text.toString()

            if (frames.isEmpty()){
                btnExtract!!.visibility = View.GONE
                return
            }

            btnExtract!!.visibility = View.VISIBLE

            val interval = 1000 / frames.toInt()
            var photos = Math.round((length / interval).toFloat())
            if (photos == 0)
                photos = 1
            btnExtract!!.text = (resources.getString(R.string.extract).uppercase(Locale.getDefault())
                    + " " + photos + " " + resources.getString(R.string.images).uppercase(Locale.getDefault()))
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    /**
     * The bar's maximum is the player's duration. An activity startRange of 1 or less means 0, and
     * an endRange of -1 means the full duration. The end is then kept after the start and within
     * the duration: with startRange 5000 and endRange 3000, the end becomes 5001. Errors are
     * recorded, and the button text is refreshed either way.
     */
    private fun setupSeek(cameFromEvent: Boolean) {

        try {
            rangeSeekBar!!.max = videoManager!!.mp.duration

            val startRange = if ((activity as TabActivity).startRange > 1)
                (activity as TabActivity).startRange
            else
                0

            var endRange =
                if ((activity as TabActivity).endRange != -1)
                    (activity as TabActivity).endRange
                else
                    videoManager!!.mp.duration

            val start = if (startRange < 0)
                0
            else
                startRange

            if (endRange < start) {
                endRange = start + 1
            }

            if (endRange > videoManager!!.mp.duration) {
                endRange = videoManager!!.mp.duration
            }

            rangeSeekBar!!.setProgress(start, endRange)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        setButtonText()
    }

    /**
     * An end below the bar's start, above 1 and within the video view's duration is moved to start
     * + 1 ms and pushed to the bar. Otherwise the bar is only set when updateSeek is true, which
     * is the picker path.
     */
    private fun updateEndSeek(progress: Int, updateSeek: Boolean) {

        textEnd!!.text = getTime(progress.toLong())
        endProgress = progress

        if (videoManager!!.view != null && progress < rangeSeekBar!!.progressStart && progress > 1 && progress <= videoManager!!.view.duration) {
            endProgress = rangeSeekBar!!.progressStart + 1
            rangeSeekBar!!.setProgress(rangeSeekBar!!.progressStart, endProgress)
        }
        if (updateSeek) {
            rangeSeekBar!!.setProgress(rangeSeekBar!!.progressStart, endProgress)
        }

        setButtonText()
    }

    /**
     * A start beyond the bar's end becomes end - 1 ms and is applied at once. The label is written
     * after this correction, so it shows the value actually used.
     */
    private fun updateStartSeek(progress: Int, updateSeek: Boolean) {

        if (progress > rangeSeekBar!!.progressEnd) {
            startProgress = rangeSeekBar!!.progressEnd - 1
            rangeSeekBar!!.setProgress(startProgress, rangeSeekBar!!.progressEnd)
        } else {
            startProgress = progress
        }
        if (updateSeek) {
            rangeSeekBar!!.setProgress(startProgress, rangeSeekBar!!.progressEnd)
        }
        textStart!!.text = getTime(startProgress.toLong())

        setButtonText()
    }

    /**
     * A newly loaded video can change the duration, so the bar's maximum and range are computed
     * again.
     */
    @Subscribe
    fun onEvent(event: VideoVewLoadedEvent) {
        setupSeek(true)
    }

    /**
     * Extraction runs only when the first result is granted; a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_EXTRCT) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                extract()
        }
    }

    /**
     * Cancelling the job makes the coroutine's catch block see a CancellationException, which
     * shows the cancel toast and closes the dialog.
     */
    fun cancelRange() {
        FirebaseAnalytics.getInstance((VideoEditingApp.getInstance().applicationContext)).logEvent("btn_cancel_custom", Bundle())
        Log.d("nathanx", "cancel")
        job?.cancel()
    }

    /**
     * Pauses the video each time the fragment resumes, and resyncs the switch in case the flag
     * changed while the fragment was away.
     */
    override fun onResume() {
        super.onResume()

        EventBus.getDefault().post(PauseVideoEvent(true))

        useFFMPEG!!.isChecked = app.useFFMPEG
    }

    /**
     * Paired with the unregister in onStop, so events reach this fragment only while it is
     * started.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * Request code for the storage permission, matched in onRequestPermissionsResult.
         */
        private const val PERMISSION_EXTRCT = 0
    }

    /**
     * A cold flow on the IO dispatcher that steps from start up to, but not including, end by
     * interval. At each step it saves and recycles the frame if one is found, then emits the
     * running count. With start 0, end 1000 and interval 250, it reads frames at 0, 250, 500 and
     * 750 and emits 1 to 4. The interval must be positive for the loop to advance.
     */
    fun getImagesBackground(interval: Int, videoURI: Uri, start: Int, end: Int): Flow<Int> =
            flow {

                var frameTime = start
                var imagesCompleted = 0

                val fileName = if (etAdvName != null) {
                    etAdvName!!.text.toString()
                } else {
                    "";
                }

                while (frameTime < end) {

                    val frame = ImageUtil.getFrame(videoURI, frameTime)

                    if (frame != null) {
                        ImageUtil.saveBitmap(frame, frameTime, VideoEditingApp.getInstance().applicationContext, fileName);
                        frame.recycle()
                    } else {
                        // A missing frame only leads to reading the player's duration, and any
                        // exception from that read is recorded; the step is still counted and
                        // emitted.
                        try {
                            videoManager!!.mp.duration
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }

                    frameTime += interval
                    imagesCompleted++

                    emit(imagesCompleted)

                }

                // Reached only when the loop finishes; a cancellation or a thrown error skips this
                // call.
                ImageUtil.doneGettingFrame()

            }.flowOn(Dispatchers.IO)


    /**
     * Refuses with a toast when no video path is set or a job is still active. The coroutine runs
     * in GlobalScope on the main thread, so it is not tied to the fragment's lifecycle, and
     * cancelRange is the way to stop it.
     */
    fun getRangeOfPhotos(interval: Int) {

        val videoURI: Uri? = app.videoPath

        if (videoURI == null) {
            try {
                requireActivity().runOnUiThread {
                    Toast.makeText(context, resources.getString(R.string.toast_getting_path), Toast.LENGTH_LONG).show()
                }
            } catch (e: java.lang.Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            return
        } else if (job?.isActive == true) {

            requireActivity().runOnUiThread {
                Toast.makeText(context, resources.getString(R.string.already_running), Toast.LENGTH_LONG).show()
            }

            return

        }


        job = GlobalScope.launch(Dispatchers.Main) {

            // The range is read once at launch, so moving the bar during the run does not change
            // it.
            val start = rangeSeekBar!!.progressStart // in ms
            val end = rangeSeekBar!!.progressEnd // in ms

            try {
                preExecute()

                // An upstream error shows -1 in the dialog, and is then rethrown so the outer
                // catch closes the dialog with an error toast.
                getImagesBackground(interval, app.videoPath, start, end)
                    .catch {
                        FirebaseCrashlytics.getInstance().recordException(it)
                        progressUpdate(-1)
                        throw it
                    }
                    .collect {

                        progressUpdate(it)

                    }

                doneGettingImages()

            } catch (e: java.lang.Exception) {


                // Cancellation from cancelRange() shows a toast and closes the dialog. Any other
                // exception, from the start or from the frames, closes the dialog with an error toast.
                if (e is CancellationException) {

                    Log.d("nathanx", "exception here " + e.message)
                    Toast.makeText(context, resources.getString(R.string.toast_canceled), Toast.LENGTH_LONG).show()

                    doneGettingImages()

                } else if (activity != null) {
                    (activity as TabActivity).dismissDialog()
                    Toast.makeText(activity, resources.getString(R.string.toast_error), Toast.LENGTH_LONG).show()
                }


            }

        }
    }

    /**
     * Records whether the video was playing so doneGettingImages can resume it, pauses it if so,
     * and opens the progress dialog. The video view must be non-null here.
     */
    fun preExecute() {
        VideoEditingApp.getInstance().trackEvent(Bundle(), "frame_custom");

        videoManager!!.setPlaying(videoManager!!.view.isPlaying)

        if (videoManager!!.view.isPlaying) {
            EventBus.getDefault().post(ChangeVideoStateEvent(false))
        }

        (activity as TabActivity).showProgressDialog(resources.getString(R.string.grabbing_frames))
    }

    /**
     * Shows the snap_frame text followed by the count, or -1 on the error path; failures such as a
     * detached fragment are recorded and not rethrown.
     */
    fun progressUpdate(value: Int) {

        try {

            if (activity != null) {
                (activity as TabActivity).updateProgressDialog(resources.getString(R.string.snap_frame) + " " + value)
            }

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    /**
     * Runs after success and after cancellation. It closes the dialog, shows the saved toast, and
     * resumes playback only if preExecute found the video playing.
     */
    fun doneGettingImages() {

        if (activity != null) {
            (activity as TabActivity).dismissDialog()
            Toast.makeText(activity, resources.getString(R.string.photo_saved_gallery), Toast.LENGTH_LONG).show()
        }

        if (videoManager!!.isPlaying && videoManager!!.view != null) {
            EventBus.getDefault().post(ChangeVideoStateEvent(true))
        }
    }
}
