/*
 * Sets up the device side of a Robolectric test of the video editor. register serves a clip under
 * authority test.media: a content provider answers for its uri, and ShadowMediaMetadataRetriever
 * and ShadowMediaPlayer get its duration and frames under the same DataSource key. openTabs then
 * hands that uri to the app and builds TabActivity. It hands the VideoView a player through
 * prepare, which reads the media info that register added, so register comes first. Every activity
 * opened is kept until closeAll destroys it, and waitFor drives the main looper for work that
 * finishes later.
 */
package zenbelio.com.videoediting

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.widget.VideoView
import com.android.billingclient.api.BillingClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import zenbelio.com.videoediting.tabs.TabActivity
import org.junit.Assert.assertTrue
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The device's part for the tests: a content provider that names the picked files, and the frames and
 * duration that Robolectric's media shadows serve for the video (one frame every 100 ms).
 */
object TestVideo {
    /**
     * Clip length in ms; register gives it to both the metadata and the player and serves a frame
     * every 100 ms from 0 to 5000 inclusive, 51 in all.
     */
    const val DURATION_MS = 5000
    val uri: Uri = Uri.parse("content://test.media/clip.mp4")
    val jpg: Uri = Uri.parse("content://test.media/photo.jpg")

    class Provider : ContentProvider() {
        override fun onCreate() = true
        // Typed by how the path ends: photo.jpg gives image/jpeg, clip.mp4 or any other path gives
        // video/mp4.
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".jpg")) "image/jpeg" else "video/mp4"
        // Projection, selection and sort are ignored: every query returns one row whose
        // DISPLAY_NAME is the uri's last segment, such as clip.mp4.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** Registers the video; frames at [missingMs] are left out, as a retriever that cannot give them. */
    fun register(vararg missingMs: Int) {
        // The billing stub keeps its store in statics, so it is emptied here before each test
        // registers the video.
        BillingClient.reset()
        ImageUtil.retriever = null
        Robolectric.setupContentProvider(Provider::class.java, "test.media")
        // The shadows look media up by DataSource, so this key must come from the same context and
        // uri that the player and the retrievers use.
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$DURATION_MS")
        for (ms in 0..DURATION_MS step 100) {
            // register(300), for example, leaves out the 300 ms frame, so the retriever has none
            // at that time.
            if (ms in missingMs) continue
            // The red channel marks the time, taken mod 256: 300 ms gives red 44, and the colours
            // repeat every 2560 ms.
            val frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(ms % 256, 0, 0)) }
            // The shadow takes frame times in microseconds: 300 ms becomes 300000.
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000L, frame)
        }
        // Preparation delay 0, so the player's prepare finishes at once.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(DURATION_MS, 0))
    }

    private val opened = mutableListOf<ActivityController<TabActivity>>()

    /** Picks the video as HomeActivity does, opens TabActivity on it and prepares its player. */
    fun openTabs(): ActivityController<TabActivity> {
        // Set before setup(), which runs the activity through create, start and resume.
        VideoEditingApp.getInstance().videoPath = uri
        val controller = Robolectric.buildActivity(TabActivity::class.java).setup()
        opened += controller
        prepare(controller.get().findViewById(R.id.video_main))
        return controller
    }

    /** Closes the TabActivities still open, so they leave EventBus (a static) to the next test. */
    fun closeAll() {
        // Activities that a test already destroyed are skipped.
        opened.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** Runs the main looper until [done], for at most 5 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass runs the main-looper tasks due within the next 50 ms, then sleeps 10 ms so
            // that work on other threads can move on.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        // Checked once more after the loop so that a late success still passes; otherwise the test
        // fails with "timed out".
        assertTrue("timed out", done())
    }

    /** Plays the part of the device: prepares the player of [view] and calls its prepared listener. */
    fun prepare(view: VideoView): MediaPlayer {
        val player = MediaPlayer()
        player.setDataSource(RuntimeEnvironment.getApplication(), uri)
        player.prepare()
        // Robolectric never prepares a VideoView by itself, so its listener is called by hand with
        // a player prepared on the clip, and the looper then runs what that posted.
        shadowOf(view).onPreparedListener.onPrepared(player)
        ShadowLooper.idleMainLooper()
        return player
    }

    /**
     * File names in ImageUtil's folder, sorted; the list is empty if the folder is missing or
     * cannot be read, because list() returns null then.
     */
    fun savedFiles(): List<String> = File(ImageUtil.getPath()).list()?.sorted() ?: emptyList()
}
