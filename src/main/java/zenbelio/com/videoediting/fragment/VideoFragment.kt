/*
 * Hosts video playback inside TabActivity: it wires a CustomVideoView, a speed spinner, a
 * fullscreen toggle and a progress overlay that callers drive through showProgress and
 * updateProgress. The playback position is kept in position, which is captured on pause, saved to
 * and restored from the instance state, and reapplied to the view on the first layout pass after
 * each resume. Speed chosen in the spinner goes through slowVideo and is kept in rate, while
 * onResume reapplies whatever speed the shared VideoManager holds. EventBus registration follows
 * onResume and onPause, so the fullscreen icon reacts to control visibility only while the
 * fragment is in the foreground.
 */
package zenbelio.com.videoediting.fragment

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import zenbelio.com.videoediting.CustomVideoView
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.VideoManager
import zenbelio.com.videoediting.events.PlayerControlsVisibiltyEvent
import zenbelio.com.videoediting.tabs.TabActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VideoFragment : Fragment() {
    private var app: VideoEditingApp = VideoEditingApp.getInstance()
    /**
     * Last position read from videoView.currentPosition, in the same unit that setPos accepts.
     */
    private var position = 0
    private var rate = 1f
    private var videoManager: VideoManager? = null
    private var videoView: CustomVideoView? = null
    private var ivFullScreen: ImageView? = null
    var tvCancel: TextView? = null
    var tvProgressText: TextView? = null
    var progressLayout: LinearLayout? = null

    /**
     * Returns early when no view was ever created, and otherwise resets position and rate so later
     * playback starts from the beginning at normal speed.
     */
    private fun cleanUp() {
        if (videoView == null) return
        videoView!!.cleanUp()
        position = 0
        rate = 1f
    }

    private fun setupVideo() {
        try {
            // Marks the host's video as not ready before the new source is loaded.
            if (activity != null && activity is TabActivity) (activity as TabActivity).videoReady = false
            // The order matters: the source is set first, then seeked to position, then played.
            videoView?.setVideoURI(VideoEditingApp.getInstance().UrivideoPath)
            videoView?.setPos(position)
            videoView?.playVideo(app.videoPath, activity)
            // Logs the error codes together with the current position, then returns false so the
            // error counts as unhandled and the player's default handling still runs.
            videoView!!.setOnErrorListener(MediaPlayer.OnErrorListener { mp, what, extra ->
                val errorBundle = Bundle()
                errorBundle.putInt("what", what)
                errorBundle.putInt("extra", extra)
                errorBundle.putInt("position", position)
                VideoEditingApp.getInstance().trackEvent(errorBundle, "error_video_playing")
                false
            })
            // Only a touch-down toggles the controller, and returning true claims the gesture so
            // one tap toggles it once; other actions fall through with false.
            videoView!!.setOnTouchListener(View.OnTouchListener { v, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    videoView!!.togglController()
                    return@OnTouchListener true
                }
                false
            })

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_video, container, false)
        videoView = root.findViewById(R.id.video_main)
        tvCancel = root.findViewById(R.id.tv_cancel)
        tvProgressText = root.findViewById(R.id.tv_progress)
        progressLayout = root.findViewById(R.id.ll_progress)
        val spinner = root.findViewById<Spinner>(R.id.spinner_speed)
        videoManager = VideoManager.getInstance()
        // Every entry in video_speeds must parse as a float, because onItemSelected parses the
        // selected text; an entry such as 0.5 becomes 0.5f, and a non-numeric entry throws
        // NumberFormatException.
        val speedAdapter = ArrayAdapter.createFromResource(
            app.applicationContext,
            R.array.video_speeds, R.layout.layout_spinner
        )
        speedAdapter.setDropDownViewResource(R.layout.layout_spinner)
        spinner.adapter = speedAdapter
        // A Spinner also reports its initial selection after layout, so this runs and logs once
        // without any user input.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                val speedText = parentView.getItemAtPosition(position) as String
                val speed = java.lang.Float.parseFloat(speedText)
                if (videoView != null) videoView!!.slowVideo(speed, false)
                VideoEditingApp.getInstance().trackEvent(Bundle(), "action_slow_video")
                rate = speed
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
        // Resets the shared speed before playback starts, so onResume does not reapply a speed
        // left over from an earlier video.
        videoManager!!.speed = 1F
        setupVideo()
        if (tvCancel != null)
            // The cast to TabActivity throws if the host activity is anything else.
            tvCancel!!.setOnClickListener(View.OnClickListener {
                (requireActivity() as TabActivity).cancelJob()
            })
        ivFullScreen = root.findViewById(R.id.iv_full_screen)
        ivFullScreen!!.setOnClickListener(View.OnClickListener {
            // Switches to the other orientation and logs the orientation the screen was in when
            // tapped.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                if (activity != null) {
                    val orientationBundle = Bundle()
                    orientationBundle.putString("orientation", "landscape")
                    FirebaseAnalytics.getInstance(requireActivity())
                        .logEvent("action_full_video", orientationBundle)
                }
            } else {
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                if (activity != null) {
                    val orientationBundle = Bundle()
                    orientationBundle.putString("orientation", "portrait")
                    FirebaseAnalytics.getInstance(requireActivity())
                        .logEvent("action_portrait_video", orientationBundle)
                }
            }
        })
        return root
    }

    override fun onDestroy() {
        // Releases the player before the fragment's own teardown.
        cleanUp()
        super.onDestroy()
    }

    /**
     * Runs on the posting thread and writes ivFullScreen directly, which throws if an event
     * arrives before onCreateView has assigned it.
     */
    @Subscribe
    fun onEvent(playerControlsVisibiltyEvent: PlayerControlsVisibiltyEvent) {
        if (playerControlsVisibiltyEvent.isPlayerVisible) {
            ivFullScreen!!.visibility = View.VISIBLE
        } else {
            ivFullScreen!!.visibility = View.GONE
        }
    }

    override fun onPause() {
        if (videoView != null) {
            // Captures the current position and seeks the view to that same point before pausing,
            // so both onResume and onSaveInstanceState see the same value.
            position = videoView!!.currentPosition
            videoView!!.setPos(position)
            videoView!!.pause()
        }
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        if (videoView != null) {
            val vto = videoView!!.viewTreeObserver
            // Adding a listener to a dead ViewTreeObserver throws, so it is checked first.
            if (vto.isAlive) {
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself, so seeking and reapplying speed happen once
                        // per resume, after the view has been laid out.
                        videoView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        videoView!!.setPos(position)
                        val speed = videoManager!!.speed
                        // Reapply a non-default playback speed after resuming.
                        if (speed != 1F) videoView!!.slowVideo(speed, false)
                    }
                })
            }
        }
    }

    /**
     * Saves position, which onPause has just refreshed. The pause call sits in a try because
     * videoView!! throws once the view is gone, and that exception is recorded rather than
     * propagated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(POSITION, position)
        try {
            videoView!!.pause()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Runs after onCreateView, which already started playback from 0. For example, a saved 12000
     * is restored here with setPos, and onResume's layout pass then seeks to 12000 again.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(POSITION)
            videoView!!.setPos(position)
        }
    }

    /**
     * Hiding the overlay also clears its text, so the next showing does not briefly display a
     * stale message.
     */
    fun showProgress(shouldShow: Boolean) {
        if (shouldShow) {
            if (progressLayout != null) progressLayout!!.visibility = View.VISIBLE
        } else {
            if (tvProgressText != null) tvProgressText!!.text = ""
            if (progressLayout != null) progressLayout!!.visibility = View.GONE
        }
    }

    fun updateProgress(updateText: String) {
        // Makes the overlay visible if it exists and is hidden, then sets the text, so callers can
        // update progress without calling showProgress(true) first.
        if (progressLayout == null || progressLayout!!.visibility != View.VISIBLE) if (progressLayout != null) progressLayout!!.visibility =
            View.VISIBLE
        if (tvProgressText != null) tvProgressText!!.text = updateText
    }

    companion object {
        private const val POSITION = "position"
    }
}
