/*
 * Shows a two-column grid of preview items, one per timestamp from a start time up to, but not
 * including, an end time in steps of a frequency, all read from the launching intent's extras. The
 * timestamps feed a PhotoPreviewAdapter, which is killed on back press and on destroy. Unless the
 * app reports a purchase, a banner ad view is attached to a root frame, then detached and
 * destroyed in onDestroy.
 */
package zenbelio.com.videoediting.activity

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.MaterialToolbar

import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.adapter.PhotoPreviewAdapter

class RangePreviewActivity : FragmentActivity() {

    private var layout: GridLayoutManager? = null
    private var recyclerview: RecyclerView? = null
    private var adapter: PhotoPreviewAdapter? = null
    private var adView: AdView? = null
    private var adViewRoot: FrameLayout? = null

    /**
     * Builds start, start+freq, and so on while below end; for example start 0, end 10, freq 3
     * gives [0, 3, 6, 9]. freq must be positive or the loop never ends, and start >= end yields an
     * empty list.
     */
    fun getTimeArray(start: Int, end: Int, freq: Int): ArrayList<Int> {
        val list = ArrayList<Int>()
        var timeStamp = start
        while (timeStamp < end) {
            list.add(timeStamp)
            timeStamp += freq
        }
        return list
    }

    override fun onBackPressed() {
        super.onBackPressed()
        adapter?.kill()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_range_preview)

        // getInt returns 0 for an absent key, so only missing extras give null, which the !! below
        // turns into an exception.
        val startTime = intent.extras?.getInt("start_time")
        val endTime = intent.extras?.getInt("end_time")
        val freq = intent.extras?.getInt("freq")

        layout = GridLayoutManager(application.applicationContext, 2)
        recyclerview = findViewById(R.id.rv_preview_gallery)
        val list = getTimeArray(startTime!!, endTime!!, freq!!)
        adapter = PhotoPreviewAdapter(list, this)
        recyclerview?.setLayoutManager(layout)
        recyclerview?.setAdapter(adapter)

        val toolbar = findViewById<View>(R.id.toolbarId) as MaterialToolbar
        toolbar.setNavigationOnClickListener { finish() }

        VideoEditingApp.getInstance().trackScreenView(this, "range_preview")

        // Ad views are built only for users without a purchase; otherwise adView and adViewRoot
        // stay null, which the safe calls in onDestroy allow for.
        if (!VideoEditingApp.getInstance().purchased) {
            adViewRoot = findViewById(R.id.adViewRoot)
            adView = AdView(VideoEditingApp.getInstance().getApplicationContext()).apply {
                setAdSize(AdSize.BANNER)
            }

            adView?.setAdUnitId(VideoEditingApp.getInstance().resources.getString(R.string.banner_ad_unit_id_range))

            val adRequest = AdRequest.Builder().build()
            adView?.let {
            }
            adViewRoot?.addView(adView)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        adapter?.kill()

        // The ad view is removed from its parent before it is destroyed, and both references are
        // then cleared.
        adViewRoot?.removeAllViews()
        adViewRoot = null
        adView?.destroy()
        adView = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 0 with its first permission granted shows a try-again toast; denials do
        // nothing.
        if (requestCode == 0 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(VideoEditingApp.getInstance().getApplicationContext(), resources.getText(R.string.try_again), Toast.LENGTH_LONG).show()
        }
    }
}
