/*
 * Hosts the video editing screen: a video player fragment above a six-page ViewPager2 of tools, a
 * TabLayout bound to those pages, a button for picking another video and a banner ad unless the
 * app is purchased. EventBus events switch tabs and, once the video has loaded, set the trim range
 * from the shared VideoManager. A picked video travels through onActivityResult, handleUri and
 * handleVideo, which store the Uri on the app object and start a new TabActivity. A single-frame
 * capture runs as an AsyncTask that pauses playback, saves the frame at the current position and
 * toasts the outcome. Progress is shown through the video fragment and always posted to the UI
 * thread.
 */
package zenbelio.com.videoediting.tabs

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.daldavo.ratingdialog.AppRating
import com.daldavo.ratingdialog.preferences.RatingThreshold

import kotlin.properties.Delegates

import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.VideoManager
import zenbelio.com.videoediting.VideoUtil
import zenbelio.com.videoediting.activity.HomeActivity
import zenbelio.com.videoediting.events.ChangeVideoStateEvent
import zenbelio.com.videoediting.events.GoToTabEvent
import zenbelio.com.videoediting.events.SetDefaultImageGalleryEvent
import zenbelio.com.videoediting.events.VideoVewLoadedEvent
import zenbelio.com.videoediting.fragment.CustomFragment
import zenbelio.com.videoediting.fragment.GalleryFragment
import zenbelio.com.videoediting.fragment.RangeFragment
import zenbelio.com.videoediting.fragment.SettingFragment
import zenbelio.com.videoediting.fragment.SliderFragment
import zenbelio.com.videoediting.fragment.SnapFragment
import zenbelio.com.videoediting.fragment.VideoFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Set in onCreate; getImportedVideo and handleVideo dereference it with !!, so they must not run
 * before onCreate.
 */
var app: VideoEditingApp? = null

class TabActivity : AppCompatActivity() {
    var videoManager: VideoManager? = null
    /**
     * Both range bounds throw IllegalStateException if read before a VideoVewLoadedEvent has set
     * them.
     */
    var startRange by Delegates.notNull<Int>()
    var endRange by Delegates.notNull<Int>()
    private var listener: (() -> Boolean)? = null
    var videoReady = false
    private var progressBar: ProgressBar? = null
    /**
     * Stays true for the life of this activity instance, so the banner is requested at most once
     * per instance.
     */
    var initialLayoutComplete = false
    private var adView: AdView? = null
    private var adViewRoot: FrameLayout? = null
    var fragVideo: View? = null
    var tabLayout: TabLayout? = null
    var fab: FloatingActionButton? = null
    var viewPager: ViewPager2? = null
    var videoFragment: VideoFragment? = null

    fun isVideoReady(): Boolean = videoReady

    @Subscribe
    fun onEvent(event: GoToTabEvent) {
        // Tab indexes match the order of the fragments list in onCreate, where 4 is
        // GalleryFragment and 0 is RangeFragment, so the two must change together. The event is
        // posted sticky so a gallery page that registers later still receives the file name.
        if (event.tab == GoToTabEvent.GALLERY) {
            tabLayout?.getTabAt(4)?.select()
            EventBus.getDefault().postSticky(SetDefaultImageGalleryEvent(event.fileName))
        }
        if (event.tab == GoToTabEvent.RANGE) {
            tabLayout?.getTabAt(0)?.select()
        }
    }

    /**
     * Marks the video as ready and resets the range to the whole clip; for a duration of 12000 the
     * range becomes 0 to 12000.
     */
    @Subscribe fun onEvent(event: VideoVewLoadedEvent) {
        videoReady = true
        // The !! throws NullPointerException if videoManager or its mp is null when this event
        // arrives.
        endRange = videoManager?.mp?.duration!!
        startRange = 0
    }

