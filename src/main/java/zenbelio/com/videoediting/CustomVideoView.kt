/*
 * Video view that plays the app's video through the shared VideoManager singleton and uses a
 * PlayerControlView as its controller. playVideo(path, act) sets the source. When the player is
 * prepared, the view stores the MediaPlayer in the manager, applies mute, seeks to pos, applies
 * the saved speed, reads the frame rate and attaches the controls. Later calls act on
 * videoManager.mp and do nothing when it is null. EventBus events pause, play, show or hide the
 * view, and they arrive only while it is attached to a window.
 */
package zenbelio.com.videoediting

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView

import com.amulyakhare.textdrawable.TextDrawable
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.IOException

import zenbelio.com.videoediting.events.ChangeVideoStateEvent
import zenbelio.com.videoediting.events.HideMediaControllerEvent
import zenbelio.com.videoediting.events.PauseVideoEvent
import zenbelio.com.videoediting.events.PlayerControlsVisibiltyEvent
import zenbelio.com.videoediting.events.UserToggleVideoEvent
import zenbelio.com.videoediting.events.VideoVewLoadedEvent
import zenbelio.com.videoediting.mediaController.PlayerControlView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CustomVideoView : VideoView {
    /**
     * Created once by addControls and reused after that. While it is null, showController and
     * togglController return without acting.
     */
    private var mediaControls: PlayerControlView? = null
    private var videoPath: Uri? = null
    private  var videoManager:VideoManager?=null
    private var view: VideoView?=null
    /**
     * Position in ms that the next prepare seeks to. Zero starts playback; any other value leaves
     * the player paused there. It is set by setPos and seekTo.
     */
    private var pos:Int = 0
    /**
     * Set by PauseVideoEvent and cleared during the next prepare, so it affects only one load.
     */
    private var shouldPause:Boolean = false
    private var showControls = false
    lateinit var app: VideoEditingApp

    fun setPos(pos: Int) {
        this.pos = pos
    }

    fun addControls(act: Activity?) {
        if (mediaControls == null) {
            mediaControls = PlayerControlView(act)
        }
        // skipSize is 100 ms, which matches the "-100" and "100" labels drawn below.
        mediaControls!!.setFastForwardMs(skipSize)
        mediaControls!!.setFastRewindMs(skipSize)
        mediaControls!!.showTimeoutMs = 3000


        // Next and previous step one second from the live position, matching the "1s" and "-1s"
        // labels. With no player held, nothing seeks, but the controls are still shown.
        mediaControls!!.setNextListener { view ->
            if (videoManager!!.mp!=null)
                videoManager!!.mp.seekTo(currentPos + 1000)
            mediaControls!!.show()

        }

        mediaControls!!.setPrevListener { view ->
            if (videoManager!!.mp!=null)
                videoManager!!.mp.seekTo(currentPos - 1000)
            mediaControls!!.show()
        }
        mediaControls!!.setOnVisibilityChangedListener(object :PlayerControlView.OnVisibilityChangedListener{
            override fun onHidden(view: PlayerControlView) {
                EventBus.getDefault().post(PlayerControlsVisibiltyEvent(false))
            }
            override fun onShown(view: PlayerControlView) {
                EventBus.getDefault().post(PlayerControlsVisibiltyEvent(true))
            }

        })
        val viewHolder = mediaControls!!.getViewHolder()

        viewHolder.skipPrevButton.setImageDrawable(TextDrawable.builder().beginConfig().withBorder(0).endConfig().buildRoundRect("-1s", 0, 0))
        viewHolder.fastRewindButton.setImageDrawable(TextDrawable.builder().beginConfig().withBorder(0).endConfig().buildRoundRect("-100", 0, 0))
        viewHolder.fastForwardButton.setImageDrawable(TextDrawable.builder().beginConfig().withBorder(0).endConfig().buildRoundRect("100", 0, 0))
        viewHolder.skipNextButton.setImageDrawable(TextDrawable.builder().beginConfig().withBorder(0).endConfig().buildRoundRect("1s", 0, 0))
        // Posts UserToggleVideoEvent only when a touch is released while the video is playing,
        // that is, on a pause. Returning false lets the button's own handling still run.
        viewHolder.pausePlayButton.setOnTouchListener { view, motionEvent ->
          if (motionEvent.action == MotionEvent.ACTION_UP && isPlaying()){
              EventBus.getDefault().post(UserToggleVideoEvent(true))

          }
            false
        }

        mediaControls!!.setPlayer(this)
        // The parent must be a ViewGroup, or this cast throws.
        mediaControls!!.attach(this.getParent() as ViewGroup)
        this.setMediaController(mediaControls!!.getMediaControllerWrapper());
        this.requestFocus()

        mediaControls!!.isEnabled = true
        showControls = true
        mediaControls!!.show()
    }

    fun slowVideo(speed: Float, pauseVideo: Boolean) {

        if (videoManager!!.mp != null) {
            val myPlaybackParams = PlaybackParams()
            myPlaybackParams.speed = speed
            // The speed is saved in the singleton before the player call, so it is kept even if
            // setting the params throws. Each prepare applies it again through getSpeed.
            VideoManager.getInstance().speed = speed
            try {
                videoManager!!.mp.playbackParams = myPlaybackParams
            }catch (e:Exception){
            }

            // The pause comes after the speed change, so the player ends paused whenever
            // pauseVideo is true.
            if (pauseVideo) {
                try{
                    showController(true)
                    videoManager!!.mp.pause()
                }catch (e:Exception){

                }

            }
        }
    }
    fun playVideo(path: Uri?, act: Activity?){
        videoPath = path
            // The source is the app's UrivideoPath; path is only stored for readFrameRate.
            setVideoURI(VideoEditingApp.getInstance().UrivideoPath)
        setOnPreparedListener(MediaPlayer.OnPreparedListener {mp->

                videoManager!!.mp = mp
                if (app.getMute()) {
                  mp.setVolume(0f, 0f)
                }
                EventBus.getDefault().post(VideoVewLoadedEvent())
                // Falls back to this view only when no view is registered with the manager.
                if (videoManager!!.view==null && view != null){
                    videoManager!!.view = view
                }
        videoManager!!.view.seekTo(pos)
            if (pos==0)
                videoManager!!.view.start()
            else
                videoManager!!.view.pause()
            slowVideo(videoManager!!.getSpeed(),shouldPause)
            // Computed before shouldPause is cleared. With pos 0 and no pause request, playback
            // starts and playVideo() then shows the controls. With pos 5000, the player pauses at
            // 5 s and stays paused. With pos 0 and a pause request, playback starts and slowVideo
            // pauses it again.
            val paused = shouldPause || pos != 0
            shouldPause = false
            readFrameRate(videoPath)

            // Runs on every prepare. The controls object is built only the first time, but its
            // listeners and labels are set each time.
            addControls(act)

                if (!paused) playVideo()


        })
    }
    fun cleanUp(){
        try {
            if (videoManager==null)
                videoManager = VideoManager.getInstance()
            // Stops, resets and drops the shared player, so the other methods then see null and do
            // nothing. Any exception is swallowed.
            if (videoManager!!.mp!=null){
                videoManager!!.mp.stop()
                videoManager!!.mp.reset()
                videoManager!!.mp = null
            }
        }catch (e:Exception){

        }
    }
    fun showController(show:Boolean) {

        if (mediaControls==null)
                return

            if (show) {
                mediaControls!!.show()

            } else {
                mediaControls!!.hide()
            }

    }

    override fun isPlaying(): Boolean {
            // Reports the shared MediaPlayer's state rather than the VideoView's own, and returns
            // false when there is no player or the query throws.
            if (videoManager!!.mp != null) {
                try {
                    return videoManager!!.mp.isPlaying
                } catch (e: Exception) {
                    return false
                }
            } else
                return false
        }
    fun playVideo(){
        if (videoManager!!.mp==null)
            return
        try {
            videoManager!!.mp.start()
         mediaControls!!.show()
        }catch (e:Exception){

        }
    }
    val currentPos: Int
        get() {
            // Falls back to 0 when there is no player, or when the query throws; in that case the
            // exception is sent to Crashlytics.
            return if (videoManager!!.mp!=null) {
                try {
                    videoManager!!.mp.currentPosition
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    0
                }
            }else
                0

        }
    constructor(context: Context?) : super(context) {
        // Each constructor registers this view as the singleton's view, so the most recently
        // constructed view replaces any earlier one.
        this.videoManager = VideoManager.getInstance()
        videoManager?.view = this
        view = this
        app = VideoEditingApp.getInstance()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.videoManager = VideoManager.getInstance()
        videoManager?.view = this
        view = this
    app = VideoEditingApp.getInstance()
    }

    override fun seekTo(msec: Int) {
        // Stored even when no player exists, so the next prepare seeks to this position.
        pos = msec
        if (videoManager!!.mp==null)
            return
        try {
            videoManager!!.mp.seekTo(msec)
        }catch (e:Exception){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Expects a held player. It resets playback to normal speed without changing the saved speed,
     * so the next prepare applies getSpeed again.
     */
    fun resumeVideoSpeed(){
        val myPlaybackParams = PlaybackParams()
        myPlaybackParams.speed = 1f
        videoManager!!.mp.playbackParams = myPlaybackParams
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
    fun pauseVideo(){
        if (videoManager==null)
            return
        if (videoManager!!.mp==null)
            return
        videoManager!!.mp.pause()
    }
    /**
     * Only records the request; it takes effect on the next prepare.
     */
    @Subscribe
    fun onEvent(pauseVideoEvent: PauseVideoEvent){
        shouldPause = pauseVideoEvent.pauseVideo
    }
    fun togglController(){
        if (mediaControls==null)
            return
        // Shows the controls when they are hidden and hides them when they are shown.
        showControls = !mediaControls!!.isShowing()
        showController(showControls)
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering here and unregistering on detach limits event delivery to the time the view
        // is on screen.
        EventBus.getDefault().register(this);
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this);
    }
    @Subscribe
    fun onEvent(hideMediaControllerEvent: HideMediaControllerEvent){
        // When there are no controls or hide is false, the controls (if any) are shown and this
        // view becomes visible. Otherwise this whole view, not just the controls, is set to GONE.
        if (mediaControls==null || !hideMediaControllerEvent.hide) {
            mediaControls?.show()
            visibility = View.VISIBLE
        }else{
            setVisibility(View.GONE)
        }

    }
    @Subscribe
    fun onEvent(event: ChangeVideoStateEvent){
    if (event.playVideo)
    playVideo()
    else
        pauseVideo()
    }
    /**
     * Only reads the frame rate of video tracks into videoManager.frameRate, stored as an integer
     * or a float; the last such track wins. path must be non-null. Only IOException is caught.
     */
    fun readFrameRate(path: Uri?){
        val extractor: MediaExtractor = MediaExtractor()
        try {
            val context: Context = VideoEditingApp.getInstance().getApplicationContext()
            extractor.setDataSource(context, path!!, null)
            val trackCount: Int = extractor.getTrackCount()
            for (index in 0 until trackCount) {
              val format  : MediaFormat = extractor.getTrackFormat(index);
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime!!.startsWith("video/")) {
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // A float rate is truncated when converted, so 29.97 is stored as 29.
                        videoManager!!.frameRate = try { format.getInteger(MediaFormat.KEY_FRAME_RATE) } catch (e: ClassCastException) { format.getFloat(MediaFormat.KEY_FRAME_RATE).toInt() }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs on every path, so the extractor is released even when reading fails.
            extractor.release()
        }
    }
    companion object {
        /**
         * Step in ms for the fast-forward and fast-rewind buttons.
         */
        private const val skipSize:Int = 100
        private const val fontSize:Int = 0
    }
}
