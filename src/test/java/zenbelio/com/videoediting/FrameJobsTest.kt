/*
 * Exercises the frame-grabbing screens under Robolectric in a tall phone configuration. It covers
 * the Slider tab's seek bar, arrows, strip, jump, save and index dialog, and the Snap tab and
 * TabActivity's own snap button, with side frames and thumbnail. It also tests saving after the
 * storage permission is granted on API 29, and the older VideoViewActivity's tooltips, panel
 * swaps, snaps and way home. shows() tells frames apart by their first pixel, expected to be red
 * at the frame's time in ms mod 256. The helpers pause the shared player, open a pager tab by its
 * tag, and find an activity's own view when a fragment reuses an id.
 */
package zenbelio.com.videoediting

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.taptargetview.TapTargetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import zenbelio.com.videoediting.activity.HomeActivity
import zenbelio.com.videoediting.activity.PhotoPagerActivity
import zenbelio.com.videoediting.activity.VideoViewActivity
import zenbelio.com.videoediting.adapter.KeyFrameAdapter
import zenbelio.com.videoediting.fragment.CustomFragment
import zenbelio.com.videoediting.fragment.GalleryFragment
import zenbelio.com.videoediting.fragment.RangeFragment
import zenbelio.com.videoediting.fragment.SettingFragment
import zenbelio.com.videoediting.fragment.SliderFragment
import zenbelio.com.videoediting.fragment.SnapFragment
import zenbelio.com.videoediting.tabs.TabActivity
import java.io.File
import java.util.concurrent.TimeUnit

