/*
 * Displays one image file, named by the "path" intent extra, in a zoomable PhotoDraweeView and
 * tints the root layout with a dark muted color taken from the decoded bitmap. When
 * VideoEditingApp reports no purchase, the ad container is shown and a banner is requested only
 * once, on the container's first global layout, guarded by initialLayoutComplete. onDestroy
 * empties the container, destroys the ad view and drops both references.
 */
package zenbelio.com.videoediting.activity

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.palette.graphics.Palette

import com.google.android.gms.ads.AdView

import java.io.File

import me.relex.photodraweeview.PhotoDraweeView

import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp

class PhotoActivity : Activity() {

    private var mAdView: AdView? = null
    private var llAd: FrameLayout? = null

    private var mPhotoDraweeView: PhotoDraweeView? = null
    private var currentImg: File? = null
    /**
     * Becomes true on the ad container's first layout pass; the global layout listener is never
     * removed and fires on later passes too, so this flag keeps the banner from loading more than
     * once.
     */
    private var initialLayoutComplete = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)

        if (intent != null) {
            val path = intent.extras!!.getString("path")
            currentImg = File(path)
        }

        mPhotoDraweeView = findViewById(R.id.photo_drawee_view)
        mPhotoDraweeView?.setPhotoUri(Uri.fromFile(currentImg))
        mPhotoDraweeView
                ?.setOnPhotoTapListener { view, x, y -> }
        mPhotoDraweeView
                ?.setOnViewTapListener { view, x, y -> }
        // Returning true consumes long presses so no default long-click handling follows; the tap
        // listeners above do nothing.
        mPhotoDraweeView
                ?.setOnLongClickListener { true }



        if (currentImg != null) {
            val bmOptions = BitmapFactory.Options()
            val bitmap = BitmapFactory.decodeFile(currentImg?.absolutePath, bmOptions)
            if (bitmap != null) {
                // Palette extracts colors asynchronously and calls back with the result; if the
                // image has no dark muted swatch, Color.TRANSPARENT is used, so the background
                // shows no tint.
                Palette.from(bitmap)
                        .generate { palette ->
                            val darker = palette!!.getDarkMutedColor(Color.TRANSPARENT)
                            findViewById<View>(R.id.ll_root).setBackgroundColor(darker)
                        }

            }
        }


        if (!VideoEditingApp.getInstance().purchased) {
            llAd = findViewById(R.id.adViewRoot)
            llAd?.visibility = View.VISIBLE
            // The ad view is obtained now, but loadBannerAd waits below until the container has
            // been laid out.
            mAdView = VideoEditingApp.getAdmobAd(llAd)
            if (llAd != null) {
                val vto = llAd?.viewTreeObserver
                if (vto != null) {
                    vto.addOnGlobalLayoutListener {
                        if (!initialLayoutComplete) {
                            initialLayoutComplete = true

                            VideoEditingApp.loadBannerAd(
                                    mAdView,
                                    llAd,
                                    resources.getString(R.string.banner_ad_unit_id_image),
                                    this@PhotoActivity
                            )
                        }
                    }
                }
            }
        } else {
            if (llAd != null)
                llAd?.visibility = View.GONE
        }
        VideoEditingApp.getInstance().trackScreenView(this, "Photo Viewed")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The container is cleared before the ad is destroyed, and both fields are nulled so the
        // finished activity holds no ad views.
        if (llAd != null) {
            llAd?.removeAllViews()
            llAd = null
        }
        if (mAdView != null) {
            mAdView?.destroy()
            mAdView = null
        }
    }
}
