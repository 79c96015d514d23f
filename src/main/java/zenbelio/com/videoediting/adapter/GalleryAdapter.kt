/*
 * RecyclerView adapter over an array of absolute image paths. Selection is kept as a set of paths,
 * not positions, so it survives reordering, and setFileList prunes it to the files still listed. A
 * tap starts PhotoPagerActivity with a "path" extra. A long press toggles the item and posts
 * whether anything is still selected.
 */
package zenbelio.com.videoediting.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.File

import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.activity.PhotoPagerActivity
import zenbelio.com.videoediting.events.ImageSelectedEvent

import org.greenrobot.eventbus.EventBus

/**
 * Grid of saved image files (absolute paths). A tap opens the pager on the file, a long press
 * selects or unselects it and posts ImageSelectedEvent.
 */
class GalleryAdapter(var files: Array<String>) : RecyclerView.Adapter<GalleryAdapter.PhotoHolder>() {

    /**
     * Keyed by path. Read directly by GalleryFragment, which also clears it after a GIF is made.
     */
    val selected = HashSet<String>()

    /**
     * The selected files in grid order, oldest first.
     */
    fun selectedFiles(): ArrayList<String> = ArrayList(files.filter { selected.contains(it) })

    fun setFileList(files: Array<String>) {
        this.files = files
        // Drops the paths that are no longer listed, such as deleted files, so selectedFiles never
        // returns them.
        selected.retainAll(files.toSet())
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_photo_cell, parent, false)
        return PhotoHolder(v)
    }

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        val path = files[position]
        Glide.with(holder.imageView.context)
            .load(File(path))
            .placeholder(R.drawable.ic_image_holder)
            .into(holder.imageView)
        // The check mark is set on every bind, because recycled holders keep the previous item's
        // state.
        holder.checkBox.visibility = if (selected.contains(path)) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            val i = Intent(it.context, PhotoPagerActivity::class.java)
            i.putExtra("path", path)
            it.context.startActivity(i)
        }
        holder.itemView.setOnLongClickListener {
            // remove returns false when the path was absent, and it is then added, so each long
            // press toggles the item.
            if (!selected.remove(path)) selected.add(path)
            // bindingAdapterPosition gives the holder's current place, which may have shifted
            // since the bind.
            notifyItemChanged(holder.bindingAdapterPosition)
            EventBus.getDefault().post(ImageSelectedEvent(selected.isNotEmpty()))
            // Returning true consumes the long press, so the click listener does not fire too.
            true
        }
    }

    inner class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.iv_photo_cell)
        val checkBox: ImageView = view.findViewById(R.id.cb_photo_selection)
    }
}
