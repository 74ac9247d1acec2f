/*
 * A Retrofit interface with GET calls for the podcast category feeds and podcast feeds of three
 * regional sets. Each path is resolved against the Retrofit base URL, and each response is parsed
 * into the matching XMLFile model.
 */
package allradio.podcast

import allradio.podcast.models.category.XMLFile

import retrofit2.Call
import retrofit2.http.GET

/**
 * The podcast feeds of each app flavour, relative to the podcast feed host.
 */
interface PodcastService {
    @GET("streamitall/podcasts/cmr-categories.xml")
    fun getPodcastCategoryCMR(): Call<XMLFile>

    @GET("streamitall/podcasts/xmr-categories.xml")
    fun getPodcastCategoryXMR(): Call<XMLFile>

    @GET("streamitall/podcasts/india-categories.xml")
    fun getPodcastCategoryIndia(): Call<XMLFile>

    /**
     * The podcast feeds use the podcast package's XMLFile, named in full because the category
     * XMLFile is the one imported.
     */
    @GET("streamitall/podcasts/cmr-podcasts.xml")
    fun getPodcastCMR(): Call<allradio.podcast.models.podcast.XMLFile>

    @GET("streamitall/podcasts/xmr-podcasts.xml")
    fun getPodcastXMR(): Call<allradio.podcast.models.podcast.XMLFile>

    @GET("streamitall/podcasts/india-podcasts.xml")
    fun getPodcastIndia(): Call<allradio.podcast.models.podcast.XMLFile>
}