/** The Slider tab, the Snap tab and TabActivity's snap button, VideoViewActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough for the slider's image to get a height
class FrameJobsTest {
    private val app get() = VideoEditingApp.getInstance()
    /**
     * A getter, so the data source is built from the current application on each use.
     */
    private val source get() = DataSource.toDataSource(app, TestVideo.uri)

    private fun waitFor(done: () -> Boolean) = TestVideo.waitFor(done)

    @After
    fun close() = TestVideo.closeAll()

    /** The user stops the prepared player at [ms]. */
    private fun pauseAt(ms: Int) {
        // Seeks after pausing so the player rests at ms, then idling lets its callbacks run before
        // the test goes on.
        VideoManager.getInstance().mp.apply { pause(); seekTo(ms) }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Only pixel (0, 0) is compared; for 1500 ms that pixel must be red 1500 % 256 = 220.
     */
    private fun shows(image: ImageView, ms: Int) =
        (image.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.rgb(ms % 256, 0, 0)

    private fun saved(name: String) = File(ImageUtil.getPath(), name)

    private inline fun <reified F : Fragment> openTab(tabs: TabActivity, index: Int): F {
        // Selecting the tab makes the pager create that page, and waitFor polls until the fragment
        // under that tag has a view.
        tabs.tabLayout!!.getTabAt(index)!!.select()
        waitFor { tabs.supportFragmentManager.findFragmentByTag("f$index")?.view != null }
        // F is reified, so the cast is checked and a wrong index fails here with a
        // ClassCastException.
        return tabs.supportFragmentManager.findFragmentByTag("f$index") as F
    }

    /** The activity's own view with [id] (the one nearest the root), not a fragment's of the same id. */
    private fun own(activity: Activity, id: Int): View {
        // Breadth-first from the content root, so the first match is the shallowest view with the
        // id, the activity's own rather than one deeper in a fragment.
        val queue = ArrayDeque<View>(listOf(activity.findViewById(android.R.id.content)))
        // Loops until a match; if no view has the id, removeFirst throws once the queue is empty.
        while (true) {
            val view = queue.removeFirst()
            if (view.id == id) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) queue.add(view.getChildAt(i))
        }
    }

    /** Opens the Slider tab at 0 ms (a fresh start) and waits for its first frame. */
    private fun slider(): View {
        TestVideo.register()
        // Resets the slider position kept in VideoManager's instance, so the tab opens at 0 and
        // not where another test left it.
        VideoManager.getInstance().sliderFrame = 0
        val tabs = TestVideo.openTabs().get()
        // Leaves the player at 2000 ms, a position that differs from the slider's 0, for the jump
        // test.
        pauseAt(2000)
        val view = openTab<SliderFragment>(tabs, 1).requireView()
        waitFor { shows(view.findViewById(R.id.iv_image), 0) }
        return view
    }

    @Test
    fun sliderMovesBySeekBarArrowsAndStripWithFramesAroundIt() {
        val view = slider()
        val image = view.findViewById<ImageView>(R.id.iv_image)
        val seek = view.findViewById<SeekBar>(R.id.seek_frames)
        val strip = view.findViewById<RecyclerView>(R.id.rv_preview)
        // Adds a frame at 1501 ms (1 501 000 µs), coloured for shows(), for the right arrow's
        // one-millisecond step.
        ShadowMediaMetadataRetriever.addFrame(source, 1_501_000, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(1501 % 256, 0, 0)) })

        seek.progress = 1500
        // Setting progress is not a finished drag, so the bar's listener is told directly that the
        // user let go.
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        waitFor { shows(image, 1500) && (strip.adapter as? KeyFrameAdapter)?.timeList?.first() == 500 }
        assertTrue(shows(image, 1500))
        // The strip lists 1000 ms either side of 1500, one frame every 100 ms: 500 to 2500, 21
        // entries.
        assertEquals((500..2500 step 100).toList(), (strip.adapter as KeyFrameAdapter).timeList)

        view.findViewById<View>(R.id.iv_right).performClick()
        waitFor { shows(image, 1501) }
        // The right arrow steps one millisecond, 1500 to 1501.
        assertEquals(1501, seek.progress)
        assertTrue(shows(image, 1501))
        view.findViewById<View>(R.id.iv_left).performClick()
        waitFor { shows(image, 1500) }
        assertTrue(shows(image, 1500))

        // A tap on the strip's third frame (700 ms) shows it.
        waitFor { strip.findViewHolderForAdapterPosition(2) != null }
        // The third strip entry is 500 + 2 × 100 = 700 ms; the holder is null until that row is
        // laid out, hence the wait.
        strip.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.iv_photo_cell).performClick()
        waitFor { shows(image, 700) }
        assertTrue(shows(image, 700))
    }

    @Test
    fun sliderJumpsToPlayerSavesAndIndexDialogChecksTheDuration() {
        val view = slider()
        // Jump takes the player's paused position, 2000 ms from slider().
        view.findViewById<View>(R.id.btn_jump).performClick()
        waitFor { shows(view.findViewById(R.id.iv_image), 2000) }
        assertTrue(shows(view.findViewById(R.id.iv_image), 2000))

        view.findViewById<View>(R.id.btn_save).performClick()
        // The save completes during the tap itself, since the file is there with no wait.
        assertEquals(listOf("vf_clip_2000.jpeg"), TestVideo.savedFiles())

        fun enterIndex(index: String): AlertDialog {
            view.findViewById<View>(R.id.tv_info).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.et_index).setText(index)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            return dialog
        }
        // An index within the duration closes the dialog and moves the slider to it.
        assertFalse(enterIndex("1500").isShowing)
        waitFor { shows(view.findViewById(R.id.iv_image), 1500) }
        assertEquals(1500, view.findViewById<SeekBar>(R.id.seek_frames).progress)

        // Above the duration, or too long for an int (the number keyboard lets it through, parseInt does
        // not): the dialog stays open on its error line.
        for (index in listOf("${TestVideo.DURATION_MS + 1}", "99999999999")) {
            val dialog = enterIndex(index)
            val error = dialog.findViewById<TextView>(R.id.tv_error)
            assertTrue(dialog.isShowing && error.isShown)
            // The error line is its fixed text followed by the video's duration in ms.
            assertEquals(app.getString(R.string.set_index_less) + TestVideo.DURATION_MS, error.text.toString())
            dialog.dismiss()
        }
    }

    @Test
    fun sliderSavesOnceTheStoragePermissionIsGrantedOnApi29() {
        val view = slider()
        val tabs = view.context as TabActivity
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set by reflection for the tap only, and finally restores it so later code
        // sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29) // a device that asks for storage
        try {
            view.findViewById<View>(R.id.btn_save).performClick()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Robolectric records the request without prompting, so the grant is delivered by calling
        // the result callback directly.
        val request = shadowOf(tabs).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The save follows the grant, at the slider's position of 0 ms.
        assertEquals(listOf("vf_clip_0.jpeg"), TestVideo.savedFiles())
    }

    @Test
    fun snapSavesFrameAndSideFramesAndThumbnailOpensPager() {
        // With this registration the test expects no frame at 2000 ms; the failing snaps below
        // rely on that.
        TestVideo.register(2000)
        val controller = TestVideo.openTabs()
        val tabs = controller.get()
        val view = openTab<SnapFragment>(tabs, 2).requireView()
        val sideResult = view.findViewById<TextView>(R.id.tv_side_results)
        // Each snap pauses at ms, taps, and waits for a new toast as the sign that the job ended.
        fun snap(ms: Int, button: View = view.findViewById(R.id.image_single)) {
            pauseAt(ms)
            val toasts = ShadowToast.shownToastCount()
            button.performClick()
            waitFor { ShadowToast.shownToastCount() > toasts }
        }

        snap(1500)
        assertEquals(listOf("vf_clip_1500.jpeg"), TestVideo.savedFiles())
        view.findViewById<View>(R.id.image_thumbnail).performClick()
        val pager = shadowOf(tabs).nextStartedActivity
        assertEquals(PhotoPagerActivity::class.java.name, pager.component!!.className)
        // The pager is sent the path of the last snapped file as its "path" extra.
        assertEquals(saved("vf_clip_1500.jpeg").path, File(pager.getStringExtra("path")!!).path)
        // Its file deleted while the app was away, the thumbnail hides until the next snap.
        val thumbnail = view.findViewById<View>(R.id.image_thumbnail)
        saved("vf_clip_1500.jpeg").delete()
        // Pausing and resuming the activity is what hides the thumbnail once its file is gone.
        controller.pause().resume()
        assertEquals(View.GONE, thumbnail.visibility)

        // Turns on side frames, so a snap also saves previous and next frames named after the
        // time.
        view.findViewById<View>(R.id.switch_frames).performClick()
        snap(2500)
        assertEquals(View.VISIBLE, thumbnail.visibility)
        assertTrue(listOf("vf_clip_2500.jpeg", "previous2500.jpeg", "next2500.jpeg").all { saved(it).exists() })
        // The side-results line stays hidden when both side frames are saved.
        assertEquals(View.GONE, sideResult.visibility)

        // The retriever has no frame at 2 s: both side frames fail and are counted, and the exact one too.
        val exactResult = view.findViewById<TextView>(R.id.tv_exact_result)
        snap(2000)
        assertEquals(View.VISIBLE, sideResult.visibility)
        assertEquals("Failed to get 2/2 side frames", sideResult.text.toString())
        assertFalse(saved("vf_clip_2000.jpeg").exists())
        assertEquals(View.VISIBLE, exactResult.visibility)
        assertEquals(app.getString(R.string.fail_exact), exactResult.text.toString())

        // Uses TabActivity's own snap button, not the tab's button with the same id; at 2000 ms it
        // fails with the generic toast.
        snap(2000, own(tabs, R.id.image_single))
        assertEquals(app.getString(R.string.sorry_wrong), ShadowToast.getTextOfLatestToast())
        snap(3000, own(tabs, R.id.image_single))
        assertTrue(saved("vf_clip_3000.jpeg").exists())
        // A success at 3000 ms hides the exact-frame failure line left by the tab's earlier snap.
        assertEquals(View.GONE, exactResult.visibility)
    }

    @Test
    fun oldMainScreenSwapsTabsSnapsShowsTooltipOnceAndGoesHome() {
        TestVideo.register(1300)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "51")
        app.videoPath = TestVideo.uri
        // Counts the TapTargetViews placed directly in the decor view.
        fun tooltips(activity: Activity) =
            (activity.window.decorView as ViewGroup).let { d -> (0 until d.childCount).count { d.getChildAt(it) is TapTargetView } }

        val screen = Robolectric.buildActivity(VideoViewActivity::class.java).setup().get()
        TestVideo.prepare(screen.findViewById(R.id.video_main))
        assertEquals(1, tooltips(screen))
        // The first screen shows its tooltip and clears the flag, which is why a second screen
        // shows none at the end.
        assertFalse(app.shouldShowTabToolTip)
        // A tap on the slider tooltip's target: the snapper tooltip follows, once.
        val decor = screen.window.decorView as ViewGroup
        // The newest decor child is the slider tooltip that was just added.
        val slider = decor.getChildAt(decor.childCount - 1)
        // Lets the tooltip finish appearing before it is touched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val target = screen.findViewById<View>(R.id.ll_slider)
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        // A down event at the centre of ll_slider in window coordinates, followed by a click, is
        // the tap on the tooltip's target.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
            at[0] + target.width / 2f, at[1] + target.height / 2f, 0))
        slider.performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1, tooltips(screen))
        // The newest child is a new tooltip, not the slider's.
        assertTrue(decor.getChildAt(decor.childCount - 1).let { it is TapTargetView && it !== slider })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_slider).visibility)

        val fm = screen.supportFragmentManager
        // These four load into frame_bottom and hide frame_main; gallery and settings below load
        // into frame_main and hide ll_half.
        for ((tab, type) in listOf(R.id.ll_single to SnapFragment::class, R.id.ll_slider to SliderFragment::class,
                R.id.ll_custom to CustomFragment::class, R.id.ll_range to RangeFragment::class)) {
            screen.findViewById<View>(tab).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(type.isInstance(fm.findFragmentById(R.id.frame_bottom)))
            assertEquals(View.GONE, screen.findViewById<View>(R.id.frame_main).visibility)
        }
        for ((tab, type) in listOf(R.id.ll_gallery to GalleryFragment::class, R.id.ll_settings to SettingFragment::class)) {
            screen.findViewById<View>(tab).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(type.isInstance(fm.findFragmentById(R.id.frame_main)))
            assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_half).visibility)
        }

        pauseAt(1300) // no frame there: the user is told so
        own(screen, R.id.image_single).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.sorry_wrong) }
        // 1200 ms has a frame, so this snap saves vf_clip_1200.jpeg.
        pauseAt(1200)
        own(screen, R.id.image_single).performClick()
        waitFor { saved("vf_clip_1200.jpeg").exists() }
        assertEquals(listOf("vf_clip_1200.jpeg"), TestVideo.savedFiles())

        // A second screen shows no tooltip because the flag was cleared above.
        assertEquals(0, tooltips(Robolectric.buildActivity(VideoViewActivity::class.java).setup().get()))

        // Home finishes this screen and starts HomeActivity.
        screen.findViewById<View>(R.id.ll_home).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
