package zenbelio.com.videoediting.activity

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.VideoManager
import zenbelio.com.videoediting.events.ChangeVideoStateEvent
import zenbelio.com.videoediting.events.GoToTabEvent
import zenbelio.com.videoediting.events.HideMediaControllerEvent
import zenbelio.com.videoediting.events.VideoVewLoadedEvent
import zenbelio.com.videoediting.fragment.CustomFragment
import zenbelio.com.videoediting.fragment.GalleryFragment
import zenbelio.com.videoediting.fragment.RangeFragment
import zenbelio.com.videoediting.fragment.SettingFragment
import zenbelio.com.videoediting.fragment.SliderFragment
import zenbelio.com.videoediting.fragment.SnapFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VideoViewActivity : FragmentActivity() {

    /**
     * The application instance is read once when the activity is constructed; a null instance
     * throws here, before onCreate runs.
     */
    private var app: VideoEditingApp = VideoEditingApp.getInstance()!!
    private var ivCustom: ImageView? = null
    private var ivGallery: ImageView? = null
    private var ivHome: ImageView? = null
    private var ivRange: ImageView? = null
    private var ivSetting: ImageView? = null
    private var ivSingle: ImageView? = null
    private var ivSlider: ImageView? = null
    private var llHalf: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var txtCustom: TextView? = null
    private var txtGallery: TextView? = null
    private var txtHome: TextView? = null
    private var txtRange: TextView? = null
    private var txtSetting: TextView? = null
    private var txtSingle: TextView? = null
    private var txtSlider: TextView? = null

    /**
     * This is set true only by VideoVewLoadedEvent, which arrives only while the activity is
     * registered between onResume and onPause.
     */
    var videoReady = false

    /**
     * This does nothing when the dialog is missing or already hidden, so it can run from both
     * doneTakingShot and onDestroy.
     */
    fun dismissDialog() {
        if (progressDialog != null)
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
    }

    private var frameMain: FrameLayout? = null
    private var hideControllerCalled = false
    private var progressDialog: ProgressDialog? = null
    private var videoFragment: View? = null
    var videoManager: VideoManager? = null
    /**
     * Work launched here runs on the main thread. In singleShot the three steps run in order, and
     * only the shot itself moves to a background thread.
     */
    protected val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Landscape hides the status and navigation bars; every other orientation clears the flags.
     * The tab methods return early in landscape, so the visible tab stays fixed while rotated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * asks for the storage permission up to Android 10 (API 29), newer versions take the shot without it
     */
    fun frameShotPermsission() {
        // Through Android 10 (API 29), a missing grant only triggers the request with
        // PERMISSION_EXTRCT_SINGLE, and no shot is taken in this call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_EXTRCT_SINGLE)
            } else {
                singleShot()
            }
        } else {
            singleShot()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant takes the shot that asked for it; a denial or a cancel takes none.
        if (requestCode == PERMISSION_EXTRCT_SINGLE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) singleShot()
    }


    /**
     * saves the frame at the current position
     */
    private fun takingShot(): String? {
        try {
            // The frame is fetched at the player's current position in milliseconds, and that
            // position is read again for the save.
            val selectedBitmap = ImageUtil.getFrame(app.getVideoPath(), videoManager!!.mp.currentPosition)
            if (selectedBitmap != null) {
                return ImageUtil.saveBitmap(selectedBitmap, videoManager!!.mp.currentPosition, VideoEditingApp.getInstance()!!.applicationContext)
            }
        } catch (e: Exception) {
            // Any failure, including a null videoManager, is recorded and gives null, so
            // doneTakingShot still runs afterwards and reports it.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    private fun doneTakingShot(path: String?) {
        dismissDialog()
        Toast.makeText(app.applicationContext, resources.getString(if (path.isNullOrEmpty()) R.string.sorry_wrong else R.string.photo_saved_gallery), Toast.LENGTH_LONG).show()
    }

    /**
     * pauses playback and shows the progress dialog before the shot
     */
    private fun setup() {
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(VideoEditingApp.getInstance()!!.applicationContext)
        mFirebaseAnalytics.logEvent("frame_full_screen", Bundle())
        // Without a player, only the retry toast shows and no dialog opens. takingShot then fails
        // inside its own try block.
        if (videoManager != null && videoManager!!.mp != null) {
            // The playing state is stored before the pause event is posted, so it reflects
            // playback before the shot.
            videoManager!!.playing = videoManager!!.mp.isPlaying
            if (videoManager!!.mp.isPlaying) {
                // The pause event is posted only when the player is playing, so an already paused
                // video gets no event.
                EventBus.getDefault().post(ChangeVideoStateEvent(false))
            }
            showProgressDialog(resources.getString(R.string.grabbing_frames))
        } else {
            Toast.makeText(applicationContext, resources.getString(R.string.try_again), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * gallery fragment
     */
    private fun galleryFragment(targetFile: String? = null) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        // Gallery and settings fill frame_main and hide the video, while the other tabs use
        // frame_bottom inside llHalf with the video shown.
        frameMain!!.visibility = View.VISIBLE
        llHalf!!.visibility = View.GONE
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val galleryFragment =
            if (targetFile != null) {
                GalleryFragment(targetFile)
            } else {
                GalleryFragment()
            }
        fragmentTransaction.replace(R.id.frame_main, galleryFragment, GALLERY)
        fragmentTransaction.commit()
        videoFragment!!.visibility = View.GONE
        // The flag makes the hide event post only on the switch from a video tab to a full-screen
        // tab, not on every gallery visit.
        if (!hideControllerCalled) {
            hideControllerCalled = true
            EventBus.getDefault().post(HideMediaControllerEvent(true))
        }
        selectedState(ivGallery, txtGallery)
    }


    /**
     * single frame extraction
     */
    private fun singleFrameFragment() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        frameMain!!.visibility = View.GONE
        llHalf!!.visibility = View.VISIBLE
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val snapFragment = SnapFragment()
        fragmentTransaction.replace(R.id.frame_bottom, snapFragment, SINGLE)
        fragmentTransaction.commit()
        videoFragment!!.visibility = View.VISIBLE
        // The show event posts only when leaving a full-screen tab, and the flag is then cleared.
        if (hideControllerCalled) {
            EventBus.getDefault().post(HideMediaControllerEvent(false))
            hideControllerCalled = false
        }
        selectedState(ivSingle, txtSingle)
    }


    /**
     * slider fragment
     */
    private fun sliderFragment() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        frameMain!!.visibility = View.GONE
        llHalf!!.visibility = View.VISIBLE
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val sliderFragment = SliderFragment()
        // The slider fragment reuses the SINGLE tag in the same container, so a lookup by SINGLE
        // finds whichever of the two is showing.
        fragmentTransaction.replace(R.id.frame_bottom, sliderFragment, SINGLE)
        fragmentTransaction.commit()
        videoFragment!!.visibility = View.VISIBLE
        if (hideControllerCalled) {
            EventBus.getDefault().post(HideMediaControllerEvent(false))
            hideControllerCalled = false
        }
        selectedState(ivSlider, txtSlider)
    }

    /**
     * custom fragment
     */
    private fun customFragment() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        frameMain!!.visibility = View.GONE
        llHalf!!.visibility = View.VISIBLE
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val customFragment = CustomFragment()
        fragmentTransaction.replace(R.id.frame_bottom, customFragment, CUSTOM)
        fragmentTransaction.commit()
        videoFragment!!.visibility = View.VISIBLE
        if (hideControllerCalled) {
            EventBus.getDefault().post(HideMediaControllerEvent(false))
            hideControllerCalled = false
        }
        selectedState(ivCustom, txtCustom)
    }

    /**
     * settings fragment
     */
    private fun settingFragment() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        frameMain!!.visibility = View.VISIBLE
        llHalf!!.visibility = View.GONE
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val settingFragment = SettingFragment()
        fragmentTransaction.replace(R.id.frame_main, settingFragment, SETTING)
        fragmentTransaction.commit()
        videoFragment!!.visibility = View.GONE
        if (!hideControllerCalled) {
            hideControllerCalled = true
            EventBus.getDefault().post(HideMediaControllerEvent(true))
        }
        selectedState(ivSetting, txtSetting)
    }

    /**
     * Every tab except the given one is reset to button_icon_color, and the given one gets
     * secondaryColor. Tabs are matched by identity, so passing null resets all of them.
     */
    private fun selectedState(imageView: ImageView?, textView: TextView?) {
        if (txtSingle != null && txtSingle !== textView) {
            txtSingle!!.setTextColor(resources.getColor(R.color.button_icon_color))
        }
        if (txtRange != null && txtRange !== textView) {
            txtRange!!.setTextColor(resources.getColor(R.color.button_icon_color))
        }
        if (txtGallery != null && txtGallery !== textView) {
            txtGallery!!.setTextColor(resources.getColor(R.color.button_icon_color))
        }
        if (txtSetting != null && txtSetting !== textView) {
            txtSetting!!.setTextColor(resources.getColor(R.color.button_icon_color))
        }
        if (txtSlider != null && txtSlider !== textView) {
            txtSlider!!.setTextColor(resources.getColor(R.color.button_icon_color))
        }
        if (txtCustom != null && txtCustom !== textView) {
            txtCustom!!.setTextColor(resources.getColor(R.color.button_icon_color))
        }
        if (txtHome != null && txtHome !== textView) {
            txtHome!!.setTextColor(resources.getColor(R.color.button_icon_color))
        }
        if (ivSingle != null && imageView !== ivSingle) {
            ivSingle!!.setColorFilter(resources.getColor(R.color.button_icon_color))
        }
        if (ivRange != null && imageView !== ivRange) {
            ivRange!!.setColorFilter(resources.getColor(R.color.button_icon_color))
        }
        if (ivGallery != null && imageView !== ivGallery) {
            ivGallery!!.setColorFilter(resources.getColor(R.color.button_icon_color))
        }
        if (ivSetting != null && imageView !== ivSetting) {
            ivSetting!!.setColorFilter(resources.getColor(R.color.button_icon_color))
        }
        if (ivCustom != null && imageView !== ivCustom) {
            ivCustom!!.setColorFilter(resources.getColor(R.color.button_icon_color))
        }
        if (ivSlider != null && imageView !== ivSlider) {
            ivSlider!!.setColorFilter(resources.getColor(R.color.button_icon_color))
        }
        if (ivHome != null && imageView !== ivHome) {
            ivHome!!.setColorFilter(resources.getColor(R.color.button_icon_color))
        }
        textView?.setTextColor(resources.getColor(R.color.secondaryColor))
        imageView?.setColorFilter(resources.getColor(R.color.secondaryColor))
    }

    /**
     * range frame extraction fragment, shown first
     */
    private fun rangeFragment() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        frameMain!!.visibility = View.GONE
        llHalf!!.visibility = View.VISIBLE
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        val rangeFragment = RangeFragment()
        fragmentTransaction.replace(R.id.frame_bottom, rangeFragment, RANGE)
        fragmentTransaction.commit()
        videoFragment!!.visibility = View.VISIBLE
        if (hideControllerCalled) {
            EventBus.getDefault().post(HideMediaControllerEvent(false))
            hideControllerCalled = false
        }
        selectedState(ivRange, txtRange)
    }

    /**
     * switches between single and range mode
     */
    private fun toggleMode(isSingleMode: Boolean) {
        // This writes the mode to the app first, then swaps the text and background colours of the
        // two tabs. txtRange and txtSingle must both exist in the layout.
        app.setMode(isSingleMode)
        if (isSingleMode) {
            txtRange!!.setTextColor(resources.getColor(R.color.primaryTextColor))
            txtRange!!.setBackgroundColor(resources.getColor(R.color.white))
            txtSingle!!.setTextColor(resources.getColor(R.color.background))
            txtSingle!!.setBackgroundColor(resources.getColor(R.color.primaryTextColor))

        } else {
            txtRange!!.setTextColor(resources.getColor(R.color.white))
            txtRange!!.setBackgroundColor(resources.getColor(R.color.primaryTextColor))
            txtSingle!!.setTextColor(resources.getColor(R.color.primaryTextColor))
            txtSingle!!.setBackgroundColor(resources.getColor(R.color.background))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setupView must follow setContentView because it looks up views and calls rangeFragment.
        // videoManager is assigned only after setupView returns.
        setContentView(R.layout.activity_main_old)
        MobileAds.initialize(this) {}
        setupView()
        videoManager = VideoManager.getInstance()
        val imageSingle = findViewById<ImageView>(R.id.image_single)
        imageSingle.setOnClickListener { frameShotPermsission() }

        // The flag is cleared inside showSliderToolTip, so the two-step tooltip sequence runs at
        // most once after it succeeds.
        if(app.getShouldShowTabToolTip()){
            showSliderToolTip()
        }
    }

    private fun showSliderToolTip() {
        // If the layout has no ll_slider, this returns before clearing the flag, so the tooltip is
        // tried again on a later create.
        findViewById<View>(R.id.ll_slider) ?: return
        app.setShowShouldTabToolTip(false)

        var mFirebaseAnalytics = FirebaseAnalytics.getInstance(VideoEditingApp.getInstance()!!.applicationContext)
        mFirebaseAnalytics.logEvent("tooltip_slider", Bundle())
        val target = TapTarget.forView(findViewById(R.id.ll_slider), resources.getString(R.string.tooltip_slider_title), resources.getString(R.string.tooltip_slider_description))
            // All options below are optional
            .outerCircleColor(R.color.primaryDarkColor)      // Specify a color for the outer circle
            .outerCircleAlpha(.96f)            // Specify the alpha amount for the outer circle
            .targetCircleColor(R.color.white)   // Specify a color for the target circle
            .titleTextSize(20)                  // Specify the size (in sp) of the title text
            .titleTextColor(R.color.white)      // Specify the color of the title text
            .descriptionTextSize(15)            // Specify the size (in sp) of the description text
            .descriptionTextColor(R.color.text_color)  // Specify the color of the description text
            .textColor(R.color.primaryTextColor)            // Specify a color for both the title and description text
            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
            .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
            .drawShadow(true)                   // Whether to draw a drop shadow or not
            .cancelable(false)                  // Whether tapping outside the outer circle dismisses the view
            .tintTarget(true)                   // Whether to tint the target view's color
            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
            .cancelable(true)                  // Specify if the TapTarget can be cancelled by pressing the back button
            .targetRadius(60);                  // Specify the target radius (in dp)


        // Clicking, cancelling or dismissing the slider tooltip each leads to the snapper tooltip
        // once: a click and a cancel dismiss the view, so onTargetDismissed alone shows it.
        TapTargetView.showFor(this, target, object:TapTargetView.Listener(){
            // The listener can listen for regular clicks, long clicks or cancels
            override fun onTargetClick(view:TapTargetView) {
                super.onTargetClick(view);      // This call is optional
            }

            override fun onTargetCancel(view:TapTargetView) {
                super.onTargetCancel(view);      // This call is optional
            }

            override fun onTargetDismissed(view:TapTargetView, userInitiated: Boolean){
                super.onTargetDismissed(view, userInitiated);
                showSnapperToolTip()
            }

        });
    }

    private fun showSnapperToolTip() {
        // If the layout has no ll_single, this step is skipped silently.
        findViewById<View>(R.id.ll_single) ?: return


        var mFirebaseAnalytics = FirebaseAnalytics.getInstance(VideoEditingApp.getInstance()!!.applicationContext)
        mFirebaseAnalytics.logEvent("tooltip_snapperb", Bundle())
        val target = TapTarget.forView(findViewById(R.id.ll_single), resources.getString(R.string.tooltip_snapper_title), resources.getString(R.string.tooltip_snapper_description))
            // All options below are optional
            .outerCircleColor(R.color.secondaryDarkColor)      // Specify a color for the outer circle
            .outerCircleAlpha(.96f)            // Specify the alpha amount for the outer circle
            .targetCircleColor(R.color.white)   // Specify a color for the target circle
            .titleTextSize(20)                  // Specify the size (in sp) of the title text
            .titleTextColor(R.color.white)      // Specify the color of the title text
            .descriptionTextSize(15)            // Specify the size (in sp) of the description text
            .descriptionTextColor(R.color.text_color)  // Specify the color of the description text
            .textColor(R.color.primaryTextColor)            // Specify a color for both the title and description text
            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
            .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
            .drawShadow(true)                   // Whether to draw a drop shadow or not
            .cancelable(false)                  // Whether tapping outside the outer circle dismisses the view
            .tintTarget(true)                   // Whether to tint the target view's color
            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
            .cancelable(true)                  // Specify if the TapTarget can be cancelled by pressing the back button
            .targetRadius(60);                  // Specify the target radius (in dp)


        TapTargetView.showFor(this, target, object:TapTargetView.Listener(){
            // The listener can listen for regular clicks, long clicks or cancels
            override fun onTargetClick(view:TapTargetView) {
                super.onTargetClick(view);      // This call is optional
            }

        });
    }

    /**
     * View List UI init
     */
    private fun setupView() {
        progressBar = findViewById(R.id.progressbar)

        txtRange = findViewById(R.id.txt_range)
        txtSingle = findViewById(R.id.txt_single)
        txtSetting = findViewById(R.id.txt_setting)
        txtGallery = findViewById(R.id.txt_gallery)
        txtCustom = findViewById(R.id.txt_custom)
        txtSlider = findViewById(R.id.txt_slider)
        txtHome = findViewById(R.id.tv_home)

        llHalf = findViewById(R.id.ll_half)
        frameMain = findViewById(R.id.frame_main)
        videoFragment = findViewById(R.id.frag_video)

        ivSetting = findViewById(R.id.iv_setting)
        ivRange = findViewById(R.id.iv_range)
        ivGallery = findViewById(R.id.iv_gallery)
        ivSingle = findViewById(R.id.iv_single)
        ivCustom = findViewById(R.id.iv_custom)
        ivSlider = findViewById(R.id.iv_slider)
        ivHome = findViewById(R.id.iv_home)

        val llRange: LinearLayout? = findViewById(R.id.ll_range)
        val llSingle: LinearLayout? = findViewById(R.id.ll_single)
        val llSetting: LinearLayout? = findViewById(R.id.ll_settings)
        val llGallery: LinearLayout? = findViewById(R.id.ll_gallery)
        val llCustom: LinearLayout? = findViewById(R.id.ll_custom)
        val llHome: LinearLayout? = findViewById(R.id.ll_home)
        var llSlider: LinearLayout? = findViewById(R.id.ll_slider)

        // the slider tab is only shown for videos with more than one frame
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This if guards the whole try block, so nothing is queried when the layout has no
            // slider.
            if (llSlider != null)
            try {
                var retriever = MediaMetadataRetriever()
                retriever.setDataSource(
                    VideoEditingApp.getInstance()!!.applicationContext,
                    app.videoPath
                )
                var frameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                retriever.release()
                // A missing key gives null, and null or non-numeric text throws here. The catch
                // below swallows it and the slider keeps its layout visibility. For example, "240"
                // shows the tab and "1" leaves it as it was.
                var numberOfFrames = frameCount!!.toInt()
                if(numberOfFrames > 1) {
                    llSlider?.visibility = View.VISIBLE
                }
            } catch (e:Exception) {
            }
        }

        // ll_range marks a layout that has the tab bar. The other tab containers are then assumed
        // present, and a missing one throws.
        if (llRange != null) {
            llSingle!!.setOnClickListener { singleFrameFragment() }
            llRange.setOnClickListener { rangeFragment() }
            llCustom!!.setOnClickListener { customFragment() }
            llSlider!!.setOnClickListener { sliderFragment() }
            llGallery!!.setOnClickListener { galleryFragment() }
            llSetting!!.setOnClickListener { settingFragment() }
            llHome!!.setOnClickListener {
                // The ll_home tab closes this screen and opens HomeActivity in its place.
                finish()
                startActivity(Intent(applicationContext, HomeActivity::class.java))
            }
        }

        // The dialog exists only from this point on. Before it, showProgressDialog does nothing.
        // It is not cancelable, so only dismissDialog closes it.
        progressDialog = ProgressDialog(this)
        progressDialog!!.setCancelable(false)
        // The range tab is the first one shown. In landscape this returns early and no fragment is
        // added.
        rangeFragment()

    }

    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(event: GoToTabEvent) {
        // Only GALLERY is handled. It opens the gallery, passing the event's file name through,
        // which may be null.
        if (event.tab == GoToTabEvent.GALLERY) {
            galleryFragment(event.fileName)
        }
    }

    @Subscribe
    fun onEvent(event: VideoVewLoadedEvent?) {
        videoReady = true
    }


    override fun onPause() {
        super.onPause()
        // Unregistering in onPause means events posted while the activity is paused are not
        // received here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // The isRegistered check stops a second register call, which EventBus rejects, on repeated
        // resumes.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onSaveInstanceState(icicle: Bundle) {
        try {
            // The position is saved as a Long under "time" only when it is greater than zero. Any
            // failure reading the player skips the save, and the state is still saved.
            val position = VideoManager.getInstance()!!.mp.currentPosition
            if (position > 0) {
                icicle.putLong("time", position.toLong())
            }
        } catch (ex: Exception) {
        }

        super.onSaveInstanceState(icicle)
    }


    fun showProgressDialog(message: String?) {
        if (progressDialog != null) {
            // The dialog is shown before the message is set. It does nothing until onCreate has
            // created the dialog.
            progressDialog!!.show()
            progressDialog!!.setMessage(message)
        }
    }

    /**
     * This entry point skips the permission check. frameShotPermsission calls it only when the
     * grant is present or not needed, and onRequestPermissionsResult once it is granted.
     */
    fun singleShot() {
        scope.launch {
            setup()
            doneTakingShot(withContext(Dispatchers.Default) { takingShot() })
        }
    }

    companion object {

        /**
         * These tags are passed to replace when a tab's fragment is added. SINGLE is shared by the
         * snap and slider fragments.
         */
        private const val GALLERY = "gallery"
        private const val RANGE = "range"
        private const val CUSTOM = "custom"
        private const val SETTING = "setting"
        private const val SINGLE = "single"

        /**
         * This is the request code passed with the storage permission request in
         * frameShotPermsission.
         */
        private const val PERMISSION_EXTRCT_SINGLE = 1
    }

}
