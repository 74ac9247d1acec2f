/*
 * Shows StationModel entries in a RecyclerView, mixing station rows with native ad rows. An entry
 * whose ad field is non-null becomes an ad row; every other entry becomes a station row. Station
 * rows get their name, a Glide-loaded logo and, in list mode, bitrate, category names and country.
 * A click stores the station in HomeActivityActivity, records it as last played and passes its
 * stream URL to the listener through handlePlay. Ad rows inflate a fresh native ad view on each
 * bind and place it in the holder's container.
 */
package allradio

import allradio.utility.SettingPref
import allradio.utility.database.crud.CategoryCRUD
import allradio.utility.models.StationModel

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blumedialab.allradio.R
import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

import java.util.Locale

/**
 * Each element of mObjects is cast to StationModel, so the list must hold only StationModel
 * objects. The fragment is cast to OnStationClicked at construction: a null fragment leaves the
 * listener null, and a fragment that does not implement the interface throws ClassCastException.
 */
class StationListAdapter(
    objects: ArrayList<StationModel>,
    stationListFragment: StationListFragment?,
    val context: Context,
    val searchedList: Boolean,
    val searchString: String,
    val linear: Boolean
) :
    RecyclerViewArrayAdapter<Any, RecyclerView.ViewHolder>(objects) {

    /**
     * View type codes returned by getItemViewType: 0 for a station row, 1 for an ad row.
     */
    private val AD_VIEW = 1
    private var NORMAL_VIEW = 0
    var listener: OnStationClicked? = stationListFragment as OnStationClicked?

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The layout is chosen from the stored preference each time a holder is created, not from
        // the constructor's linear flag, which only the ad binding reads.
        val useLinear = SettingPref.getUseLinear(parent.context)

        var holder: RecyclerView.ViewHolder
        // List mode uses the list item layout and grid mode uses the grid item layout. Both modes
        // use the same container layout for ads.
        if (useLinear) {
            if (viewType == NORMAL_VIEW) {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.station_fragment_list_item, parent, false);
                holder = StationListItemViewHolder(v)
            } else {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.native_ad_container, parent, false);
                holder = StationListAdItemViewHolder(v)
            }
        } else {
            if (viewType == NORMAL_VIEW) {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.language_confirmation_fragment_grid_item, parent, false);
                holder = StationListItemViewHolder(v)
            } else {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.native_ad_container, parent, false);
                holder = StationListAdItemViewHolder(v)
            }
        }
        return holder
    }

    override fun update(updatedModel: Any) {
    }

    override fun getItemViewType(position: Int): Int {
        var viewType = NORMAL_VIEW
        // Any entry that is not a StationModel throws ClassCastException here.
        if ((mObjects[position] as StationModel).ad != null) {
            viewType = AD_VIEW
        }
        return viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StationListItemViewHolder) {
            if (mObjects != null) {
                // The model is kept on the holder so that the click listener reads the station
                // bound most recently, not one captured when the holder was created.
                holder.stationModel = mObjects[position] as StationModel?
                val itemUrl = holder.stationModel?.url
                // The stream URL is stored as the name view's tag, and itemUrl is later passed to
                // handlePlay.
                holder.item_name.tag = itemUrl

                val useLinear = SettingPref.getUseLinear(context)
                if (useLinear) {
                    // A null bitrate is printed by the string template as "null Kbps".
                    holder.bitrate.text = "${holder.stationModel?.bitrate} Kbps"
                    // Category holds comma-separated ids, and dropLastWhile removes trailing empty
                    // pieces. For example, "3,7," splits to ["3","7"], and each id is turned into
                    // a name through CategoryCRUD.
                    var items =
                        holder.stationModel?.category?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }
                            ?.toTypedArray()
                    var cat = ""
                    if (items != null) {
                        for (i in items.indices) {
                            cat += "${CategoryCRUD.getCategoryNameRadio(items[i])}, "
                        }
                    }
                    // Drop the trailing ", " separator
                    if (cat != null) {
                        // Removes the final ", ". For example, "Pop, Jazz, " becomes "Pop, Jazz".
                        // An empty result is left as it is.
                        if (cat.isNotEmpty() && cat.length > 2) cat = cat.substring(0, cat.length - 2)
                    }
                    holder.sub_item.text = cat
                    // The country code is used as the region of a Locale with no language.
                    // displayCountry names that region in the default locale, and a null country
                    // gives an empty name.
                    val locale = Locale("", holder.stationModel?.country ?: "")
                    holder.sub_sub_item.text =
                        "${locale.displayCountry} | ${holder.stationModel?.loc}"
                } else {
                    // In grid mode only the category line is hidden. The bitrate and country views
                    // are not touched.
                    holder.sub_item.visibility = View.GONE
                }

                val url = holder.stationModel?.logo

                // A logo counts as missing when it is null, empty, or the text "null" in any case.
                if (url == null || url.equals("", true) || url.equals("null", true)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // With no logo name, the bare base URL is loaded. The error drawable shows
                        // the placeholder when that load fails.
                        Glide.with(context).load("http://radio.example/")
                            .placeholder(R.drawable.placeholder).centerInside()
                            .fitCenter().error(R.drawable.placeholder).into(holder.logo)
                        // The tag stores the raw logo value, not the full URL, and the click
                        // handler reads it back from here.
                        holder.logo.tag = url
                    } else {
                        Glide.with(context)
                            .load("http://radio.example/logos/" + url)
                            .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                            .into(holder.logo)
                        holder.logo.tag = url
                    }
                } else {
                    // With a logo present, its name is appended to the logos path. This branch
                    // sets no error drawable, so a failed load keeps whatever Glide shows by
                    // default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Glide.with(context)
                            .load("http://radio.example/logos/" + url)
                            .centerInside().placeholder(R.drawable.placeholder).fitCenter()
                            .into(holder.logo)
                        holder.logo.tag = url
                    } else {
                        Glide.with(context)
                            .load("http://radio.example/logos/" + url)
                            .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                            .into(holder.logo)
                        holder.logo.tag = url
                    }
                }

                holder.item_name.text = holder.stationModel?.name

                // Each bind replaces the previous listener. The position passed on is the one at
                // bind time.
                holder.mView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The shared field is set before any listener call, so the handlers can
                        // read the selected station.
                        HomeActivityActivity.rawSelectedStation = holder.stationModel
                        // Searches also report the query. The name!! throws if the station has no
                        // name.
                        if (searchedList) {
                            listener?.onSearchedStationClicked(
                                holder.stationModel?.name!!,
                                searchString
                            )
                        }
                        // The last-played id is saved before playback is requested, even when
                        // handlePlay skips a null URL.
                        SettingPref.setLastPlayedStation(holder.stationModel?.id, context)
                        handlePlay(
                            position,
                            itemUrl,
                            holder.logo.tag as String?,
                            holder.item_name.text.toString()
                        )
                    }
                })
            }
        } else if (holder is StationListAdItemViewHolder) {
            // A new ad view is inflated on every bind with no parent, so the root layout
            // parameters in the XML are not resolved against a parent.
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val adView: UnifiedNativeAdView
            if (linear) {
                adView = inflater.inflate(
                    R.layout.native_ad_list_item, null
                ) as UnifiedNativeAdView
            } else {
                adView = inflater.inflate(
                    R.layout.native_ad_grid_item, null
                ) as UnifiedNativeAdView
            }
            // The grid ad layout hides its body view, and populateSimpleTemplateAdView leaves the
            // body unset in that mode.
            if (!linear) {
                adView.findViewById<TextView>(R.id.sub_item).visibility = View.GONE
            }
            val ad = (mObjects[position] as StationModel).ad
            populateSimpleTemplateAdView(ad, adView)
            // The container is cleared first so that a recycled holder does not stack several ad
            // views.
            holder.ad_container.removeAllViews()
            holder.ad_container.addView(adView)
            // The ad is attached only after populateSimpleTemplateAdView has registered the
            // headline, body and image views on the ad view.
            adView.setNativeAd(ad)
        }
    }

    /**
     * Always fills and registers the headline. The body is filled and registered only in list
     * mode. In grid mode the title is marked selected instead, which lets a marquee-ellipsized
     * TextView scroll.
     */
    private fun populateSimpleTemplateAdView(ad: UnifiedNativeAd?, adView: UnifiedNativeAdView) {
        val adTitle = adView.findViewById<TextView>(R.id.item_name)
        val adBody = adView.findViewById<TextView>(R.id.sub_item)

        adView.headlineView = adTitle
        adTitle.text = ad?.headline
        if (linear) {
            adBody.text = ad?.body
            adView.bodyView = adBody
        } else {
            adTitle.isSelected = true
        }
        val imageView = adView.findViewById<ImageView>(R.id.logo)
        // The ad image keeps its aspect ratio inside the view bounds.
        imageView.adjustViewBounds = true
        // The ad must be non-null, or this line throws. An ad with no image leaves the view empty.
        imageView.setImageDrawable(ad!!.images.getOrNull(0)?.drawable)
        adView.imageView = imageView
    }

    /**
     * The click is forwarded only when the stream URL is non-null. A null logo tag is passed on
     * as "", which the player treats as no logo.
     */
    private fun handlePlay(position: Int, itemUrl: String?, logoUrl: String?, name: String) {
        if (itemUrl != null)
            listener?.onStationClicked(position, itemUrl, logoUrl ?: "", name)
    }

    /**
     * Looks up the row's child views once, when the holder is created, so binding does not search
     * the view tree again.
     */
    inner class StationListItemViewHolder(val mView: View) :
        RecyclerView.ViewHolder(mView) {
        val item_name: TextView
        val sub_item: TextView
        val sub_sub_item: TextView
        val logo: ImageView
        val item_name2: TextView
        val bitrate: TextView
        var stationModel: StationModel? = null

        init {
            item_name = mView.findViewById(R.id.item_name)
            sub_item = mView.findViewById(R.id.sub_item)
            sub_sub_item = mView.findViewById(R.id.sub_sub_item)
            logo = mView.findViewById(R.id.logo)
            // This reads the same id as item_name, so both fields refer to one TextView.
            item_name2 = mView.findViewById(R.id.item_name)
            bitrate = mView.findViewById(R.id.bitrate)
        }
    }

    /**
     * Holds only the container that onBindViewHolder fills with a freshly inflated ad view.
     */
    inner class StationListAdItemViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val ad_container: FrameLayout

        init {
            this.ad_container = mView.findViewById(R.id.ad_container)
        }
    }
}
