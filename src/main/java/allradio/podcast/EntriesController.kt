/*
 * Loads the podcast category list and the podcast station list over HTTP as XML, choosing which
 * feed to request from the running app's package name. Both methods build a Retrofit client
 * through BasicClient, create a PodcastService from it, pick one of its calls and enqueue it, so
 * the result arrives asynchronously through the caller's lambda rather than as a return value. A
 * successful reply passes true, an empty message and the parsed body. An HTTP error passes false
 * with the status code in the message, and a transport failure passes false with the exception's
 * message.
 */
package allradio.podcast

import allradio.podcast.models.category.XMLFile
import allradio.utility.SettingPref

import android.content.Context

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EntriesController {


    fun getPodcastCategory(
        context: Context,
        responseCallback: (success: Boolean, errorMsg: String?, result: XMLFile?) -> Unit,
    ) {

        // A new BasicClient, and so a new Retrofit instance, is built on every call; nothing is
        // shared between requests.
        var service = BasicClient("http://podcast-feeds.example").authClient.create(
            PodcastService::class.java
        )
        // Stays null when the package name matches none of the checked values, in which case
        // nothing is enqueued and responseCallback is never invoked.
        var call: Call<XMLFile>? = null



        // the feed to load depends on which app flavour is running
        if (SettingPref.getPackageName(context)
                .equals("com.example.debugfirebase", ignoreCase = true) ||
            SettingPref.getPackageName(context)
                .equals("com.blumedialab.countryradio", ignoreCase = true)
        ) {
            call = service.getPodcastCategoryCMR()
        }

        // These are separate ifs rather than an else chain, but each compares against a different
        // name, so at most one of them assigns call.
        if (SettingPref.getPackageName(context)
                .equals("com.blumedialab.christmasradio", ignoreCase = true)
        ) {
            call = service.getPodcastCategoryXMR()
        }
        if (SettingPref.getPackageName(context)
                .equals("com.blumedialabs.indianradio", ignoreCase = true)
        ) {
            call = service.getPodcastCategoryIndia()
        }

        call?.enqueue(object : Callback<XMLFile> {
            override fun onResponse(call: Call<XMLFile>, response: Response<XMLFile>) {
                if (response.isSuccessful) {
                    response.body()?.let { data ->
                        responseCallback(
                            response.isSuccessful,
                            "",
                            data
                        )
                    }

                } else {
                    // For example, a 404 reply yields the message "404 Something went wrong" with
                    // a null result.
                    responseCallback(false, "${response.code()} Something went wrong", null)

                }
            }

            override fun onFailure(call: Call<XMLFile>, t: Throwable) {
                // localizedMessage may be null, which the nullable errorMsg parameter accepts.
                responseCallback(false, t.localizedMessage, null)
            }
        })
    }


    /**
     * Uses the same selection and callback flow as getPodcastCategory, but against the station
     * endpoints. Its XMLFile model shares its simple name with the imported category model, so it
     * is written fully qualified throughout.
     */
    fun getPodcastStations(
        context: Context,
        responseCallback: (success: Boolean, errorMsg: String?, result: allradio.podcast.models.podcast.XMLFile?) -> Unit,
    ) {
        var service = BasicClient("http://podcast-feeds.example").authClient.create(
            PodcastService::class.java
        )
        var call: Call<allradio.podcast.models.podcast.XMLFile>? = null

        if (SettingPref.getPackageName(context)
                .equals("com.example.debugfirebase", ignoreCase = true) ||
            SettingPref.getPackageName(context)
                .equals("com.blumedialab.countryradio", ignoreCase = true)
        ) {
            call = service.getPodcastCMR()
        }

        if (SettingPref.getPackageName(context)
                .equals("com.blumedialab.christmasradio", ignoreCase = true)
        ) {
            call = service.getPodcastXMR()
        }
        if (SettingPref.getPackageName(context)
                .equals("com.blumedialabs.indianradio", ignoreCase = true)
        ) {
            call = service.getPodcastIndia()
        }

        call?.enqueue(object : Callback<allradio.podcast.models.podcast.XMLFile>{
            override fun onResponse(call: Call<allradio.podcast.models.podcast.XMLFile>, response: Response<allradio.podcast.models.podcast.XMLFile>) {
                if (response.isSuccessful) {
                    response.body()?.let { data ->
                        responseCallback(
                            response.isSuccessful,
                            "",
                            data
                        )
                    }

                } else {
                    responseCallback(false, "${response.code()} Something went wrong", null)

                }
            }

            override fun onFailure(call: Call<allradio.podcast.models.podcast.XMLFile>, t: Throwable) {
                responseCallback(false, t.localizedMessage, null)
            }
        })
    }

}
