/*
 * Tests TabActivity's rating prompt by seeding AppRating's shared preferences with a launch count
 * and a first-launch time, opening TabActivity again and checking whether that launch showed a new
 * dialog. The cases cover the first prompt (fifth launch, seven days), the thresholds for the next
 * prompt, and what four and two stars lead to. The four-star outcome is read from
 * FirebaseAnalytics lines captured by ShadowLog.
 */
package zenbelio.com.videoediting

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.RatingBar
import com.daldavo.ratingdialog.AppRating
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import com.daldavo.ratingdialog.R as RatingR

/** TabActivity's rating prompt (launch and day conditions, the stars' two ways). */
@RunWith(RobolectricTestRunner::class)
class RatingTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    private val day = 24L * 60 * 60 * 1000
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppRating.PREFS_NAME, Context.MODE_PRIVATE)

    @Before
    fun setUp() = TestVideo.register()

    @After
    fun close() = TestVideo.closeAll()

    /** Earlier launches as stored by AppRating: [launches] so far, the first [daysAgo] days back. */
    private fun seed(launches: Int, daysAgo: Long) {
        // commit writes at once, so the next TabActivity reads the seeded values.
        prefs.edit().putInt(AppRating.KEY_LAUNCH_TIMES, launches)
            .putLong(AppRating.KEY_FIRST_LAUNCH, System.currentTimeMillis() - daysAgo * day).commit()
    }

    /** Opens TabActivity once more; returns the dialog this launch showed, or null. */
    private fun launch(): AlertDialog? {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        TestVideo.openTabs()
        // Counts only a dialog that is new since this launch began and still showing, so a dialog
        // from an earlier launch isn't returned again.
        return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== before && it.isShowing }
    }

    private fun rate(stars: Float): AlertDialog {
        // Four earlier launches seven days back make this launch the fifth, which shows the
        // dialog.
        seed(4, 7)
        val dialog = launch()!!
        dialog.findViewById<RatingBar>(RatingR.id.ratingBar).rating = stars
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return dialog
    }

    /**
     * Keeps only logged event lines that contain "rating_".
     */
    private fun ratingEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { "rating_" in it }

    @Test
    fun fifthLaunchAfterSevenDaysShowsTheRatingDialog() {
        // With three launches stored, the next launch is the fourth and shows nothing; the one
        // after is the fifth and shows the dialog.
        seed(3, 7)
        assertNull(launch())
        val dialog = launch()
        assertNotNull(dialog!!.findViewById<RatingBar>(RatingR.id.ratingBar))

        // A fifth launch only three days after the first shows nothing: both conditions must hold.
        seed(4, 3)
        assertNull(launch())
    }

    @Test
    fun nextPromptNeedsTenMoreLaunchesAndTenMoreDays() {
        seed(4, 7)
        assertNotNull(launch())
        // After a prompt at launch 5, launch 14 shows nothing and launch 15 does, with the last
        // prompt 10 days back.
        prefs.edit().putInt(AppRating.KEY_LAUNCH_TIMES, 13)
            .putLong(AppRating.KEY_LAST_PROMPT, System.currentTimeMillis() - 10 * day).commit()
        assertNull(launch())
        assertNotNull(launch())
        // Launch 25 is ten launches after 15, but the last prompt was just now, so the day
        // condition fails.
        prefs.edit().putInt(AppRating.KEY_LAUNCH_TIMES, 24).commit()
        assertNull(launch())
    }

    @Test
    fun fourStarsGoToInAppReviewAndReachTheListener() {
        rate(4f)
        // The served Play review library finds no Play Store here and fails the request: "not reviewed".
        for (i in 0 until 50) {
            if (ratingEvents().isNotEmpty()) break
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        // Cuts off the logged bundle, keeping the event name.
        assertEquals(listOf("event rating_false"), ratingEvents().map { it.substringBefore(" Bundle") })
    }

    @Test
    fun twoStarsOpenTheFeedbackDialog() {
        // Two stars open a second dialog with a feedback field, and no rating event is logged.
        val rating = rate(2f)
        val feedback = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(feedback !== rating && feedback.isShowing)
        assertNotNull(feedback.findViewById<EditText>(RatingR.id.customFeedbackEditText))
        assertTrue(ratingEvents().isEmpty())
    }
}
