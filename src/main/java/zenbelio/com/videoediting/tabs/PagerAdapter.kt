/*
 * Serves a ViewPager2 from a fixed list: the page count is the list's size, and each position
 * returns the same fragment instance stored at that index rather than building a new one.
 */
package zenbelio.com.videoediting.tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The tab pages, in the order of the list. With the default item ids each page is tagged "f" plus
 * its position.
 */
class PagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val fragments: ArrayList<Fragment>
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment = fragments[position]

    override fun getItemCount(): Int = fragments.size
}
