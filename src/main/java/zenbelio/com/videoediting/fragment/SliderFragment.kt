/*
 * Shows single frames of the app's video, chosen by position in milliseconds, and lets the user
 * seek, step, jump, type a position, enlarge a frame and save it. Each request goes through
 * goToPosition, which queues a decode on the one-thread decoder dispatcher. The decode reads the
 * frame from the shared retriever, keeps it in image, then switches to the main thread to update
 * the seek bar, the labels and the ImageView, and to record the position in
 * VideoManager.sliderFrame. lastPosition holds the latest requested position and is used for the
 * first draw and for naming the saved frame. EventBus events received between onStart and onStop
 * also call goToPosition, and saving passes through a storage permission check on Q and below.
 */
package zenbelio.com.videoediting.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.VideoManager
import zenbelio.com.videoediting.activity.HomeActivity
import zenbelio.com.videoediting.activity.PhotoPagerActivity
import zenbelio.com.videoediting.adapter.KeyFrameAdapter
import zenbelio.com.videoediting.events.PauseVideoEvent
import zenbelio.com.videoediting.events.UserToggleVideoEvent
import zenbelio.com.videoediting.events.VideoFramePickedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SliderFragment : Fragment() {
    /**
     * Supplies sliderFrame, which is read to restore the frame and written on each draw, and
     * mp.currentPosition for the jump button and toggle events.
     */
    private lateinit var videoManager: VideoManager
    private var imageView: ImageView? = null
    private var tvIndex: TextView? = null
    /**
     * The last position passed to goToPosition, in milliseconds.
     */
    private var lastPosition = 0
    internal var recyclerView: RecyclerView? = null
    internal var adapter: KeyFrameAdapter? = null
    /**
     * The video duration in milliseconds, set on the main thread once the metadata is read. It
     * stays 0 if setDataSource fails, and it is the upper bound that onIndexEntered checks.
     */
    private var size: Int? = 0
    /**
     * Written only inside decoder coroutines, in onCreateView and onDestroyView. While it is null,
     * getImageAtTime returns null and no frame is drawn.
     */
    internal var retriever: MediaMetadataRetriever? = null
    /**
     * The most recently decoded frame. It is shown in the enlarge dialog and written to storage by
     * saveBitmap, and it becomes null when a decode returns nothing.
     */
    private var image: Bitmap? = null
    private var seekFrames: SeekBar? = null
    private var tvInfo: TextView? = null
    private var adView: AdView? = null
    private var adViewRoot: FrameLayout? = null
    internal lateinit var app: VideoEditingApp
    // The retriever and image are used on this one thread, one request at a time, in order.
    private val decoder = Dispatchers.IO.limitedParallelism(1)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_slider, container, false)
        app = VideoEditingApp.getInstance()
        videoManager = VideoManager.getInstance()
        // The retriever is created off the main thread. The first frame is then drawn at
        // lastPosition, which may have been changed by goToPosition while the data source was
        // loading. A failing setDataSource is recorded and shown in the result line.
        lifecycleScope.launch(decoder) {
            retriever = MediaMetadataRetriever()
            try {
                retriever!!.setDataSource(VideoEditingApp.getInstance().applicationContext, app.getVideoPath())
                // The duration metadata is text in milliseconds. If it is missing or not numeric,
                // the !! or toInt throws into the catch. For example, "12500" makes the seek bar
                // max 12500, so each step of the bar is one millisecond.
                val duration = retriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt()
                // Views are touched only on the main thread.
                launch(Dispatchers.Main) { seekFrames!!.max = duration; size = duration }
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                launch(Dispatchers.Main) { tvInfo!!.setText(resources.getString(R.string.sorry_wrong)) }
            }
            launch {
                addImage(lastPosition)
            }
        }


        recyclerView = rootView.findViewById<RecyclerView>(R.id.rv_preview)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.setHasFixedSize(true)

        // The listener intercepts nothing and ignores every event, so touches reach the list
        // unchanged.
        val listener = object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = false
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        }
        recyclerView?.addOnItemTouchListener(listener)


        seekFrames = rootView.findViewById<SeekBar>(R.id.seek_frames)
        // SeekBar.setMin exists only from API O. Older versions keep the default minimum of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekFrames!!.min = 0
        }

        tvIndex = rootView.findViewById<TextView>(R.id.tv_info)
        tvInfo = rootView.findViewById<TextView>(R.id.tv_results)
        imageView = rootView.findViewById<ImageView>(R.id.iv_image)
        imageView!!.setOnClickListener { viewImageDialog() }

        seekFrames?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // During a drag only the label follows the thumb. The frame is decoded once, when
                // the touch ends.
                tvIndex!!.text = resources.getString(R.string.frame) + "  " + progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                goToPosition(seekBar.progress, true)
            }
        })

        rootView.findViewById<ImageView>(R.id.iv_left).setOnClickListener(View.OnClickListener {
            // Stops at 0. Setting the progress first fires onProgressChanged, which updates the
            // label, and then the decode is requested for the new value.
            if (seekFrames!!.progress < 1) return@OnClickListener
            seekFrames!!.progress = seekFrames!!.progress - 1
            goToPosition(seekFrames!!.progress, true)
        })

        rootView.findViewById<ImageView>(R.id.iv_right)
            .setOnClickListener(View.OnClickListener {
                // Stops at max. With max 12500 and progress 12500 the click does nothing, and with
                // progress 12499 it moves to 12500.
                if (seekFrames!!.progress > seekFrames!!.max - 1) return@OnClickListener
                seekFrames!!.progress = seekFrames!!.progress + 1
                goToPosition(seekFrames!!.progress, true)
            })

        // This restores the last frame shown, because sliderFrame is written each time a frame is
        // drawn. Its decode waits on the decoder thread until the retriever exists.
        goToPosition(videoManager.sliderFrame, true)


        rootView.findViewById<Button>(R.id.btn_jump).setOnClickListener(View.OnClickListener {
            goToPosition(videoManager.mp.currentPosition, true)
        })


        rootView.findViewById<Button>(R.id.btn_save).setOnClickListener(View.OnClickListener {

            savePermission()
        })


        tvIndex?.setOnClickListener(View.OnClickListener {
            val promptsView: View = inflater.inflate(R.layout.dialog_index_picker, null)
            val alertDialog: AlertDialog = AlertDialog.Builder(tvIndex!!.context).create()
            alertDialog.setCancelable(true)
            alertDialog.setMessage(resources.getString(R.string.jump_frame))

            val etIndex: EditText = promptsView.findViewById(R.id.et_index)
            val tvError: TextView = promptsView.findViewById(R.id.tv_error)


            // The positive button gets no listener here, because its click handler is attached
            // after show() below.
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                resources.getString(R.string.ok),
                null as DialogInterface.OnClickListener?
            )
            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                resources.getString(R.string.cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        alertDialog.dismiss()
                    }
                }
            )

            alertDialog.setView(promptsView)
            alertDialog.show()
            // Set after show(), so the dialog stays open while onIndexEntered shows its error line.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                onIndexEntered(etIndex, alertDialog, tvError, alertDialog, AlertDialog.BUTTON_POSITIVE)
            }
        })
        app.trackScreenView(activity, "Slider Fragment")
        return rootView
    }

    /**
     * The retriever, bitmap and ad views are released together with the view hierarchy.
     */
    override fun onDestroyView() {


            // Release runs on the decoder thread, so it cannot overlap a decode that is in
            // progress. It uses its own scope so that it still runs while the view is being torn
            // down.
            CoroutineScope(decoder).launch { retriever?.release(); retriever = null }
            image?.recycle()
            image = null
            adViewRoot?.removeAllViews()
            adViewRoot = null
            adView?.destroy()
            adView = null


        super.onDestroyView()
    }

    /**
     * Duration in milliseconds, or 0 before the metadata has been read.
     */
    fun getSize(): Int? {
        return size
    }

    fun setSize(size: Int?) {
        this.size = size
    }

    /**
     * Every step is skipped below API P, so on older devices only lastPosition changes. Each call
     * queues its own decode, and the single decoder thread runs them one at a time. When
     * updateList is true, the key frame list is rebuilt around the position.
     */
    private fun goToPosition(position: Int, updateList: Boolean) {
        lastPosition = position
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                CoroutineScope(decoder)
                    .launch {
                        addImage(position)
                    }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                tvInfo!!.setText(resources.getString(R.string.sorry_wrong))
            }

            if (updateList) {

                // Without a video URI the list cannot be built. The error is logged, a toast is
                // shown, and HomeActivity is started with the task cleared.
                if (VideoEditingApp.getInstance().UrivideoPath == null) {
                    FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext).logEvent("error_null_uri", Bundle())
                    FirebaseCrashlytics.getInstance().recordException(java.lang.Exception("error_slider_null"))

                    Toast.makeText(
                        VideoEditingApp.getInstance().applicationContext,
                        resources.getText(R.string.error_general),
                        Toast.LENGTH_LONG
                    ).show()
                    val homeIntent =
                        Intent(VideoEditingApp.getInstance().applicationContext, HomeActivity::class.java)
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(homeIntent)

                } else {
                    // The adapter is built off the main thread, and then attached on the main
                    // thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        adapter = KeyFrameAdapter(position)
                        CoroutineScope(Dispatchers.Main).launch {
                            recyclerView?.adapter = adapter
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the decoder thread. A null frame leaves the screen unchanged but clears image, so a
     * later save reports sorry_wrong.
     */
    internal suspend fun addImage(time: Int) {
        image = getImageAtTime(time)
        if (image != null) {
            updateImageMainThread(image!!, time)
        }
    }

    private fun onIndexEntered(
        etIndex: EditText,
        alertDialog: AlertDialog,
        tvError: TextView,
        dialog: DialogInterface,
        which: Int
    ) {
        // Empty text dismisses the dialog without returning. Parsing the empty text then throws,
        // so the catch below still runs and returns.
        if (etIndex.text.toString().length == 0) alertDialog.dismiss()

        var index: Int = 0

        try {
            // Text such as "12a", or a value outside the Int range, lands in the catch and shows
            // the error line with the current duration.
            index = Integer.parseInt(etIndex.text.toString())
        } catch (e: Exception) {
            tvError.visibility = (View.VISIBLE)
            tvError.text = resources.getString(R.string.set_index_less) + size
            return
        }

        // Here an index equal to size is accepted, and only larger values are rejected. On success
        // the frame moves to the entered position.
        if (index > this.size!!) {
            tvError.visibility = (View.VISIBLE)
            tvError.text = (resources.getString(R.string.set_index_less) + size)
        } else {
            // The raw entered text stays in the label until the decode replaces it with the frame
            // label.
            tvIndex!!.text = etIndex.text.toString()
            goToPosition(index, true)
            alertDialog.dismiss()
        }
    }

    /**
     * Runs after the permission check in savePermission or onRequestPermissionsResult. A null
     * image, or a null or empty path from ImageUtil, shows sorry_wrong, and otherwise image_saved
     * is shown.
     */
    private fun saveBitmap() {

        VideoEditingApp.getInstance().trackEvent(Bundle(), "frame_slider_save")

        val path = if (image != null) {
            ImageUtil.saveBitmap(image!!, lastPosition, VideoEditingApp.getInstance().applicationContext)
        } else {
            null
        }

        tvInfo!!.text = (resources.getString(if (path.isNullOrEmpty()) R.string.sorry_wrong else R.string.image_saved))


        // The listener is replaced on each save. When the save succeeded, tapping the result opens
        // PhotoPagerActivity with the path. Otherwise the tap only logs to Crashlytics.
        tvInfo!!.setOnClickListener(View.OnClickListener {
            if (path != null) {
                val gridIntent = Intent(it.context, PhotoPagerActivity::class.java)
                gridIntent.putExtra("path", path)
                startActivity(gridIntent)

                app.trackEvent(Bundle(), "gallery_slider")
            } else {
                FirebaseCrashlytics.getInstance()
                    .log("uri " + path)

                FirebaseCrashlytics.getInstance().recordException(Exception("Last Path Null"))

            }
        })
    }

    /**
     * Converts milliseconds to microseconds, so 1500 ms becomes 1,500,000 µs. OPTION_CLOSEST asks
     * for the frame nearest that time, not only the nearest sync frame.
     */
    private suspend fun getImageAtTime(position: Int): Bitmap? {
        return retriever?.getFrameAtTime(
            TimeUnit.MILLISECONDS.toMicros(position.toLong()),
            MediaMetadataRetriever.OPTION_CLOSEST
        )
    }

    /**
     * Setting the progress fires onProgressChanged, which overwrites the label written just before
     * it with the two-space form. This happens only when the progress actually changes. Exceptions
     * from the view updates are recorded and not rethrown.
     */
    private suspend fun updateImageMainThread(image: Bitmap, position: Int) {
        try {
            withContext(Dispatchers.Main) {
                videoManager.sliderFrame = position
                tvIndex!!.text = (resources.getString(R.string.frame) + position)
                seekFrames!!.progress = (position)
                Glide
                    .with(tvIndex!!.context)
                    .asBitmap()
                    .load(image)
                    .placeholder(R.drawable.ic_image_holder)
                    .into(imageView!!)

                tvInfo!!.text = ""
            }

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Shows the current image enlarged. The Save button uses the same permission path as btn_save.
     */
    private fun viewImageDialog() {

        VideoEditingApp.getInstance().trackEvent(Bundle(), "action_enlarge image")
        val builder = AlertDialog.Builder(imageView!!.context)
        val dialogLayout: View = layoutInflater.inflate(R.layout.dialog_image_preview, null)
        builder.setView(dialogLayout)

        dialogLayout.findViewById<ImageView>(R.id.image_large_view).setImageBitmap(image)


        builder.setPositiveButton(
            resources.getText(R.string.save)
        ) { dialogInterface, _ ->
            savePermission()
            dialogInterface.dismiss()
        }

        builder.setNegativeButton(
            resources.getText(R.string.ok)
        ) { dialogInterface, _ -> dialogInterface.dismiss() }
        builder.create().show()
    }

    /**
     * Moves to the picked time without rebuilding the key frame list.
     */
    @Subscribe
    fun onEvent(event: VideoFramePickedEvent) {
        goToPosition(event.time, false)
    }


    companion object {
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        const val PERMISSION_EXTRCT = 0
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Only the first result is checked. A denial or an empty result leaves the frame unsaved,
        // with no message.
        if (requestCode == PERMISSION_EXTRCT) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveBitmap()
            }
            return
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks for the video to be paused whenever this fragment resumes.
        EventBus.getDefault().post(PauseVideoEvent(true))
    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    @Subscribe
    fun onEvent(event: UserToggleVideoEvent) {
        // Goes to the player's current position and rebuilds the key frame list.
        goToPosition(videoManager.mp.currentPosition, true)
    }

    fun savePermission() {

        // On API 29 and below WRITE_EXTERNAL_STORAGE is checked at run time. When it is missing,
        // the save waits for onRequestPermissionsResult. On newer versions the frame is saved
        // directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_EXTRCT
                )
            } else {
                saveBitmap()
            }

        } else {
            saveBitmap()
        }
    }
}
