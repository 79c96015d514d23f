/*
 * Robolectric tests that write small one-colour PNGs into the app's image folder and drive the
 * gallery tab, the photo pager, and the photo and photo-edit screens over them. Before each test
 * the folder is emptied, and after it the players TestVideo opened and Glide's singleton are
 * released, so files, players and image caches don't carry over between tests. Each image gets its
 * own modification time because the screens list files oldest first, and that fixes the expected
 * orders and pager positions. Launches are checked through the intents Robolectric's activity
 * shadows record, not by running the targets, and waitFor(condition) covers results that arrive
 * later, such as thumbnails and GIF encoding.
 */
package zenbelio.com.videoediting

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import zenbelio.com.videoediting.activity.PhotoActivity
import zenbelio.com.videoediting.activity.PhotoEditActivity
import zenbelio.com.videoediting.activity.PhotoPagerActivity
import zenbelio.com.videoediting.adapter.GalleryAdapter
import zenbelio.com.videoediting.events.RefeshGalleryEvent
import zenbelio.com.videoediting.fragment.PictureFragment
import java.io.File
import java.util.concurrent.TimeUnit

/** The gallery tab, the photo pager, the photo and photo-edit screens, on real image files in ImageUtil.getPath(). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    /**
     * A getter, so ImageUtil.getPath() is read again on every access instead of once when the test
     * instance is built.
     */
    private val dir get() = File(ImageUtil.getPath())

    /**
     * The folder is emptied before every test, so list sizes and orders in the assertions count
     * only the images that test writes.
     */
    @Before
    fun emptyFolder() {
        // As on a device, Pictures/ lies under the external storage root (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(dir.parentFile!!.parentFile!!.toPath())
        // deleteRecursively also removes any files an earlier test left in the folder; mkdirs then
        // recreates it empty.
        dir.deleteRecursively()
        dir.mkdirs()
    }

    /**
     * Runs after every test, pass or fail, so a failed assertion still releases the players and
     * Glide's cache.
     */
    @After
    fun close() {
        TestVideo.closeAll()
        Glide.tearDown()
    }

    /** A saved image, [age] seconds old (the list is oldest first). */
    private fun image(name: String, color: Int, age: Int = 0): File {
        val file = File(dir, name)
        // A 32x18 bitmap filled with a single colour, so any pixel of a loaded thumbnail, such as
        // (0,0), shows which file it came from.
        val bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // PNG is lossless, so the colour written is the colour read back; the quality argument of
        // 100 has no effect on PNG.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Backdates the file by age seconds: age 20 gives a time 20 000 ms before now, older than
        // age 10, so that file sorts first.
        file.setLastModified(System.currentTimeMillis() - age * 1000L)
        return file
    }

    private fun waitFor(done: () -> Boolean) = TestVideo.waitFor(done)

    @Test
    fun galleryTabOpensImagesMakesGifAndRefreshes() {
        // a is 20 s old and b 10 s old, so a comes before b in the gallery list.
        val a = image("vf_clip_100.png", Color.RED, 20)
        val b = image("vf_clip_200.png", Color.BLUE, 10)
        TestVideo.register()
        val tabs = TestVideo.openTabs()
        val act = tabs.get()
        val tabRow = act.findViewById<TabLayout>(R.id.tab_layout)
        // A frame snapped on the Snap tab, while the gallery page is already started beside it.
        tabRow.getTabAt(2)!!.select()
        // ViewPager2's FragmentStateAdapter tags each page's fragment "f" plus its item id, here
        // the position, so "f4" is the gallery page; waiting for it means the gallery already
        // exists when the snap adds a file.
        waitFor { act.supportFragmentManager.findFragmentByTag("f4")?.isAdded == true }
        // Pauses and seeks to 1500 ms so the snapped frame's file name carries that position,
        // vf_clip_1500.jpeg.
        VideoManager.getInstance().mp.apply { pause(); seekTo(1500) }
        act.supportFragmentManager.findFragmentByTag("f2")!!.requireView().findViewById<View>(R.id.image_single).performClick()
        val snapped = File(dir, "vf_clip_1500.jpeg")
        waitFor { snapped.exists() }

        // Three cells are expected: the two PNGs and the snapped JPEG.
        tabRow.getTabAt(4)!!.select()
        val grid = { act.supportFragmentManager.findFragmentByTag("f4")?.view?.findViewById<RecyclerView>(R.id.rv_gallery) }
        waitFor { grid()?.childCount == 3 }
        val rv = grid()!!
        // A lambda, so every call copies the adapter's current list, which grows after the GIF and
        // changes after the refresh.
        val files = { (rv.adapter as GalleryAdapter).files.toList() }
        // Oldest first: a (20 s old), b (10 s old), then the snap written just now.
        assertEquals(listOf(a.path, b.path, snapped.path), files())
        // The video and its snap button are hidden here, so the button covers no tab.
        assertFalse(act.findViewById<View>(R.id.image_single).isShown)
        val cell = { i: Int -> rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ImageView>(R.id.iv_photo_cell) }
        // Waits until the image loader has put b's thumbnail into cell 1, recognised by its blue
        // pixel.
        waitFor { ((cell(1).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)) == Color.BLUE }

        // A plain click on a cell opens the pager on that cell's file, passed as the "path" extra.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val open = shadowOf(act).nextStartedActivity
        assertEquals(PhotoPagerActivity::class.java.name, open.component!!.className)
        assertEquals(b.path, open.getStringExtra("path"))

        val cells = (0..1).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        // Long-clicking both cells selects them; the wait below lasts until both selection markers
        // are visible.
        cells.forEach { it.performLongClick() }
        waitFor { (0..1).all { i -> rv.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<ImageView>(R.id.cb_photo_selection)?.visibility == View.VISIBLE } }
        val makeGif = act.findViewById<Button>(R.id.btn_make_gif)
        assertEquals(View.VISIBLE, makeGif.visibility)
        makeGif.performClick()
        // Making the GIF writes a new file into the folder, so the list grows from three to four.
        waitFor { files().size == 4 }
        // The GIF is the newest file, so it is last in the oldest-first list.
        val gif = File(files().last())
        assertTrue(gif.name.endsWith(".gif"))
        // Every GIF89a file starts with these six ASCII bytes.
        assertEquals("GIF89a", String(gif.readBytes(), 0, 6, Charsets.US_ASCII))
        assertEquals(act.getString(R.string.gif_created), ShadowToast.getTextOfLatestToast())

        // After a's file is deleted, posting RefeshGalleryEvent makes the gallery reload the
        // folder, leaving three cells with the GIF last.
        a.delete()
        EventBus.getDefault().post(RefeshGalleryEvent())
        waitFor { rv.childCount == 3 }
        assertEquals(listOf(b.path, snapped.path, gif.path), files())
        // Takes the tab activity through pause, stop and destroy so its players and listeners are
        // released before close runs.
        tabs.pause().stop().destroy()
    }

    @Test
    fun photoPagerSharesDeletesAndShowsCrop() {
        // Ages 30, 20 and 10 s give the order red, green (b), blue (c); b is at index 1.
        image("vf_clip_100.png", Color.RED, 30)
        val b = image("vf_clip_200.png", Color.GREEN, 20)
        val c = image("vf_clip_300.png", Color.BLUE, 10)
        // setup takes the pager through create, start and resume; the "path" extra picks the
        // starting page.
        val pager = Robolectric.buildActivity(PhotoPagerActivity::class.java,
            Intent().putExtra("path", b.path)).setup()
        val act = pager.get()
        ShadowLooper.idleMainLooper()
        val view = act.findViewById<ViewPager2>(R.id.view_pager)
        // The pager opens on b, which is at index 1 of the oldest-first list.
        assertEquals(1, view.currentItem)

        act.findViewById<View>(R.id.iv_share).performClick()
        // Share starts a chooser whose wrapped intent carries the image as EXTRA_STREAM.
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared as a content URI from the app's FileProvider, whose last path
        // segment is the file name, not as a file URI.
        assertEquals("content", stream.scheme)
        assertEquals("zenbelio.com.videoediting.GenericFileProvider", stream.authority)
        assertEquals(b.name, stream.lastPathSegment)

        act.findViewById<View>(R.id.iv_delete).performClick()
        // Idles 600 ms of looper time so delayed work started by the delete click has run before
        // the checks.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertFalse(b.exists())
        assertFalse(act.isFinishing)
        assertEquals(2, view.adapter!!.itemCount)
        // With b gone the list is red, blue; index 1 now holds c, so the screen stays open on the
        // next image.
        assertEquals("moves on to the next image", 1, view.currentItem)

        act.findViewById<View>(R.id.iv_crop).performClick()
        // The crop is started for a result, with c, the current page, as the input URI.
        val crop = shadowOf(act).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(Uri.fromFile(c), crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        @Suppress("DEPRECATION")
        val out = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // UCropActivity never runs here, so the test writes the cropped image itself at the output
        // path UCrop was given.
        val cropped = image(File(out.path!!).name, Color.YELLOW)
        assertEquals(dir.canonicalPath, cropped.parentFile!!.canonicalPath)
        // Hands the activity the RESULT_OK answer UCrop would send, carrying the output URI.
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out))
        ShadowLooper.idleMainLooper()
        // The cropped file is the newest, so it is appended as the third item and the pager moves
        // to it (index 2).
        assertEquals(3, view.adapter!!.itemCount)
        assertEquals(2, view.currentItem)
        assertEquals(cropped.path, VideoEditingApp.getInstance().listFiles.last())

        // Recreated by the system (as after process death), the pages still show their images.
        pager.recreate()
        // Lets the recreated activity's fragments attach and load before their image views are
        // read.
        ShadowLooper.idleMainLooper()
        val pages = pager.get().supportFragmentManager.fragments.filterIsInstance<PictureFragment>()
        assertTrue(pages.isNotEmpty() && pages.all { it.requireView().findViewById<ImageView>(R.id.pic).drawable != null })
        pager.pause().stop().destroy()
    }

    @Test
    fun cropFromSecondOfFourPagesThenDeleteTheNewPage() {
        // Files vf_clip_1500 to vf_clip_4500 with ages 30, 20, 10 and 0 s, so the list order
        // matches the numbering.
        val files = (1..4).map { image("vf_clip_${it}500.png", Color.RED, 40 - 10 * it) }
        // Opens on files[1], the second of the four pages.
        val act = Robolectric.buildActivity(PhotoPagerActivity::class.java,
            Intent().putExtra("path", files[1].path)).setup().get()
        ShadowLooper.idleMainLooper()
        act.findViewById<View>(R.id.iv_crop).performClick()
        val crop = shadowOf(act).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val out = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        val cropped = image(File(out.path!!).name, Color.YELLOW)
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out))
        ShadowLooper.idleMainLooper()
        val view = act.findViewById<ViewPager2>(R.id.view_pager)
        // The crop adds a fifth item and, being the newest, it goes last: index 4, not next to the
        // page it was cropped from.
        assertEquals(5, view.adapter!!.itemCount)
        assertEquals(4, view.currentItem)
        // Delete acts on the current page, the new crop, so the cropped file goes and four items
        // remain.
        act.findViewById<View>(R.id.iv_delete).performClick()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertFalse(cropped.exists())
        assertEquals(4, view.adapter!!.itemCount)
    }

    @Test
    fun photoShowsImageWithPaletteAndEditCropsAt16by9() {
        // An opaque colour of rgb(50, 60, 70) for the palette check below.
        val file = image("vf_clip_100.png", Color.rgb(50, 60, 70))
        val photo = Robolectric.buildActivity(PhotoActivity::class.java, Intent().putExtra("path", file.path)).setup().get()
        // A width of 32 shows the screen displays the file's full-size bitmap.
        assertEquals(32, (photo.findViewById<ImageView>(R.id.photo_drawee_view).drawable as BitmapDrawable).bitmap.width)
        val root = photo.findViewById<View>(R.id.ll_root)
        // The background becomes a ColorDrawable once the palette has been computed, which happens
        // after setup.
        waitFor { root.background is ColorDrawable }
        val bg = (root.background as ColorDrawable).color
        // Allows a difference of up to 8 in red and blue from the source colour, since Palette
        // quantises colours; green is not checked.
        assertTrue("palette colour ${Integer.toHexString(bg)}",
            Color.alpha(bg) == 255 && Math.abs(Color.red(bg) - 50) < 9 && Math.abs(Color.blue(bg) - 70) < 9)

        // PhotoEditActivity starts UCrop as soon as it is set up, without a click.
        val edit = Robolectric.buildActivity(PhotoEditActivity::class.java, Intent().putExtra("path", file.path)).setup().get()
        val crop = shadowOf(edit).nextStartedActivity
        assertEquals(UCropActivity::class.java.name, crop.component!!.className)
        // The aspect-ratio extras are read under UCrop's own key names; 16 by 9 is asserted.
        assertEquals(16f, crop.getFloatExtra("com.yalantis.ucrop.AspectRatioX", 0f))
        assertEquals(9f, crop.getFloatExtra("com.yalantis.ucrop.AspectRatioY", 0f))
        @Suppress("DEPRECATION")
        assertEquals(Uri.fromFile(File(dir, "vf_clip_100crop.png")), crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI))
    }
}
