/*
 * Builds a drawer screen with a one-page ViewPager and a podcast card whose taps go to the host
 * activity through PodcastClick. A string resource decides whether the podcast button row is
 * shown. The listener is set in onCreateView and cleared in onDestroy.
 */
package allradio

import allradio.podcast.PodcastCategoryFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.blumedialab.allradio.R

class DrawerFragment : Fragment() {
    var mListener: PodcastClick? = null


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_drawer, container, false)


        val pager: ViewPager = view.findViewById(R.id.pager)
        val podcastButton: LinearLayout = view.findViewById(R.id.podcastButtonLL)
        // The flag is read as text, so any value other than "true", in any letter case, hides the
        // row.
        if (getString(R.string.show_podcast).equals("true", ignoreCase = true)) {
            podcastButton.visibility = View.VISIBLE
        } else {
            podcastButton.visibility = View.GONE
        }
        val sectionsPagerAdapter = SectionsPagerAdapter(
                context,
                childFragmentManager
        )
        pager.adapter = sectionsPagerAdapter

        // This cast throws ClassCastException if the host activity does not implement
        // PodcastClick.
        mListener= activity as PodcastClick
        view.findViewById<CardView>(R.id.podcastCardView).setOnClickListener {
            mListener?.podcastClickListner()
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        mListener = null
    }

    interface PodcastClick{
        fun podcastClickListner()
    }





    /**
     * The !! makes a null FragmentManager throw when the adapter is built.
     */
    class SectionsPagerAdapter(var context: Context?, fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                ChooseLanguageFragment.newInstance()
            } else {
                PodcastCategoryFragment.newInstance()
            }

        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> "Radio"
                1 -> "Podcast"
                else -> {
                    return null
                }
            }
        }

        /**
         * With a count of 1 the pager only ever asks for position 0, so the podcast page and the
         * "Podcast" title are not reached.
         */
        override fun getCount(): Int {
            return 1
        }

    }
}
