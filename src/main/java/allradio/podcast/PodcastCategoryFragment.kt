/*
 * Hosts the podcast category screen. It inflates a layout holding a RecyclerView inside a
 * swipe-to-refresh container, obtains a PodcastViewModel, and starts a download on first use or
 * when the user pulls to refresh. Each time the view model publishes categories, a new
 * PodcastCategoryAdapter is installed. When it publishes the full podcast list, the existing
 * adapter is redrawn so its per-category counts are queried again. The host's OnGenreChoosed
 * listener is held from onAttach until onDetach and is handed to the adapter for row taps.
 */
package allradio.podcast

import allradio.ChooseLanguageFragment
import allradio.podcast.models.category.Category
import allradio.podcast.models.podcast.Podcast
import allradio.utility.SettingPref

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.blumedialab.allradio.R

class PodcastCategoryFragment : Fragment() {

    companion object {
        fun newInstance() = PodcastCategoryFragment()

    }

    var mListener: ChooseLanguageFragment.OnGenreChoosed? = null

    override fun onAttach(context: Context) {

        // A host that does not implement the interface leaves the listener null, so row taps then
        // only save the selection.
        if (context is ChooseLanguageFragment.OnGenreChoosed) {
            mListener = context
        }
        super.onAttach(context)
    }

    override fun onDetach() {
        // Cleared so the fragment keeps no reference to the activity it has left.
        mListener = null
        super.onDetach()
    }

    private lateinit var viewModel: PodcastViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.podcast_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so the same instance is returned across configuration changes.
        viewModel = ViewModelProvider(this).get(PodcastViewModel::class.java)

        // Fetches automatically only until the first download has been recorded; after that, a
        // fetch happens only through the swipe refresh set up below.
        if (SettingPref.hasFirstPodcastDownloadDone(context) == false){
            //download data
            viewModel.fetchPodcastData(requireContext(),requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshListPodcastCategory))
        }

        viewModel.categoryList.observe(viewLifecycleOwner,object :Observer<List<Category>>{
            override fun onChanged(list: List<Category>?) {


                list?.let {
                    // A fresh adapter is built on each emission, replacing the previous one along
                    // with its items.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewPodcastCategory).adapter = PodcastCategoryAdapter(context,it,mListener)
                    val recAdapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewPodcastCategory).adapter as PodcastCategoryAdapter
                    recAdapter.notifyDataSetChanged()

                }

            }

        })

        viewModel.podcastListAll.observe(viewLifecycleOwner,object :Observer<List<Podcast>>{
            override fun onChanged(list: List<Podcast>?) {
                list?.let {
                    // The podcast list itself is not used here. The redraw makes each row query
                    // its count again. This cast requires that the category observer has already
                    // installed a PodcastCategoryAdapter.
                    val recAdapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewPodcastCategory).adapter as PodcastCategoryAdapter
                    recAdapter.notifyDataSetChanged()
                }
            }

        })


        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshListPodcastCategory).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener
        {
            // The same SwipeRefreshLayout that triggered the refresh is passed to fetchPodcastData
            // along with the context.
            override fun onRefresh() {
                //download data
                viewModel.fetchPodcastData(requireContext(),requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshListPodcastCategory))
            }

        }
        )

    }

}
