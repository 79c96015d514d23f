/*
 * Starts the app the way a launcher would, under Robolectric with native graphics, checks that the
 * launched activity is HomeActivity, then renders its whole window into a PNG file.
 */
package zenbelio.com.videoediting

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import zenbelio.com.videoediting.activity.HomeActivity
import java.io.File

/** The README's start command: launches the launcher activity through its intent and writes target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherIntentStartsHomeAndDrawsIt() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry, and the !! fails the test if
        // no activity is declared as one.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is loaded by the name the intent carries, not named directly, so the assertion
        // below checks what the manifest really points at.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start, post-create, resume and visible, so the window is laid out
        // and has a size before it is drawn.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        assertEquals(HomeActivity::class.java, activity.javaClass)

        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so a window that was never laid out fails
        // here.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test's working directory, and quality 100 has no effect on
        // lossless PNG.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
