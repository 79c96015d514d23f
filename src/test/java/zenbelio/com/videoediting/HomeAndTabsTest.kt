/*
 * Robolectric tests for the home screen's video pick, the settings screen, the going-pro screen,
 * the ad banner's dependence on the pro state, and TabActivity's back dialog. Picks go through
 * pick(), which clicks a button, takes the intent that was started for a result, answers it and
 * idles the main looper so the result handler runs. Assertions then read what the activities wrote
 * into the shared VideoEditingApp instance and which activity they started next. Before each test
 * the pro flag and the billing manager's product details are cleared, and after it
 * BillingClient.reset() clears the purchases and products the tests added.
 */
package zenbelio.com.videoediting

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.android.material.materialswitch.MaterialSwitch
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import zenbelio.com.videoediting.activity.HomeActivity
import zenbelio.com.videoediting.activity.SettingActivity
import zenbelio.com.videoediting.billing.GoingProActivity
import zenbelio.com.videoediting.tabs.TabActivity

/** The home screen's pick, the settings, going pro, the pro state and TabActivity's navigation. */
@RunWith(RobolectricTestRunner::class)
class HomeAndTabsTest {
    /**
     * Read on each access, so it always returns the current instance, including after onCreate is
     * called again.
     */
    private val app get() = VideoEditingApp.getInstance()

    @Before
    fun setUp() {
        TestVideo.register()
        // The billing store is static: a purchase left by an earlier test may have been restored at this app's start.
        app.purchased = false
        BillingManager.getInstance().productDetails = null
    }

    @After
    fun tearDown() {
        TestVideo.closeAll()
        BillingClient.reset()
    }

