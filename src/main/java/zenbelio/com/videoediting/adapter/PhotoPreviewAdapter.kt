/*
 * A RecyclerView adapter that shows one frame of a video per cell, where each entry of dataSet is
 * a timestamp in milliseconds. Binding a cell cancels that cell's earlier job and starts a
 * coroutine that pulls the frame through ImageUtil.getFrame and hands it to Glide on the main
 * thread. Tapping a cell extracts the frame again and opens a preview dialog whose save button
 * goes through the permission check before ImageUtil.saveBitmap writes the image. The video path
 * is read from VideoEditingApp when the adapter attaches to its RecyclerView, so attaching must
 * happen before any bind. The dialogIsUp flag is shared by the adapter and lets only one preview
 * dialog be open at a time.
 */
package zenbelio.com.videoediting.adapter

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp

class PhotoPreviewAdapter(var dataSet: ArrayList<Int>, var activity: Activity) : RecyclerView.Adapter<PhotoPreviewAdapter.ImageHolder>() {
    var recyclerView: RecyclerView? = null

    /**
     * Set in onAttachedToRecyclerView; reading it before the adapter is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var videoPath: Uri

    /**
     * Set to true when a dialog opens and set back to false by its cancel, save and ok paths, so
     * further taps are ignored while a dialog is showing.
     */
    var dialogIsUp = false

    inner class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        var milliseonds: Int? = null
        /**
         * Holds the frame extraction started by the last bind, so the next bind can cancel it.
         */
        var job: Job? = null
        var hasImage = false

        private var isChecked = false

        var app = VideoEditingApp.getInstance()
        val imageView: ImageView
        val checkBox: ImageView
        val imageWrapper: FrameLayout

        init {
            this.imageView = view.findViewById<View>(R.id.iv_photo_cell) as ImageView
            this.checkBox = view.findViewById<View>(R.id.cb_photo_selection) as ImageView
            checkBox.visibility = View.GONE
            imageWrapper = view.findViewById<View>(R.id.fl_image_wrapper) as FrameLayout
        }
    }

    /**
     * Logs an analytics event first, then passes the bitmap and its timestamp to ImageUtil with
     * the application context.
     */
    private fun saveBitmap(image: Bitmap, milliSeconds: Int) {
        VideoEditingApp.getInstance().trackEvent(Bundle(), "frame_slider_save")
        ImageUtil.saveBitmap(image, milliSeconds, VideoEditingApp.getInstance().applicationContext)
    }

    // The storage permission only has to be requested up to Android 10
    private fun savePermission(image: Bitmap, milliSeconds: Int) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    VideoEditingApp.getInstance().applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Only the request is made here, with request code 0; this call does not save the
                // bitmap after the request.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
            } else {
                saveBitmap(image, milliSeconds)
            }
        } else {
            saveBitmap(image, milliSeconds)
        }
    }


    private fun viewImageDialog(image: Bitmap, milliseconds: Int) {
        if (activity != null && !dialogIsUp) {
            // The flag is raised before the dialog is built, so a second tap that arrives
            // meanwhile fails the check above.
            dialogIsUp = true
            VideoEditingApp.getInstance().trackEvent(Bundle(), "action_enlarge image")
            val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
            val inflater: LayoutInflater = LayoutInflater.from(activity)
            val dialogView: View = inflater.inflate(R.layout.dialog_image_preview, null)
            val imageView: ImageView = dialogView.findViewById<View>(R.id.image_large_view) as ImageView
            imageView.setImageBitmap(image)
            alertBuilder.setView(dialogView)
            // Back presses and taps outside the dialog land here, and without this reset no later
            // dialog could open.
            alertBuilder.setOnCancelListener {
                dialogIsUp = false
            }
            alertBuilder.setPositiveButton(
                activity.resources.getText(R.string.save)
            ) { dialogInterface: DialogInterface, i: Int ->
                savePermission(image, milliseconds)
                dialogInterface.dismiss()
                dialogIsUp = false
            }
            alertBuilder.setNegativeButton(
                activity.resources.getText(R.string.ok)
            ) { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
                dialogIsUp = false
            }
            alertBuilder.create().show()
        }
    }

    override fun getItemCount(): Int {
        return dataSet.count()
    }

    fun kill() {
        // Glide needs clearMemory on the main thread and clearDiskCache on a background thread,
        // which is why the two calls go to different dispatchers; neither scope is tied to a
        // lifecycle.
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

        // The path is read once per attach, so every later bind and tap uses the video that was
        // current at attach time.
        videoPath = VideoEditingApp.getInstance().videoPath
    }


    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        if (position > dataSet.size) {
            return
        }
        val milliseconds = dataSet[position]
        // Extracting the frame runs on Dispatchers.Default to keep it off the UI thread. Only the
        // Glide load and the view changes switch back to Main. The cell's previous extraction is
        // cancelled, so a rebound cell never gets the frame of its old position.
        holder.job?.cancel()
        holder.job = CoroutineScope(Dispatchers.Default).launch {

            val bitmap = ImageUtil.getFrame(videoPath,milliseconds)
            withContext(Dispatchers.Main){
                // If the bitmap is null or fails to load, Glide shows the ic_touch drawable.
                Glide.with(VideoEditingApp.getInstance().applicationContext).load(bitmap)
                    .error(holder.checkBox.context.resources.getDrawable(R.drawable.ic_touch))
                    .into( holder.imageView)
                // Cell layout is reset to full width with wrapped height and zero margins once the
                // frame is set, and the wrapper's foreground is removed.
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(0,0,0,0)
                holder.imageView.layoutParams = params
                holder.imageWrapper.foreground = null
            }
        }
        // Stored right away at bind time, before the extraction job has finished.
        holder.milliseonds = milliseconds

        // Reloads the frame at this position off the UI thread and shows it enlarged
        holder.imageView.setOnClickListener {
            // This coroutine is not kept in holder.job, so a rebind does not cancel it; it uses
            // the milliseconds captured at bind time, e.g. a tap on the cell bound to 1500
            // previews frame 1500.
            CoroutineScope(Dispatchers.Default).launch {
                val bitmap = ImageUtil.getFrame(videoPath,milliseconds)
                withContext(Dispatchers.Main) {
                    if (bitmap == null) {
                        Toast.makeText(
                            VideoEditingApp.getInstance().applicationContext,
                            VideoEditingApp.getInstance().getText(R.string.error_general),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        viewImageDialog(bitmap, milliseconds)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val cellView = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_photo_cell, parent, false)
        return ImageHolder(
            cellView
        )
    }

    override fun onViewRecycled(holder: ImageHolder) {
        super.onViewRecycled(holder)
        // Clearing the Glide request stops a pending load from drawing an old frame into a view
        // that is about to be reused.
        holder.hasImage = false
        Glide.with(VideoEditingApp.getInstance().applicationContext).clear(holder.imageView)
    }
}
