/*
 * Shows the upgrade screen, which offers two ways to unlock the paid state: a promo-code field and
 * a billing purchase button. A correct code sets the app-wide purchased flag, posts
 * PurchasedAppEvent on EventBus and closes the screen. The purchase button is enabled here only if
 * BillingManager already holds productDetails; otherwise a PurchaseReady event enables it, and
 * that event can only arrive between onResume and onPause, while the activity is registered. Users
 * who have not purchased get a banner ad, which is loaded once after the first layout pass and
 * destroyed in onDestroy.
 */
package zenbelio.com.videoediting.billing

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

import zenbelio.com.videoediting.BillingManager
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.events.PurchaseReady
import zenbelio.com.videoediting.events.PurchasedAppEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GoingProActivity : Activity() {
    /**
     * Set by the global layout listener so the banner loads on the first layout pass only, even
     * though the listener stays attached and fires on every relayout.
     */
    private var initialLayoutComplete = false
    private var mAdView: AdView? = null
    private var llAd: FrameLayout? = null
    private var goPro: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_going_pro)

        goPro = findViewById(R.id.btn_remove_ads)

        VideoEditingApp.getInstance().trackScreenView(this, "Purchase Page")
        val btnSubmitCode = findViewById<Button>(R.id.btn_submit_code)
        val etExit = findViewById<EditText>(R.id.et_promo)
        val context: Context = this
        btnSubmitCode.setOnClickListener {
            // The input is lowercased before the comparison, so any capitalization of the code is
            // accepted.
            if (etExit.text.toString().lowercase(Locale.getDefault()) == PROMO_CODE) {
                VideoEditingApp.getInstance().purchased = true
                // The activity is registered at this point, so EventBus delivers this
                // synchronously to onEvent(PurchasedAppEvent) below, which hides the purchase
                // button before finish runs.
                EventBus.getDefault().post(PurchasedAppEvent())
                finish()
                Toast.makeText(
                    context,
                    resources.getString(R.string.thank_you_purchase),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(context, "Sorry wrong code", Toast.LENGTH_LONG).show()
            }
        }

        val billingManager = BillingManager.getInstance()
        billingManager.setupBilling(false)
        // Handles product details that were already loaded when the screen opened; in every other
        // case, enabling the button is left to the PurchaseReady handler.
        if (billingManager.productDetails != null) {
            goPro!!.isEnabled = true
        }

        goPro!!.setOnClickListener { v: View? ->
            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext)
                .logEvent("billing_click_purchase", Bundle())
            billingManager.purchaseItem(this@GoingProActivity)
        }

        if (!VideoEditingApp.getInstance().purchased) {
            llAd = findViewById(R.id.adViewRoot)
            if (llAd != null) {
                llAd!!.visibility = View.VISIBLE
            }
            mAdView = VideoEditingApp.getAdmobAd(llAd)
            if (llAd != null && llAd!!.viewTreeObserver != null) {
                // This listener is never removed, so the initialLayoutComplete flag is what limits
                // loadBannerAd to a single call.
                llAd!!.viewTreeObserver.addOnGlobalLayoutListener {
                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true
                        VideoEditingApp.loadBannerAd(
                            mAdView,
                            llAd,
                            resources.getString(R.string.banner_ad_unit_id_image),
                            this
                        )
                    }
                }
            }
        } else {
            llAd = findViewById(R.id.adViewRoot)
            llAd?.visibility = View.GONE
        }
    }

    /**
     * Empties the ad container and destroys the AdView, then nulls both fields so the activity
     * drops its references to them.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (llAd != null) {
            llAd!!.removeAllViews()
            llAd = null
        }
        if (mAdView != null) {
            mAdView!!.destroy()
            mAdView = null
        }
    }

    /**
     * With EventBus's default posting thread mode this runs on the poster's thread, which is why
     * enabling the button is pushed onto the UI thread.
     */
    @Subscribe
    fun onEvent(purchaseReady: PurchaseReady) {
        if (purchaseReady.purchaseReady) {
            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext)
                .logEvent("billing_purchase_ready", Bundle())
            runOnUiThread {
                if (goPro != null) {
                    goPro!!.isEnabled = true
                }
            }
        }
    }

    /**
     * Touches goPro directly on the posting thread; the promo path posts from a click listener, so
     * there it already runs on the main thread.
     */
    @Subscribe
    fun onEvent(purchasedEvent: PurchasedAppEvent?) {
        FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext)
            .logEvent("billing_purchased", Bundle())
        goPro!!.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so events are delivered only while the screen
        // is in the foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // EventBus throws if an object is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    companion object {
        private const val PROMO_CODE = "great app"
    }
}
