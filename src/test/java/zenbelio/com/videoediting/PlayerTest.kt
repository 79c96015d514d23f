/*
 * Tests TabActivity's player (the play, seek and skip controls, the speed spinner, the full-screen
 * toggle) and the mute and FFmpeg settings it shares with the tab pages. Two Robolectric shadows,
 * set through @Config, make VideoView and MediaPlayer act enough like a device: DeviceVideoView
 * keeps the MediaPlayer passed to the prepared listener and forwards start, pause and position to
 * it, and SpeedMediaPlayer keeps the playback params. open() registers the test video and opens
 * the tabs before each test, and close() releases them afterwards. tab(n) moves the pager without
 * animation and finds the page's fragment by the "f$n" tag ViewPager2's fragment adapter gives it.
 */
package zenbelio.com.videoediting

import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.VideoView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import zenbelio.com.videoediting.mediaController.PlayerControlView
import zenbelio.com.videoediting.tabs.TabActivity
import java.time.Duration

/** The player (controls, speed, full screen) and the settings it shares with the tabs (mute, FFmpeg switch). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerTest.DeviceVideoView::class, PlayerTest.SpeedMediaPlayer::class])
class PlayerTest {
    /**
     * The device's part: a VideoView drives the MediaPlayer it prepared (the one its prepared listener
     * receives) in start, pause and getCurrentPosition; Robolectric's ShadowVideoView only records them.
     */
    @Implements(VideoView::class)
    class DeviceVideoView : ShadowVideoView() {
        /**
         * Null until the video is prepared; until then start and pause reach no player and the
         * position reads 0.
         */
        private var player: MediaPlayer? = null
        override fun getOnPreparedListener(): MediaPlayer.OnPreparedListener {
            // Wraps the app's listener so the player is stored before that listener runs, and a
            // start inside onPrepared already reaches it.
            val listener = super.getOnPreparedListener()
            return MediaPlayer.OnPreparedListener { player = it; listener.onPrepared(it) }
        }
        @Implementation override fun start() { super.start(); player?.start() }
        @Implementation override fun pause() { super.pause(); if (player?.isPlaying == true) player?.pause() }
        /**
         * Reads the real position of the prepared player, or 0 before prepare.
         */
        @Implementation override fun getCurrentPosition() = player?.currentPosition ?: 0
    }

    /** Keeps the playback params a device's MediaPlayer would apply (native code here). */
    @Implements(MediaPlayer::class)
    class SpeedMediaPlayer : ShadowMediaPlayer() {
        /**
         * Null until setPlaybackParams is called; getPlaybackParams returns exactly what was last
         * set.
         */
        private var params: PlaybackParams? = null
        @Implementation fun setPlaybackParams(p: PlaybackParams) { params = p }
        @Implementation fun getPlaybackParams() = params
    }

    private lateinit var controller: ActivityController<TabActivity>
    /**
     * Read through the controller each time, so it is the activity as it is at that moment.
     */
    private val activity get() = controller.get()
    /**
     * VideoManager's current player, read again on each access so a newly prepared player is seen.
     */
    private val mp get() = VideoManager.getInstance().mp

    @Before fun open() {
        TestVideo.register()
        controller = TestVideo.openTabs()
    }

    @After fun close() = TestVideo.closeAll()

    /** The controls CustomVideoView attached over the video. */
    private fun controls() = (activity.findViewById<View>(R.id.video_main).parent as ViewGroup)
        .children.filterIsInstance<PlayerControlView>().single()

    private fun tab(n: Int): Fragment {
        // Switches without smooth scrolling, then advances the looper 100 ms so the page's
        // fragment is created and attached.
        activity.findViewById<ViewPager2>(R.id.pager).setCurrentItem(n, false)
        idle(Duration.ofMillis(100))
        return activity.supportFragmentManager.findFragmentByTag("f$n")!!
    }

    /**
     * Advances the main looper's clock by d, running every task that falls due in that time.
     */
    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /**
     * Each page has its own FFmpeg switch; n selects the page.
     */
    private fun ffmpegSwitch(n: Int) = tab(n).requireView().findViewById<MaterialSwitch>(R.id.tb_use_ffmpeg)

    @Test
    fun controlsPlayPauseSeekAndHideWithFullScreenButton() {
        val controls = controls()
        val buttons = controls.viewHolder
        val fullScreen = activity.findViewById<View>(R.id.iv_full_screen)
        assertTrue(controls.isShowing)
        assertFalse(mp.isPlaying) // the Range tab, shown first, asks for a pause

        // Play and pause toggle the shared player; paused, the button shows its play drawable.
        buttons.pausePlayButton.performClick()
        assertTrue(mp.isPlaying)
        buttons.pausePlayButton.performClick()
        assertFalse(mp.isPlaying)
        assertSame(buttons.pausePlayButton.playDrawable, buttons.pausePlayButton.drawable)
        // Fast forward adds 100 ms and skip next another 1000 ms: from start that gives start +
        // 100, then start + 1100.
        val start = mp.currentPosition
        buttons.fastForwardButton.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(start + 100, mp.currentPosition)
        buttons.skipNextButton.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(start + 1100, mp.currentPosition)
        buttons.pausePlayButton.performClick()
        assertTrue(mp.isPlaying)
        // While playing, the button shows its pause drawable.
        assertSame(buttons.pausePlayButton.pauseDrawable, buttons.pausePlayButton.drawable)

        assertEquals(View.VISIBLE, fullScreen.visibility)
        // After the controls' own timeout passes they hide, and the full-screen button hides with
        // them.
        idle(Duration.ofMillis(controls.showTimeoutMs.toLong()))
        assertFalse(controls.isShowing)
        assertEquals(View.GONE, fullScreen.visibility)
        // A tap on the video shows them again.
        activity.findViewById<View>(R.id.video_main)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(controls.isShowing)
        assertEquals(View.VISIBLE, fullScreen.visibility)
    }

    @Test
    fun aPrepareAtASavedPositionStaysPaused() {
        // A position is set before prepare; the player prepared afterwards must not start on its
        // own.
        activity.findViewById<VideoView>(R.id.video_main).seekTo(1000)
        assertFalse(TestVideo.prepare(activity.findViewById(R.id.video_main)).isPlaying)
    }

    @Test
    fun speedSpinnerAndFullScreenToggle() {
        val spinner = activity.findViewById<Spinner>(R.id.spinner_speed)
        // Selects the spinner entry "2", found by its text rather than a fixed index.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "2" })
        idle(Duration.ofMillis(100))
        // The speed is stored in VideoManager and applied to the player's playback params.
        assertEquals(2f, VideoManager.getInstance().speed)
        assertEquals(2f, mp.playbackParams.speed)

        val fullScreen = activity.findViewById<View>(R.id.iv_full_screen)
        // Full screen asks for sensor landscape; the landscape configuration change then hides the
        // tab pager, and a second click asks for portrait.
        fullScreen.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pager).visibility)
        fullScreen.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun muteSilencesThePlayerAtOnceAndOnPrepare() {
        // Tab 5's mute switch.
        tab(5).requireView().findViewById<MaterialSwitch>(R.id.tb_mute).performClick()
        assertTrue(VideoEditingApp.getInstance().mute)
        // The running player is silenced as soon as the switch is clicked, on both channels.
        assertEquals(0f, shadowOf(mp).leftVolume)
        assertEquals(0f, shadowOf(mp).rightVolume)

        // A player prepared later starts silent too, since mute is applied on prepare.
        val next = TestVideo.prepare(activity.findViewById(R.id.video_main))
        assertEquals(0f, shadowOf(next).leftVolume)
        assertEquals(0f, shadowOf(next).rightVolume)
    }

    @Test
    fun ffmpegSwitchIsSharedByTheTabs() {
        // Turning FFmpeg on in tab 0 sets the app flag and shows as on in tabs 2, 3 and 5.
        ffmpegSwitch(0).performClick()
        assertTrue(VideoEditingApp.getInstance().useFFMPEG)
        for (n in listOf(2, 3, 5)) assertTrue("tab $n", ffmpegSwitch(n).isChecked)

        // Turning it off from tab 5 shows as off in tabs 0, 2 and 3.
        ffmpegSwitch(5).performClick()
        assertFalse(VideoEditingApp.getInstance().useFFMPEG)
        for (n in listOf(0, 2, 3)) assertFalse("tab $n", ffmpegSwitch(n).isChecked)
    }
}
