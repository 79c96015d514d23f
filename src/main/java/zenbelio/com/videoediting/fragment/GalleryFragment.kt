/*
 * Shows the saved images in a three-column grid through GalleryAdapter. It rereads
 * VideoEditingApp.getListFiles on every resume and on the events it receives. EventBus is
 * registered only between onStart and onStop. Selection events show or hide the GIF button, which
 * runs ImageUtil.saveGif on an IO thread with the selected paths. GifCreationEvent reports the
 * outcome and clears the selection on success. targetFile is used once, as soon as it is found.
 */
package zenbelio.com.videoediting.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import zenbelio.com.videoediting.ImageUtil
import zenbelio.com.videoediting.R
import zenbelio.com.videoediting.VideoEditingApp
import zenbelio.com.videoediting.adapter.GalleryAdapter
import zenbelio.com.videoediting.events.GifCreationEvent
import zenbelio.com.videoediting.events.ImageSelectedEvent
import zenbelio.com.videoediting.events.RefeshGalleryEvent
import zenbelio.com.videoediting.events.SetDefaultImageGalleryEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Grid of the saved images. targetFile, when given (or sent later by SetDefaultImageGalleryEvent),
 * is scrolled into view once it is in the list.
 */
class GalleryFragment(private var targetFile: String? = null) : Fragment() {
    /**
     * Read when the fragment is constructed, so VideoEditingApp.onCreate must already have run.
     */
    private val app = VideoEditingApp.getInstance()
    private var recyclerView: RecyclerView? = null
    private var btnGif: Button? = null
    private var adapter: GalleryAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_gallery, container, false)
        // Starts empty; the first loadFiles, in onResume, fills it.
        adapter = GalleryAdapter(arrayOf())
        recyclerView = view.findViewById(R.id.rv_gallery)
        recyclerView!!.layoutManager = GridLayoutManager(view.context, COLUMNS)
        recyclerView!!.adapter = adapter

        // Shown only while images are selected (ImageSelectedEvent).
        btnGif = view.findViewById(R.id.btn_make_gif)
        btnGif!!.setOnClickListener {
            // The list is copied on the main thread before the launch, so later selection changes
            // do not alter a save in progress.
            val files = adapter!!.selectedFiles()
            // saveGif decodes and encodes every image, so it runs off the main thread; its result
            // comes back as a GifCreationEvent.
            lifecycleScope.launch(Dispatchers.IO) {
                // With GIF_DELAY 500, each image shows for half a second.
                ImageUtil.saveGif(files, app.applicationContext, GIF_DELAY)
            }
        }

        app.trackScreenView(activity, "Gallery")
        return view
    }

    private fun loadFiles() {
        adapter!!.setFileList(app.listFiles)
        // Visibility is worked out again after setFileList has pruned the selection; if the only
        // selected file was deleted, the button hides.
        btnGif!!.visibility = if (adapter!!.selected.isEmpty()) View.GONE else View.VISIBLE
        // indexOf returns -1 while there is no target or it is not yet listed; the target is then
        // kept for the next load.
        val index = adapter!!.files.indexOf(targetFile)
        if (index >= 0) {
            recyclerView!!.scrollToPosition(index)
            // Clearing the target keeps later reloads from jumping back to it.
            targetFile = null
        }
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when an already registered subscriber registers again, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Events posted while stopped (a delete in PhotoPagerActivity) are missed, and ViewPager2
        // starts this page before it is shown (frames saved meanwhile post no event), so the list
        // is read again whenever the page is shown.
        loadFiles()
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ImageSelectedEvent) {
        // The button follows whether the adapter still has any selection.
        btnGif!!.visibility = if (event.hasSelections) View.VISIBLE else View.GONE
    }

    /**
     * Posted by ImageUtil.saveGif from the background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GifCreationEvent) {
        if (event.error) {
            Toast.makeText(requireContext(), R.string.gif_error, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(requireContext(), R.string.gif_created, Toast.LENGTH_LONG).show()
            // The selection is cleared only on success, so after an error the same images can be
            // tried again.
            adapter!!.selected.clear()
        }
        // The reload shows the new GIF and, after a successful clear, hides the button.
        loadFiles()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RefeshGalleryEvent) {
        loadFiles()
    }

    /**
     * Sticky, so it is removed once taken; otherwise every return to the tab would scroll again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: SetDefaultImageGalleryEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        // Replaces any earlier target; loadFiles scrolls to it if it is already listed.
        targetFile = event.defaultImage
        loadFiles()
    }

    companion object {
        /**
         * Number of grid columns.
         */
        private const val COLUMNS = 3

        /** Milliseconds each image is shown in a made GIF. */
        private const val GIF_DELAY = 500
    }
}
