/*
 * Loads native ads into a list and, once the first one arrives, starts a timer that hands them one
 * at a time to a PublishAds receiver every minute. buildAdLoader must run first: it sets the
 * receiver and resets ODOMETER. loadAd then requests five ads with the returned loader. The loader
 * callback fills receivedAdList, and the timer task reads it by index.
 */
package allradio

import android.content.Context
import androidx.fragment.app.Fragment
import com.blumedialab.allradio.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class NativeAdLoaderDispenser() {
    internal var timer: Timer?=null
    private val NUMBER_OF_ADS_TO_LOAD=5
    private val AD_DISPENSE_PERIOD_IN_MILLIS=60000L
    var receivedAdList=ArrayList<UnifiedNativeAd>()
    var adPublisher: PublishAds?=null
    var ODOMETER=0


    fun buildAdLoader(context: Context,fragment:Fragment): AdLoader? {
        // Returns null and loads nothing unless the native_ads resource flag and
        // HomeActivityActivity.showAds are both true. The fragment must implement PublishAds, or
        // the cast throws.
        if (context.resources.getBoolean(R.bool.native_ads) && HomeActivityActivity.showAds)
        {
          adPublisher= fragment as PublishAds
            ODOMETER=0

            return AdLoader.Builder(context, context.getString(R.string.native_ads_id))
                    .forUnifiedNativeAd { ad ->
                        if (receivedAdList.size==6)
                        {
                            destroyAds()
                            receivedAdList.clear()
                        }
                        receivedAdList.add(ad)
                        // Only the first ad starts the timer. It fires at once and then every
                        // 60000 ms on the Timer's own thread, which is where publishAd is called.
                        if (timer==null)
                        {
                            timer=Timer()
                            timer?.schedule(DispenseAdsTimer(),0,AD_DISPENSE_PERIOD_IN_MILLIS)
                        }

                    }
                    .withAdListener(object : AdListener() {})
                    .withNativeAdOptions( NativeAdOptions.Builder().setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE)
                            .build()
                    )
                    .build()

        }
        return null

    }
    fun loadAd(adLoader: AdLoader)
    {
        adLoader.loadAds(AdRequest.Builder().build(),NUMBER_OF_ADS_TO_LOAD)


    }


    inner class DispenseAdsTimer :TimerTask(){
        override fun run() {
            // With fewer ads than the round's slot, the round starts again at the first ad.
            if (ODOMETER >= receivedAdList.size) ODOMETER = 0
            // ODOMETER is the index to publish. With three ads, the ticks publish 0, 1 and 2, then
            // the check above resets ODOMETER from 3 to 0.
            when(ODOMETER)
            {
                0-> {
                    adPublisher?.publishAd(receivedAdList[0])

                }
                1-> {
                    adPublisher?.publishAd(receivedAdList[1])

                }
                2-> {
                    adPublisher?.publishAd(receivedAdList[2])

                }
                3->{
                    adPublisher?.publishAd(receivedAdList[3])

                }
                4->{
                    // The increment below brings the next round back to the first ad.
                    ODOMETER=-1
                    adPublisher?.publishAd(receivedAdList[4])

                }



            }
            ODOMETER++
        }

    }
    interface PublishAds{
        fun publishAd(ads:UnifiedNativeAd)
    }

    fun destroyAds()
    {
        // Each ad is destroyed, but the list itself is left for the caller to clear.
        if (receivedAdList.isNotEmpty())
        {
            for (ad in receivedAdList)
            {
                ad.destroy()

            }
        }
    }


}