    /**
     * Hides any progress, detaches the ad view from its root before destroying it and drops both
     * references.
     */
    override fun onDestroy() {
        dismissDialog()
        if (adViewRoot != null) {
            adViewRoot!!.removeAllViews()
            adViewRoot = null
        }
        if (adView != null) {
            adView!!.destroy()
            adView = null
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The guard is needed because EventBus throws if the same subscriber is registered twice,
        // and onResume registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        MobileAds.initialize(this) {}

        videoManager = VideoManager.getInstance()
        app = VideoEditingApp.getInstance()

        setContentView(R.layout.activity_tab)
        fragVideo = findViewById<View>(R.id.frag_video)

        // The cast throws if the layout's frag_video holds anything other than a VideoFragment.
        videoFragment = supportFragmentManager.findFragmentById(R.id.frag_video) as VideoFragment
        viewPager = findViewById(R.id.pager)
        // Keeps up to three pages on each side of the current one alive, so their state survives
        // tab switches.
        viewPager?.offscreenPageLimit = 3 // todo

        tabLayout = findViewById(R.id.tab_layout)

        progressBar = findViewById(R.id.progressbar)

        val fragments = arrayListOf<Fragment>(
            RangeFragment(),
            SliderFragment(),
            SnapFragment(),
            CustomFragment(),
            GalleryFragment(),
            SettingFragment()
        )

        val adapter = PagerAdapter(supportFragmentManager, lifecycle, fragments)
        viewPager?.adapter = adapter
        // The player is shown for the four editing tabs (0 to 3) and hidden for gallery and
        // settings (4 and 5).
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> fragVideo?.visibility = View.VISIBLE
                    1 -> fragVideo?.visibility = View.VISIBLE
                    2 -> fragVideo?.visibility = View.VISIBLE
                    3 -> fragVideo?.visibility = View.VISIBLE
                    4 -> fragVideo?.visibility = View.GONE
                    5 -> fragVideo?.visibility = View.GONE
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) { }
            override fun onTabReselected(tab: TabLayout.Tab?) { }
        })


        if (tabLayout != null && viewPager != null) {
            // Labels and icons are chosen by page position, so this list must follow the fragments
            // list order.
            TabLayoutMediator(tabLayout!!, viewPager!!) { tab, position ->
                when (position) {
                    0 -> {
                        tab.text = resources.getString(R.string.footer_btn_range)
                        tab.icon = resources.getDrawable(R.drawable.ic_range)
                    }
                    1 -> {
                        tab.text = resources.getString(R.string.footer_btn_slider)
                        tab.icon = resources.getDrawable(R.drawable.ic_eye)
                    }
                    2 -> {
                        tab.text = resources.getString(R.string.footer_btn_single)
                        tab.icon = resources.getDrawable(R.drawable.ic_single_shot)
                    }
                    3 -> {
                        tab.text = resources.getString(R.string.footer_btn_custom)
                        tab.icon = resources.getDrawable(R.drawable.ic_edit)
                    }
                    4 -> {
                        tab.text = resources.getString(R.string.footer_btn_gallery)
                        tab.icon = resources.getDrawable(R.drawable.ic_gallery)
                    }
                    5 -> {
                        tab.text = resources.getString(R.string.footer_btn_setting)
                        tab.icon = resources.getDrawable(R.drawable.ic_setting)
                    }
                }
            }.attach()
        }

        // The rating prompt needs at least 5 launches and 7 days, then 10 more launches and 10
        // more days before showing again; the completion value becomes part of the analytics event
        // name.
        AppRating.Builder(this).setMinimumLaunchTimes(5)
            .setMinimumDays(7)
            .setMinimumLaunchTimesToShowAgain(10)
            .setMinimumDaysToShowAgain(10)
            .useGoogleInAppReview()
            .setRatingThreshold(RatingThreshold.FOUR)
            .setGoogleInAppReviewCompleteListener { rated ->
                FirebaseAnalytics.getInstance(this@TabActivity).logEvent("rating_$rated", Bundle())
            }
            .showIfMeetsConditions()


        // set instances
        findViewById<ImageView>(R.id.image_single).setOnClickListener { frameShotPermsission() }

        fab = findViewById(R.id.floating_action_button)
        if (fab != null) {
            fab?.setOnClickListener {
                // The retriever is released and cleared before another video is picked.
                ImageUtil.retriever?.release()
                ImageUtil.retriever = null
                FirebaseAnalytics.getInstance(this@TabActivity).logEvent("click_fab", Bundle())

                getImportedVideo()
            }
        }


        // Sets system UI flags only, by orientation at creation; hiding the tabs, pager and button
        // happens in onConfigurationChanged.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.decorView.systemUiVisibility =
                 View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_VISIBLE
        }

        // Replaces the default back behaviour with the confirmation dialog from backPressedAction.
        onBackPressed(true) { backPressedAction() }
    }

    /**
     * Wraps the lambda in an OnBackPressedCallback tied to this activity's lifecycle, so the
     * dispatcher drops it when the activity is destroyed.
     */
    fun AppCompatActivity.onBackPressed(isEnabled: Boolean, callback: () -> Unit) {
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(isEnabled) {
                override fun handleOnBackPressed() {
                    callback()
                }
            })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape gives the player the full screen by hiding the system bars, tabs, pager and
        // button; any other orientation restores them.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            tabLayout?.visibility = View.GONE
            viewPager?.visibility = View.GONE
            fab?.visibility = View.GONE
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_VISIBLE
            tabLayout?.visibility = View.VISIBLE
            viewPager?.visibility = View.VISIBLE
            fab?.visibility = View.VISIBLE
        }
    }

    private fun getImportedVideo() {
        if (app!!.externalFinder) {
            try {
                val intentPick =
                    Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(intentPick, 99)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Toast.makeText(
                    this@TabActivity,
                    "No app was found to handle the request",
                    Toast.LENGTH_LONG
                )
                    .show()
            }

        } else {
            val intent = Intent(Intent.ACTION_PICK, null)
            intent.type = "video/*"
            try {
                startActivityForResult(intent, 1)
            } catch (ex: ActivityNotFoundException) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                // Without a gallery app the dialog's OK button closes this activity.
                val builder = AlertDialog.Builder(this@TabActivity)
                builder.setMessage(resources.getString(R.string.no_photo_gallery_app))
                builder.setCancelable(true)
                builder.setPositiveButton(resources.getString(R.string.ok)
                ) { dialog, id ->
                    dialog.cancel()
                    this@TabActivity.finish()
                }
                builder.create().show()

            }

        }
    }

    override fun onSaveInstanceState(icicle: Bundle) {
        try {
            // The position is saved under "time" only when above zero; at position 0 nothing is
            // stored.
            val currentPosition: Int = VideoManager.getInstance().mp!!.currentPosition
            if (currentPosition > 0) {
                icicle.putLong("time", currentPosition.toLong())
            }
        } catch (e: Exception) {
            // do nothing if player isn't yet created or destroyed
        }
        super.onSaveInstanceState(icicle)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, events reach this activity only while it is in the foreground;
        // events posted while paused are missed unless sticky.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Without a purchase, the ad view is created and loaded after layout; with one, the ad
        // root is hidden.
        if (!VideoEditingApp.getInstance().purchased) {
            adViewRoot = findViewById(R.id.adViewRoot)
            adView = VideoEditingApp.getAdmobAd(adViewRoot)

            // The banner is loaded based on the adViewRoot size, so wait until this
            // view is laid out.
            adViewRoot?.viewTreeObserver
                ?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself at its first layout pass. The flag loads the
                        // banner once, and listeners added on later resumes see it set and do nothing.
                        adViewRoot?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        if (!initialLayoutComplete) {
                            initialLayoutComplete = true
                            VideoEditingApp.loadBannerAd(
                                adView,
                                adViewRoot,
                                resources.getString(R.string.banner_ad_unit_id),
                                this@TabActivity
                            )
                        }
                    }
                })
        } else {
            adViewRoot = findViewById(R.id.adViewRoot)
            if (adViewRoot != null) {
                adViewRoot!!.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any successful result that carries an Intent is handled, whatever the request code.
        if (data != null && resultCode == Activity.RESULT_OK) {
            handleUri(data.data)
        }
    }

    private fun handleUri(selectedVideo: Uri?): Boolean {
        // Only a "jpg" type is rejected; any other type, and a null Uri, goes on to handleVideo.
        val isJpg = selectedVideo != null && ImageUtil.getFileTypeFromUri(selectedVideo).equals("jpg", ignoreCase = true)
        if (isJpg ) {
            // not a video error
            Toast.makeText(
                VideoEditingApp.getInstance().applicationContext,
                VideoEditingApp.getInstance().applicationContext.resources
                    .getString(R.string.toast_valid_file),
                Toast.LENGTH_LONG
            ).show()

            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext)
                .logEvent("error_not_video_floating", Bundle())
            return false
        }

        handleVideo(selectedVideo)
        return true
    }

    private fun handleVideo(path: Uri?) {
        // The Uri is stored before the null check, so a null result also clears the app's video
        // path.
        app!!.videoPath = path

        if (path == null) {
            Toast.makeText(
                VideoEditingApp.getInstance().applicationContext,
                resources.getText(R.string.error_general),
                Toast.LENGTH_LONG
            ).show()
            FirebaseCrashlytics.getInstance().recordException(Exception("error_video_path"))
            return
        }

        val bundle = Bundle()
        val fullPath = path.toString()
        var loggedPath: String? = fullPath
        // Analytics gets at most 99 characters; a 150-character Uri is logged as its first 99.
        if (fullPath.length > 99) {
            loggedPath = loggedPath?.substring(0, 99)
        }
        bundle.putString("path", loggedPath)

        try {
            // If the MIME lookup fails, the error is recorded and the event is still logged
            // without a type.
            bundle.putString("type", VideoUtil.getMimeType(path))
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext)
            .logEvent("add_video_tab", bundle)

        // Starts a new TabActivity for the new video; this instance is not finished.
        startActivity(Intent(this, TabActivity::class.java))
    }


    fun frameShotPermsission() {
        // The empty-string argument is not read by doInBackground.
        SingleExciteShot().execute("")
    }

    /**
     * The title is ignored; only the fragment's progress indicator is switched on.
     */
    fun showProgressDialog(title: String?) {
        runOnUiThread {
            videoFragment?.showProgress(true)
        }
    }

    fun updateProgressDialog(title: String?) {
        runOnUiThread {
            // A null title leaves the current progress text unchanged.
            if (title != null) {
                videoFragment?.updateProgress(title)
            }
        }
    }

    // Dismiss dialog on UI thread.
    fun dismissDialog() {
        runOnUiThread {
            videoFragment?.showProgress(false)
        }
    }

    fun cancelJob() {
        // Finds the visible page's fragment by the tag "f" plus the current item; only
        // RangeFragment and CustomFragment pages have a job to cancel, so other pages do nothing.
        val fragment =
            supportFragmentManager
                .findFragmentByTag("f" + viewPager?.currentItem)

        if (fragment is RangeFragment) {
            fragment.cancelRange()
        }
        if (fragment is CustomFragment) {
            fragment.cancelRange()
        }
    }

    /**
     * Yes opens HomeActivity with NEW_TASK and CLEAR_TASK, which removes this activity and the
     * rest of the task; No only closes the dialog.
     */
    fun backPressedAction() {
        val builder = AlertDialog.Builder(this@TabActivity)
        builder.setMessage(resources.getString(R.string.go_back))
        builder.setCancelable(true)
        builder.setPositiveButton("Yes") { dialog, id ->
            dialog.cancel()

            val intent = Intent(
                VideoEditingApp.getInstance().applicationContext,
                HomeActivity::class.java
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
        builder.setNegativeButton("No") { dialog, id -> dialog.cancel() }

        builder.create().show()
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the player is read from both.
     */
    inner class SingleExciteShot : AsyncTask<String?, Int?, String?>() {
        /**
         * When true, the previous and next frames are also fetched; those calls' results are not
         * kept.
         */
        var sideFrames = false

        override fun onPreExecute() {
            super.onPreExecute()

            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext)
                .logEvent("frame_full_screen", Bundle())
            // Returning here does not cancel the task: doInBackground checks the player again,
            // returns null, and onPostExecute shows the failure toast.
            if (videoManager == null || videoManager!!.mp == null) {
                Toast.makeText(
                    VideoEditingApp.getInstance().applicationContext,
                    VideoEditingApp.getInstance().applicationContext.resources
                        .getString(R.string.try_again),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            if (videoManager != null && videoManager!!.mp != null) {
                // Records whether playback was running before pausing it, so the player's state is
                // known after the capture.
                videoManager!!.playing = videoManager!!.mp!!.isPlaying
            }
            if (videoManager!!.mp!!.isPlaying) {
                EventBus.getDefault().post(ChangeVideoStateEvent(false))
            }
            showProgressDialog(
                VideoEditingApp.getInstance().applicationContext.resources
                    .getString(R.string.grabbing_frames)
            )
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
        }

        /**
         * Grabs the frame at the player's current position and saves it; the result is null when
         * there is no player, no bitmap or an exception, which is recorded.
         */
        protected override fun doInBackground(vararg params: String?): String? {
            var path: String? = null
            try {
                if (sideFrames) {
                    if (videoManager != null && videoManager!!.mp != null) ImageUtil.getPreviousFrame(
                        app?.videoPath,
                        videoManager!!.mp!!.currentPosition
                    )
                    if (videoManager != null && videoManager!!.mp != null) ImageUtil.getNextFrame(
                        app?.videoPath,
                        videoManager!!.mp!!.currentPosition
                    )
                }
                var bitmap: Bitmap? = null
                if (videoManager != null && videoManager!!.mp != null) bitmap =
                    ImageUtil.getFrame(app?.videoPath, videoManager!!.mp!!.currentPosition)
                if (videoManager != null && videoManager!!.mp != null && bitmap != null) {
                    path = ImageUtil.saveBitmap(
                        bitmap,
                        videoManager!!.mp!!.currentPosition,
                        VideoEditingApp.getInstance().applicationContext
                    )
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            return path
        }

        /**
         * A null or empty path shows the failure message; any other value shows the
         * saved-to-gallery message.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dismissDialog()
            Toast.makeText(
                app?.applicationContext,
                VideoEditingApp.getInstance().applicationContext.resources
                    .getString(if (result.isNullOrEmpty()) R.string.sorry_wrong else R.string.photo_saved_gallery),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