    /**
     * Takes HomeActivity through create, start and resume and returns it.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** Clicks [button], answers the picker it started with [uri] (null: no data) and returns the pick's intent. */
    private fun pick(activity: Activity, button: Int, uri: Uri?, result: Int = Activity.RESULT_OK): Intent {
        // The click must start an activity for a result, or nextStartedActivityForResult below
        // finds nothing.
        activity.findViewById<View>(button).performClick()
        val shadow = shadowOf(activity)
        val pick = shadow.nextStartedActivityForResult
        // Clears the recorded launches, so started() afterwards sees only what the result handler
        // launched, not the picker.
        shadow.clearNextStartedActivities()
        // With uri null, the answer has no data; result decides OK or cancelled.
        shadow.receiveResult(pick.intent, result, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
        return pick.intent
    }

    /**
     * The class name of the next started activity, or null when none was started.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun homePicksVideoAndOpensTabs() {
        val home = home()
        // A cancelled pick starts nothing and stores no video.
        pick(home, R.id.btn_pick_video, null, Activity.RESULT_CANCELED)
        assertNull(started(home))
        assertNull(app.videoPath)

        // An OK pick of the test video stores its URI and file name and opens the tabs.
        val intent = pick(home, R.id.btn_pick_video, TestVideo.uri)
        assertEquals(Intent.ACTION_PICK, intent.action)
        assertEquals("video/*", intent.type)
        assertEquals(TabActivity::class.java.name, started(home))
        assertEquals(TestVideo.uri, app.videoPath)
        assertEquals(TestVideo.uri, app.UrivideoPath)
        assertEquals("clip.mp4", app.realFileName)

        // With the other-finder setting on, the picker is aimed at MediaStore's external video
        // collection.
        app.externalFinder = true
        home.findViewById<View>(R.id.btn_pick_video).performClick()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(home).nextStartedActivityForResult.intent.data)
    }

    @Test
    fun jpgIsRefusedAndFloatingButtonOpensAnotherVideo() {
        // The refusal text is read from resources so the check does not depend on its wording.
        val refusal = RuntimeEnvironment.getApplication().getString(R.string.toast_valid_file)
        val home = home()
        // A JPEG pick is refused with a toast: nothing starts and no video path is stored.
        pick(home, R.id.btn_pick_video, TestVideo.jpg)
        assertNull(started(home))
        assertNull(app.videoPath)
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())

        // Clears the toast record so the next check cannot pass on the home screen's toast.
        ShadowToast.reset()
        val tabs = TestVideo.openTabs().get()
        // The tabs' floating button refuses the JPEG too and keeps the video already open.
        pick(tabs, R.id.floating_action_button, TestVideo.jpg)
        assertNull(started(tabs))
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        assertEquals(TestVideo.uri, app.videoPath)

        // A picker that answers OK without a video: handleVideo's message, and the tab screen stays.
        pick(tabs, R.id.floating_action_button, null)
        assertEquals(app.getString(R.string.error_general), ShadowToast.getTextOfLatestToast())
        assertFalse(tabs.isFinishing)

        // A second video restarts TabActivity and replaces the stored URI and file name.
        val other = Uri.parse("content://test.media/other.mp4")
        pick(tabs, R.id.floating_action_button, other)
        assertEquals(TabActivity::class.java.name, started(tabs))
        assertEquals(other, app.UrivideoPath)
        assertEquals("other.mp4", app.realFileName)
    }

    @Test
    fun settingsAreStoredAndShownOnANewScreen() {
        // Four switches that are off at the start; one click each turns them on.
        val ids = listOf(R.id.tb_other_video_finder, R.id.tb_gallery, R.id.tb_save_png, R.id.tb_use_ffmpeg)
        val first = Robolectric.buildActivity(SettingActivity::class.java).setup()
        ids.forEach { first.get().findViewById<MaterialSwitch>(it).performClick() }
        // The first screen is destroyed before the checks, so the values must already be in the
        // app's state.
        first.pause().stop().destroy()
        assertTrue(app.externalFinder && app.useGallery && app.savePng && app.useFFMPEG)
        // Mute was never clicked, so it stays off.
        assertFalse(app.mute)

        // A new screen reads its switch states from the stored settings.
        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        ids.forEach { assertTrue(again.findViewById<MaterialSwitch>(it).isChecked) }
        assertFalse(again.findViewById<MaterialSwitch>(R.id.tb_mute).isChecked)
    }

    @Test
    fun bannerForUnpaidUserIsHiddenOnceAPurchaseIsRestoredAtStart() {
        val tabs = TestVideo.openTabs()
        // For an unpaid user the banner root holds an AdView and is visible.
        val root = tabs.get().findViewById<FrameLayout>(R.id.adViewRoot)
        assertTrue(root.getChildAt(0) is AdView)
        assertEquals(View.VISIBLE, root.visibility)
        tabs.pause().stop().destroy()

        // A purchase of the remove-ads product is added to BillingClient and the app's onCreate
        // runs again, which restores it at start.
        BillingClient.addPurchase(Purchase(BillingManager.SKU_REMOVE_ADS, "token-1"))
        (RuntimeEnvironment.getApplication() as VideoEditingApp).onCreate()
        assertTrue(app.purchased)
        val paid = TestVideo.openTabs()
        assertEquals(View.GONE, paid.get().findViewById<View>(R.id.adViewRoot).visibility)
        paid.pause().stop().destroy()

        // Pro persists: a later start whose store answers nothing keeps it.
        BillingClient.reset()
        (RuntimeEnvironment.getApplication() as VideoEditingApp).onCreate()
        assertTrue(app.purchased)
        assertEquals(View.GONE, TestVideo.openTabs().get().findViewById<View>(R.id.adViewRoot).visibility)
    }

    @Test
    fun backAsksAndYesGoesHome() {
        val tabs = TestVideo.openTabs().get()
        // Back does not leave at once: it shows a dialog asking to go back, and no activity starts
        // yet.
        tabs.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(tabs.getString(R.string.go_back), shadowOf(dialog).message)
        assertNull(started(tabs))

        // The positive button returns to HomeActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(HomeActivity::class.java.name, started(tabs))
    }

    @Test
    fun goingProEnablesBuyingOnlyForAnOfferedProduct() {
        // No product details have been loaded, so buying is disabled.
        val unoffered = Robolectric.buildActivity(GoingProActivity::class.java).setup()
        val activity = unoffered.get()
        assertFalse(activity.findViewById<Button>(R.id.btn_remove_ads).isEnabled)
        // A wrong promo code gives the "Sorry wrong code" toast and no pro state.
        activity.findViewById<EditText>(R.id.et_promo).setText("bad code")
        activity.findViewById<Button>(R.id.btn_submit_code).performClick()
        assertEquals("Sorry wrong code", ShadowToast.getTextOfLatestToast())
        assertFalse(app.purchased)
        unoffered.pause().stop().destroy()

        // Once the remove-ads product is offered, a new screen enables buying; a click completes
        // the purchase, thanks the user and hides the button.
        BillingClient.addProduct(ProductDetails(BillingManager.SKU_REMOVE_ADS))
        val buy = Robolectric.buildActivity(GoingProActivity::class.java).setup().get()
            .findViewById<Button>(R.id.btn_remove_ads)
        assertTrue(buy.isEnabled)
        buy.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(app.purchased)
        assertEquals(app.getString(R.string.thank_you_purchase), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, buy.visibility)
    }
}
