/*
 * Keeps podcast categories and stations in LiveData, first filled from the local database and then
 * refreshed from the network through EntriesController callbacks. Each successful response is
 * saved in a coroutine on the IO dispatcher. The spinner is switched on before the requests and
 * off in the station callback.
 */
package allradio.podcast

import allradio.podcast.models.category.Category
import allradio.podcast.models.podcast.Podcast
import allradio.utility.SettingPref
import allradio.utility.database.crud.PodcastCategoryCRUD
import allradio.utility.database.crud.PodcastStationCRUD
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PodcastViewModel(application: Application) : AndroidViewModel(application) {


    var categoryList: MutableLiveData<List<Category>> = MutableLiveData<List<Category>>().apply {
        value = PodcastCategoryCRUD.getAllCategoriesPodcast()
    }


    var podcastList: MutableLiveData<List<Podcast>> = MutableLiveData<List<Podcast>>().apply {
        value = PodcastStationCRUD.getAllStations("")
    }
     /**
      * Filled once with the same query as podcastList; neither fetch method updates it.
      */
     var podcastListAll: MutableLiveData<List<Podcast>> = MutableLiveData<List<Podcast>>().apply {
        value = PodcastStationCRUD.getAllStations("")
    }




    /**
     * Runs after the property initializers above, so both lists are read from the database a
     * second time.
     */
    init {
        categoryList.value = PodcastCategoryCRUD.getAllCategoriesPodcast()
        podcastList.value = PodcastStationCRUD.getAllStations("")
    }

    /**
     * Both requests start one after the other. Only the station callback stops the spinner, and it
     * does so whether or not the call succeeded.
     */
    fun fetchPodcastData(context: Context, swipeToRefreshListPodcastCategory: SwipeRefreshLayout) {
        swipeToRefreshListPodcastCategory.isRefreshing = true
        EntriesController().getPodcastCategory(context) { success, _, categories ->
            if (success && categories != null) {
                // The `!!` throws if the response has no category list, even though `categories`
                // itself is non-null.
                categoryList.value = categories.categories?.category!!
                viewModelScope.launch {
                    withContext(Dispatchers.IO) {
                        PodcastCategoryCRUD.insertElseUpdatePodcast(
                            context,
                            categories.categories?.category
                        )
                        // Posts the current value back from the background thread, which notifies
                        // observers again without changing the list.
                        podcastList.postValue(podcastList.value)
                    }
                }
            }
        }
        EntriesController().getPodcastStations(context) { success, _, podcast ->
            if (success && podcast != null) {
                // Uses `value`, which LiveData accepts only on the main thread; inside the IO
                // block below, `postValue` is needed instead.
                podcastList.value = podcast.podcasts.podcast!!
                viewModelScope.launch {
                    withContext(Dispatchers.IO) {
                        PodcastStationCRUD.insertElseUpdate(
                            context,
                            podcast.podcasts.podcast
                        )
                        SettingPref.setHasFirstPodcastDownloadDone(true, context)
                    }
                }
            }
            swipeToRefreshListPodcastCategory.isRefreshing = false
        }
    }

    fun fetchPodcastList(context: Context, swipeToRefreshListPodcastCategory: SwipeRefreshLayout) {
        swipeToRefreshListPodcastCategory.isRefreshing = true
        EntriesController().getPodcastStations(context) { success, _, podcast ->
            if (success && podcast != null) {
                viewModelScope.launch {
                    withContext(Dispatchers.IO) {
                        PodcastStationCRUD.insertElseUpdate(
                            context,
                            podcast.podcasts.podcast
                        )

                        // Unlike fetchPodcastData, the list shown comes from the database after
                        // the insert, not from the raw response.
                        podcastList.postValue(PodcastStationCRUD.getAllStations(""))
                        SettingPref.setHasFirstPodcastDownloadDone(true, context)
                    }
                }
            }
            swipeToRefreshListPodcastCategory.isRefreshing = false
        }
    }
}
