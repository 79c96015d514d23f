/*
 * Drives the extraction pages of TabActivity under Robolectric. Each test registers a test video
 * through TestVideo and opens the tabs. It finds a page by its pager tag, sets its controls, taps
 * a button, then polls until a result shows. The tests check the frames the Range and Custom tabs
 * save, their success and failure counts, cancel, the time pickers and the frame-rate warning.
 * They also cover the range preview's grid and enlarged save, the frame field's input filter, and
 * how saved files are named. The output folder is emptied before each test, and the tabs and Glide
 * are torn down after it.
 */
package zenbelio.com.videoediting

import android.app.AlertDialog
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ikovac.timepickerwithseconds.MyTimePickerDialog
import com.ikovac.timepickerwithseconds.TimePicker
import it.sephiroth.android.library.rangeseekbar.RangeSeekBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import zenbelio.com.videoediting.activity.RangePreviewActivity
import zenbelio.com.videoediting.events.ChangeVideoStateEvent
import zenbelio.com.videoediting.events.GoToTabEvent
import zenbelio.com.videoediting.tabs.TabActivity
import java.io.File
import java.util.concurrent.TimeUnit

/** The range tab, the custom tab, the range preview, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtractionTest {
    /**
     * A getter, so the application is looked up on each use rather than held from an earlier test.
     */
    private val app get() = VideoEditingApp.getInstance()

    @Before
    fun emptyFolder() {
        // Deletes the folder frames are saved to, so savedFiles() in a test lists only that test's
        // files; it also removes the plain file that one test puts at this path.
        File(ImageUtil.getPath()).deleteRecursively()
    }

    /**
     * get() unwraps the activity controller into the TabActivity itself.
     */
    private fun openTabs() = TestVideo.openTabs().get()

    private fun waitFor(done: () -> Boolean) = TestVideo.waitFor(done)

    @After
    fun closeTabs() {
        // Closes what TestVideo opened before Glide is torn down, so no page is still loading
        // images when Glide goes away.
        TestVideo.closeAll()
        Glide.tearDown()
    }

    /**
     * The fragment exists under this tag only once the pager has created that page, and
     * requireView throws if it has no view yet.
     */
    private fun page(tabs: TabActivity, n: Int): View = tabs.supportFragmentManager.findFragmentByTag("f$n")!!.requireView()

    /** The Range tab of a freshly opened video, set to 0..[end] ms at seek step [step]. */
    private fun rangeTab(end: Int, step: Int): Pair<TabActivity, View> {
        val tabs = openTabs()
        val range = page(tabs, 0)
        range.findViewById<RangeSeekBar>(R.id.range_seek_bar).setProgress(0, end)
        // In these tests step 6 reads as 2 frames a second (500 ms apart), step 9 as 20, and step
        // 10 as 30.
        range.findViewById<SeekBar>(R.id.seek_frames).progress = step
        return tabs to range
    }

    private fun results(range: View) = range.findViewById<TextView>(R.id.tv_results).text.toString()

    /**
     * Builds the expected names for millisecond marks and sorts them as text, so vf_clip_1000.jpeg
     * comes before vf_clip_500.jpeg; ext switches the extension, e.g. to png.
     */
    private fun frames(vararg ms: Int, ext: String = "jpeg") = ms.map { "vf_clip_$it.$ext" }.sorted()

    /**
     * Keeps the last GoToTabEvent posted while it is registered; tests register it just around one
     * tap.
     */
    class GoToTabSpy { var event: GoToTabEvent? = null; @Subscribe fun on(e: GoToTabEvent) { event = e } }

    /** Whether the video is told to pause from the main thread. */
    class PauseSpy { var onMain: Boolean? = null; @Subscribe fun on(e: ChangeVideoStateEvent) { if (!e.playVideo) onMain = Looper.myLooper() == Looper.getMainLooper() } }

    /** Opens the time picker of [row] on [page], turns its seconds to [seconds] when given, and taps OK. */
    private fun pickTime(page: View, row: Int, seconds: Int? = null) {
        // The click opens the row's picker, and getLatestDialog returns that newest dialog.
        page.findViewById<View>(row).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MyTimePickerDialog
        // Searches the dialog's view tree depth-first for the first TimePicker, because the dialog
        // is only reachable through its window.
        fun find(v: View): TimePicker? = v as? TimePicker ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Only the seconds wheel is turned; hours and minutes stay as the dialog opened them.
        if (seconds != null) find(dialog.window!!.decorView)!!.setCurrentSecond(seconds)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Drains the main looper so that whatever the OK handler posted has run before the caller
        // asserts.
        ShadowLooper.idleMainLooper()
    }

    /** The device's part: the prepared video view knows the video's length. */
    private fun viewKnowsDuration() = shadowOf(VideoManager.getInstance().view).setDuration(TestVideo.DURATION_MS)

    @Test
    fun rangeTabSavesFramesAndResultsOpenGalleryOnFirst() {
        TestVideo.register()
        // 0..3000 ms at 2 frames a second gives marks every 500 ms from 0: six frames, 0 to 2500,
        // with 3000 itself not taken.
        val (tabs, range) = rangeTab(3000, 6)
        assertEquals("2 Frames for each second", range.findViewById<TextView>(R.id.text_frames).text)
        val extract = range.findViewById<Button>(R.id.btn_extract)
        assertEquals("Extract 6 images", extract.text)
        val pause = PauseSpy().also { EventBus.getDefault().register(it) }
        VideoManager.getInstance().mp.start() // the video plays when the extraction starts
        extract.performClick()
        // The extraction runs asynchronously, so the test polls until the results row is visible.
        waitFor { range.findViewById<View>(R.id.ll_results).visibility == View.VISIBLE }
        EventBus.getDefault().unregister(pause)
        // The pause must have been posted on the main thread, not on the thread doing the
        // extraction.
        assertEquals(true, pause.onMain)
        assertEquals("Success: 6 Failed 0", results(range))
        assertEquals(frames(0, 500, 1000, 1500, 2000, 2500), TestVideo.savedFiles())

        val spy = GoToTabSpy().also { EventBus.getDefault().register(it) }
        // Tapping the results posts a GoToTabEvent for the first saved frame and switches the
        // pager to page 4.
        range.findViewById<View>(R.id.ll_results).performClick()
        ShadowLooper.idleMainLooper()
        EventBus.getDefault().unregister(spy)
        // The event carries the full path of the first frame, vf_clip_0.jpeg, inside the save
        // folder.
        assertEquals(File(ImageUtil.getPath(), "vf_clip_0.jpeg").path, spy.event!!.fileName)
        assertEquals(4, tabs.viewPager!!.currentItem)
    }

    @Test
    fun rangeTabSavesPngThroughFfmpegAndAMissingFrameTurnsFfmpegOff() {
        // With this registration the test expects the frame at 1000 ms to be missing; it is the
        // one counted as failed below.
        TestVideo.register(1000)
        app.savePng = true
        app.useFFMPEG = true
        val (_, range) = rangeTab(3000, 6)
        range.findViewById<Button>(R.id.btn_extract).performClick()
        waitFor { range.findViewById<View>(R.id.ll_results).visibility == View.VISIBLE }
        assertEquals("Success: 5 Failed 1", results(range))
        assertEquals(frames(0, 500, 1500, 2000, 2500, ext = "png"), TestVideo.savedFiles())
        // Bytes 1 to 3 of a PNG file are the letters of its signature, which shows the file was
        // really encoded as PNG.
        val head = File(ImageUtil.getPath(), "vf_clip_0.png").readBytes().copyOfRange(1, 4)
        assertEquals("PNG", String(head))
        // The one missing frame turns the ffmpeg setting off and leaves the error dialog as the
        // latest one shown.
        assertEquals(false, app.useFFMPEG)
        assertEquals(app.getString(R.string.error_ffmpeg), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
    }

    @Test
    fun rangeTabCountsAFrameThatCannotBeWrittenAsFailed() {
        TestVideo.register()
        File(ImageUtil.getPath()).apply { parentFile!!.mkdirs() }.writeText("") // a file where the folder goes
        val (_, range) = rangeTab(1000, 6)
        range.findViewById<Button>(R.id.btn_extract).performClick()
        waitFor { range.findViewById<View>(R.id.ll_results).visibility == View.VISIBLE }
        // 0..1000 ms at 500 ms steps tries two frames, 0 and 500; both fail because the folder
        // path is a file.
        assertEquals("Success: 0 Failed 2", results(range))
    }

    @Test
    fun cancelStopsARunningRangeExtraction() {
        TestVideo.register()
        val (tabs, range) = rangeTab(TestVideo.DURATION_MS, 10) // 33 ms steps: 152 frames
        // Cancel is tapped when the first progress shows; the job cannot have run far ahead of it.
        val cancel = tabs.findViewById<View>(R.id.tv_cancel)
        // Hooked before extract is tapped, so the first non-empty progress text triggers the
        // cancel.
        tabs.findViewById<TextView>(R.id.tv_progress).doAfterTextChanged { if (it!!.isNotEmpty()) cancel.performClick() }
        range.findViewById<Button>(R.id.btn_extract).performClick()
        waitFor { range.findViewById<View>(R.id.ll_results).visibility == View.VISIBLE }
        val (ok, failed) = Regex("Success: (\\d+) Failed (\\d+)").find(results(range))!!.destructured
        // At least one frame got through, but fewer than all 152 were tried; on failure the
        // results text is the message.
        assertTrue(results(range), ok.toInt() >= 1 && ok.toInt() + failed.toInt() < 152)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_canceled)))
    }

    @Test
    fun rangeTabTimePickersOpenOnTheRangeAndKeepTheEndAfterTheStart() {
        TestVideo.register()
        val range = page(openTabs(), 0)
        // Set after the tabs open, on the video view VideoManager holds at that point.
        viewKnowsDuration()
        val bar = range.findViewById<RangeSeekBar>(R.id.range_seek_bar)
        val end = range.findViewById<TextView>(R.id.text_end_time)
        pickTime(range, R.id.ll_end_time) // opens on the range's end, 00:00:05
        // The end picker, accepted unchanged, leaves the range end at 5000 ms and its label
        // matching.
        assertEquals(5000 to "00:00:05", bar.progressEnd to end.text.toString())
        pickTime(range, R.id.ll_start_time, 2)
        pickTime(range, R.id.ll_end_time, 1) // before the start: the end is held just after it
        // An end of 1 s is before the 2 s start, so the end becomes start + 1 ms = 2001; its
        // label, shown to the whole second, still reads 00:00:02.
        assertEquals(listOf(2000, 2001), listOf(bar.progressStart, bar.progressEnd))
        assertEquals("00:00:02", end.text.toString())
    }

    @Test
    fun customTabEndPickerSetsTheChosenEndAndKeepsItAfterTheStart() {
        TestVideo.register()
        val custom = page(openTabs(), 3)
        viewKnowsDuration()
        val bar = custom.findViewById<RangeSeekBar>(R.id.range_seek_bar)
        val end = custom.findViewById<TextView>(R.id.text_end_time)
        // Sets the range directly so the end picker opens on 3000 ms.
        bar.setProgress(2000, 3000)
        pickTime(custom, R.id.ll_end_time) // opens on 00:00:03
        assertEquals(3000 to "00:00:03", bar.progressEnd to end.text.toString())
        pickTime(custom, R.id.ll_end_time, 1)
        // The Range tab's rule applies here too: 1 s is before the 2000 ms start, so the end is
        // clamped to 2001.
        assertEquals(listOf(2000, 2001), listOf(bar.progressStart, bar.progressEnd))
        assertEquals("00:00:02", end.text.toString())
    }

    @Test
    fun customTabTellsOfAFrameGrabThatFails() {
        TestVideo.register()
        app.useFFMPEG = true
        val custom = page(openTabs(), 3)
        // Every frame request for this video now throws, so the grab fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, TestVideo.uri), IllegalArgumentException("unreadable"))
        custom.findViewById<EditText>(R.id.et_frames).setText("2")
        custom.findViewById<Button>(R.id.btn_extract).performClick()
        val error = app.getString(R.string.toast_error)
        val saved = app.getString(R.string.photo_saved_gallery)
        // Waits for either toast, so a wrong outcome ends the wait instead of timing out.
        waitFor { ShadowToast.showedToast(error) || ShadowToast.showedToast(saved) }
        assertTrue(ShadowToast.showedToast(error))
        assertFalse(ShadowToast.showedToast(saved))
    }

    @Test
    fun customTabSavesFramesPerSecondOverTheRange() {
        TestVideo.register()
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), TestVideo.uri)
        for (ms in listOf(250, 750, 1250, 1750)) {
            // Adds frames at 250, 750, 1250 and 1750 ms (the retriever takes microseconds, hence ×
            // 1000), so four frames a second over 0..2000 ms can all be found.
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000L, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888))
        }
        val tabs = openTabs()
        val custom = page(tabs, 3)
        custom.findViewById<RangeSeekBar>(R.id.range_seek_bar).setProgress(0, 2000)
        val field = custom.findViewById<EditText>(R.id.et_frames)
        val button = custom.findViewById<Button>(R.id.btn_extract)
        field.setText("4")
        // The button shows only while the field holds a number.
        assertEquals(View.VISIBLE, button.visibility)
        field.setText("")
        assertEquals(View.GONE, button.visibility)
        field.setText("0")
        // Typing 0 is refused by the field's 1..100 filter, so the field stays empty.
        assertEquals("", field.text.toString())
        "101".forEach { field.text.append(it) }
        // Typed key by key: 1, then 0 gives 10, and the final 1 would make 101, so it is dropped.
        assertEquals("10", field.text.toString())

        field.setText("4")
        // 4 frames a second over 2000 ms gives 8 images, 250 ms apart from 0 to 1750.
        assertEquals("EXTRACT 8 IMAGES", button.text)
        button.performClick()
        // This tab shows no results row, so the wait is on the number of saved files.
        waitFor { TestVideo.savedFiles().size == 8 }
        assertEquals(frames(0, 250, 500, 750, 1000, 1250, 1500, 1750), TestVideo.savedFiles())
    }

    @Test
    fun rangePreviewListsOneCellPerStepAndSavesAnEnlargedFrame() {
        TestVideo.register()
        val (tabs, range) = rangeTab(3000, 6)
        // The preview button starts RangePreviewActivity with the range bounds and the step in ms
        // as int extras.
        range.findViewById<View>(R.id.btn_range_preview).performClick()
        val intent = shadowOf(tabs).nextStartedActivity
        assertEquals(RangePreviewActivity::class.java.name, intent.component!!.className)
        // 0..3000 at 2 frames a second gives a step (freq) of 500 ms.
        assertEquals(listOf(0, 3000, 500), listOf("start_time", "end_time", "freq").map { intent.getIntExtra(it, -1) })

        // Robolectric only records started activities, so the recorded intent is launched by hand.
        val preview = Robolectric.buildActivity(RangePreviewActivity::class.java, intent).setup().get()
        val grid = preview.findViewById<RecyclerView>(R.id.rv_preview_gallery)
        val cells = { (0 until grid.childCount).map { grid.getChildAt(it).findViewById<ImageView>(R.id.iv_photo_cell) } }
        waitFor { grid.childCount == 6 && cells().all { it.drawable != null } } // every frame shown
        assertEquals(6, grid.adapter!!.itemCount)
        // The second cell is the 500 ms frame; tapping it opens the enlarged view.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.iv_photo_cell).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null } // the frame is read off the UI thread
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.image_large_view) != null)
        // The positive button saves the enlarged frame, and only vf_clip_500.jpeg appears.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) // the grid's redraw, with its loads, within this test
        assertEquals(frames(500), TestVideo.savedFiles())
        // The grid's steps stop before the end time.
        assertEquals(listOf(1000, 1300, 1600, 1900), preview.getTimeArray(1000, 2000, 300))
    }

    @Test
    fun rangeTabWarnsOnlyForAStepAboveTheVideosFrameRate() {
        TestVideo.register()
        // Two video tracks, the last one's rate (stored as a float) wins.
        val source = DataSource.toDataSource(app, TestVideo.uri)
        val track = MediaFormat.createVideoFormat("video/avc", 16, 9).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 50) }
        ShadowMediaExtractor.addTrack(source, track, ByteArray(0))
        val floatTrack = MediaFormat.createVideoFormat("video/avc", 16, 9).apply { setFloat(MediaFormat.KEY_FRAME_RATE, 25f) }
        ShadowMediaExtractor.addTrack(source, floatTrack, ByteArray(0))
        // Step 9 asks for 20 frames a second, which is not above the 25 of the last track, so no
        // warning shows.
        val (_, range) = rangeTab(3000, 9)
        val info = range.findViewById<TextView>(R.id.tv_info)
        assertEquals("20 Frames for each second", range.findViewById<TextView>(R.id.text_frames).text)
        assertEquals(View.GONE, info.visibility)
        range.findViewById<SeekBar>(R.id.seek_frames).progress = 10 // 30 frames a second
        // 30 is above 25, so the warning shows; with the first track's 50 it would have stayed
        // hidden.
        assertEquals(View.VISIBLE, info.visibility)
        // Clears the frame rate VideoManager's instance now holds, so later tests do not start
        // with 25.
        VideoManager.getInstance().frameRate = 0
    }

    @Test
    fun frameFieldFilterKeepsOneToHundred() {
        val filter = InputFilterMinMax("1", "100")
        // A null result from an InputFilter accepts the typed text as it is.
        assertNull(filter.filter("1", 0, 1, SpannedString(""), 0, 0))
        // "10" with "0" appended gives 100, the top of the range, so it is accepted.
        assertNull(filter.filter("0", 0, 1, SpannedString("10"), 2, 2))
        assertNull(filter.filter("7", 0, 1, SpannedString("50"), 0, 2)) // "50" selected and replaced by "7"
        // A lone minus sign is no number in 1..100, so an empty replacement drops the key.
        assertEquals("", filter.filter("-", 0, 1, SpannedString(""), 0, 0))
    }

    @Test
    fun savedFramesAreNamedAfterTheVideo() {
        TestVideo.register()
        // The name is taken from the last path segment without its final extension: my.clip.mp4
        // gives my.clip.
        app.videoPath = Uri.parse("content://test.media/my.clip.mp4")
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        fun save(ms: Int, name: String? = null) =
            File(ImageUtil.saveBitmap(bitmap, ms, app, name)).also { assertTrue(it.path, it.isFile) }.name
        assertEquals("vf_my.clip_1500.jpeg", save(1500))
        // A given name replaces the vf_ prefix and the video name, its line break is removed, and
        // the ms still follows.
        assertEquals("Frame1500.jpeg", save(1500, "Fr\name"))
        val n = app.lastFileInt
        // A time of -1 uses the app's running counter instead, zero-padded to seven digits.
        assertEquals("vf_my.clip_%07d.jpeg".format(n), save(-1))
        // Each such save moves the counter on by one.
        assertEquals("vf_my.clip_%07d.jpeg".format(n + 1), save(-1))
    }
}
