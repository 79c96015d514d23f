/*
 * Shows a strip of thumbnails taken from the app's current video URI, one every 100 ms within one
 * second either side of a given time, and posts the tapped frame's time on the event bus. The
 * constructor opens one shared MediaMetadataRetriever on the URI and builds timeList. Each bind
 * starts an IO coroutine that grabs a scaled frame, then switches to the main thread to hand it to
 * Glide. Recycling a cell cancels that job and clears its image. The retriever is released when
 * the adapter is detached from its RecyclerView.
 */
package zenbelio.com.videoediting.adapter

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.events.VideoFramePickedEvent

import org.greenrobot.eventbus.EventBus

/**
 * currentTime is in milliseconds, the same unit as every entry in timeList.
 */
class KeyFrameAdapter(currentTime: Int) : RecyclerView.Adapter<KeyFrameAdapter.PhotoHolder>() {

    /**
     * One retriever serves every bind coroutine, and onDetachedFromRecyclerView releases it.
     */
    private var retriever: MediaMetadataRetriever = MediaMetadataRetriever()

    /**
     * Frame times in milliseconds, one per item; getItemCount returns its size.
     */
    var timeList: ArrayList<Int> = ArrayList()
    var bitmaps: ArrayList<Bitmap> = ArrayList()
    var lastIndex = 0
    private var recyclerView: RecyclerView? = null

    init {

        val uri = VideoEditingApp.getInstance().UrivideoPath
        // With no URI the retriever gets no data source, and only analytics events are logged;
        // timeList is still filled below.
        if (uri == null) {
            val videoPath = VideoEditingApp.getInstance().videoPath
            val bundle = Bundle()
            var nameString = videoPath.toString()
            // Cuts the path to 99 characters to stay under Analytics' 100-character limit on
            // parameter values.
            if (nameString.length > 99) {
                nameString = nameString.substring(0, 99)
            }
            bundle.putString("path", nameString)
            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext).logEvent("add_video_tab", bundle)
            FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext).logEvent("error_null_uri_adapter", Bundle())
        } else {
            // The first failure logs the file type and the exception, then retries once; a second
            // failure is only recorded.
            try {
                retriever.setDataSource(
                    VideoEditingApp.getInstance().applicationContext,
                    VideoEditingApp.getInstance().UrivideoPath
                )
            } catch (e: Exception) {
                val type = ImageUtil.getFileTypeFromUri(VideoEditingApp.getInstance().UrivideoPath)
                val bundle = Bundle()
                bundle.putString("file_type", type)
                FirebaseAnalytics.getInstance(VideoEditingApp.getInstance().applicationContext)
                    .logEvent("error_file_frame_adapter", bundle)
                FirebaseCrashlytics.getInstance().recordException(e)
                retriever.release()
                // a released retriever can't be reused, so retry with a fresh one
                retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(
                        VideoEditingApp.getInstance().applicationContext,
                        VideoEditingApp.getInstance().UrivideoPath
                    )
                } catch (e1: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e1)
                }
            }

            this.timeList = ArrayList()
            bitmaps = ArrayList()
        }
        // frame times within one second on either side of the current time, every 100 ms
        var offset = -1000
        while (offset <= 1000) {
            // Only times above zero are kept. For currentTime = 500, offsets -1000 to -500 give 0
            // or less and are skipped, leaving the 15 times 100..1500. Any currentTime above 1000
            // gives all 21.
            if (currentTime + offset > 0) {
                this.timeList.add(currentTime + offset)
            }
            offset += 100
        }

    }

    /**
     * Runs inside the IO coroutine from onBindViewHolder, so the slow frame grab stays off the
     * main thread.
     */
    private suspend fun addImage(time: Int, holder: PhotoHolder) {
        val image: Bitmap? = getImageAtTime(time)

        setImageOnMainThread(image, holder)
    }

    private suspend fun getImageAtTime(time: Int): Bitmap? {
        try {
            // For example, 1500 ms becomes 1,500,000 µs. OPTION_CLOSEST asks for the frame nearest
            // that time, not just a sync frame, scaled to fit 200 by 200.
            return retriever.getScaledFrameAtTime(
                TimeUnit.MILLISECONDS.toMicros(time.toLong()),
                MediaMetadataRetriever.OPTION_CLOSEST,
                200,
                200
            )
        } catch (e: Exception) {
            // A failed grab returns null, so Glide shows the placeholder instead.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    private suspend fun setImageOnMainThread(image: Bitmap?, holder: PhotoHolder) {
        try {
            // Glide's into() must run on the main thread. If the job was cancelled first,
            // withContext throws and the catch below swallows it.
            withContext(Dispatchers.Main) {
                Glide.with(holder.imageView.context)
                    .asBitmap()
                    .load(image)
                    .placeholder(R.drawable.ic_image_holder)
                    .thumbnail()
                    .into(holder.imageView)
            }
        } catch (e: Exception) {
        }
    }

    override fun getItemCount(): Int {

        return timeList.size
    }

    /**
     * Glide requires memory clearing on the main thread and disk-cache clearing off it, hence the
     * two scopes.
     */
    fun kill() {
        CoroutineScope(Dispatchers.Main).launch {
            Glide.get(VideoEditingApp.getInstance().applicationContext).clearMemory()
        }
        CoroutineScope(Dispatchers.IO).launch {
            Glide.get(VideoEditingApp.getInstance().applicationContext).clearDiskCache()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        retriever.release()
    }

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        // Skips holders already loading; onViewRecycled resets the flag.
        if (holder.hasImage) {
            return
        }

        // The job is kept so onViewRecycled can cancel it.
        holder.job = CoroutineScope(Dispatchers.IO).launch {
            val time: Int = timeList[position]
            holder.time = time
            addImage(time, holder)
        }
        holder.hasImage = true
        // Set right away as well, so a tap before the coroutine starts still posts this cell's
        // time.
        holder.time = timeList[position]
        holder.imageView.setOnClickListener {
            VideoEditingApp.getInstance().trackEvent(Bundle(), "action_slider_tap")
            val event = VideoFramePickedEvent(holder.time)
            EventBus.getDefault().post(event)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_slider_cell, parent, false)
        return PhotoHolder(v)
    }

    override fun onViewRecycled(holder: PhotoHolder) {

        super.onViewRecycled(holder)

        // Resetting the flag lets the next bind load a frame for its new position.
        holder.hasImage = false
        holder.job?.cancel()
        Glide.with(VideoEditingApp.getInstance().applicationContext).clear(holder.imageView)
    }

    /**
     * Holds one cell's image view plus the load state read by onBindViewHolder and onViewRecycled.
     */
    inner class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.iv_photo_cell)
        private var filePath: String? = null
        var app = VideoEditingApp.getInstance()
        var hasImage: Boolean = false
        var time: Int = 0
        var job: Job? = null
    }
}
