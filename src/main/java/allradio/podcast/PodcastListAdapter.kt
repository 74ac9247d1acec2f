/*
 * Shows a list of podcasts in a RecyclerView, mixing plain podcast rows with native ad rows.
 * getItemViewType picks the row kind for each item, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it in. A podcast row gets its name, publisher, category
 * names, a logo loaded with Glide, and a click action that opens a Google Podcasts feed URL and
 * logs an analytics event. An ad row builds a fresh ad view and places it in the row's container.
 * Every item is cast to Podcast, so the list must hold only Podcast objects.
 */
package allradio.podcast

import allradio.RecyclerViewArrayAdapter
import allradio.podcast.models.podcast.Podcast
import allradio.utility.database.crud.PodcastCategoryCRUD

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.blumedialab.allradio.R
import com.bumptech.glide.Glide
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.analytics.FirebaseAnalytics

class PodcastListAdapter: RecyclerViewArrayAdapter<Any, RecyclerView.ViewHolder> {
    private val mContext: Context?

    private var NORMAL_VIEW = 0
    private val AD_VIEW = 1

    var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * toList copies the caller's list, so later changes to that list do not reach the adapter; a
     * null list passes null to the superclass.
     */
    constructor(mContext: Context?, items: List<Any>?, mFirebaseAnalytics: FirebaseAnalytics?) : super(items?.toList()) {
        this.mContext = mContext
        this.mFirebaseAnalytics = mFirebaseAnalytics
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == NORMAL_VIEW) {

            val v = LayoutInflater.from(parent.context).inflate(
                    R.layout.podcast_fragment_list_item,
                    parent,
                    false)
            return ViewHolder(v)
        } else {
            val adContainerView = LayoutInflater.from(parent.context).inflate(
                R.layout.native_ad_container, parent, false)
            return AdItemViewHolder(adContainerView)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A Podcast whose ad field is set becomes an ad row; a non-Podcast item throws
        // ClassCastException here.
        return if ((mObjects[position] as Podcast).ad != null) AD_VIEW else NORMAL_VIEW
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val model = getItem(position) as Podcast
            holder.itemName.setText(model?.name)
            holder.subItem.setText(model?.pub)

            //build category
            var sCat = ""
            // For category "3,7," the split gives ["3","7",""]; the trailing empty entry is
            // dropped and each id is mapped to its name, giving "A, B, " and then "A, B". An empty
            // category leaves sCat empty, so the strip below is skipped.
            model?.category?.split(Regex(","))?.toTypedArray()
                ?.dropLastWhile{it.isEmpty()}
                ?.forEach{sCat += "${PodcastCategoryCRUD.getCategoryNamePodcast(it)}, "}
            // strip the trailing ", "
            if (sCat.length >= 2) {
                sCat = sCat.substring(0, sCat.length - 2)
            }
            holder.subSubItem.setText(sCat)

            // The activity check runs before startActivity, so a device with no handler shows a
            // toast instead of crashing. The analytics event is logged only when an activity is
            // found. mContext!! throws if the adapter was built with a null context.
            holder.mView.setOnClickListener {
                val url = "https://www.google.com/podcasts?feed=${model.google}"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)

                if (intent.resolveActivity(mContext?.packageManager!!) != null) {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, model?.name)
                    mFirebaseAnalytics?.logEvent("Podcast", bundle)

                    mContext!!.startActivity(intent)
                } else {
                    Toast.makeText(mContext, "We couldn't find app that can handle this intent", Toast.LENGTH_LONG).show()
                }

            }

            val url = model.logo

            // A logo counts as present unless it is null, empty, or the text "null" in any case; a
            // present logo is loaded by file name from the logos path.
            if (url != null && !url.equals("", true) && !url.equals("null", true)) {
                // On KitKat and later, the two branches differ only by the added centerInside and
                // fitCenter calls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Glide.with(mContext!!)
                        .load("http://radio.example/streamitall/logos/$url")
                        .placeholder(R.drawable.placeholder)
                        .centerInside()
                        .fitCenter()
                        .error(R.drawable.placeholder) // will be displayed if the image cannot be loaded
                        .into(holder.logo)
                    // The tag records which logo was requested for this recycled ImageView.
                    holder.logo.tag = url
                } else {
                    Glide.with(mContext!!)
                        .load("http://radio.example/streamitall/logos/$url")
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder) // will be displayed if the image cannot be loaded
                        .into(holder.logo)
                    holder.logo.tag = url
                }
            } else {
                // Both branches use the placeholder as the error image, so a failed load still
                // shows it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Glide.with(mContext!!)
                        .load("http://radio.example/")
                        .placeholder(R.drawable.placeholder)
                        .centerInside()
                        .fitCenter()
                        .error(R.drawable.placeholder) // will be displayed if the image cannot be loaded
                        .into(holder.logo)
                    holder.logo.tag = url
                } else {
                    Glide.with(mContext!!)
                        .load("http://radio.example/streamitall/logos/$url")
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder) // will be displayed if the image cannot be loaded
                        .into(holder.logo)
                    holder.logo.tag = url
                }

            }
        }
        else if (holder is AdItemViewHolder)
        {
            // A new ad view is inflated on each bind, without a parent, and then placed inside the
            // holder's container.
            val inflater = mContext?.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val adView = inflater.inflate(R.layout.native_ad_list_item, null) as UnifiedNativeAdView

            populateSimpleTemplateAdView((mObjects[position] as Podcast).ad, adView)
            // Clearing the container first keeps a recycled row from stacking earlier ad views.
            holder.ad_container.removeAllViews()
            holder.ad_container.addView(adView)
        }
    }


    // Fills the native ad view with the ad's headline, body and first image.
    private fun populateSimpleTemplateAdView(ad: UnifiedNativeAd?, adView: UnifiedNativeAdView) {
        // The ad layout reuses the item_name, sub_item and logo ids of the podcast row. Assigning
        // headlineView, bodyView and imageView tells the ad view which child shows each asset.
        val headline = adView.findViewById<TextView>(R.id.item_name)
        var body = adView.findViewById<TextView>(R.id.sub_item)
        adView.headlineView = headline
        headline.text = ad?.headline
        body.text = ad?.body
        adView.bodyView = body

        val img = adView.findViewById<ImageView>(R.id.logo)
        img.adjustViewBounds = true
        // The ad must be non-null, or this line throws. An ad with no image leaves the view empty.
        val image = ad!!.images.getOrNull(0)

        img.setImageDrawable(image?.drawable)
        adView.imageView = img

    }

    /**
     * Does nothing, so an updated model is not reflected here.
     */
    override fun update(updatedModel: Any) {
    }

    /**
     * Looks up the row's child views once per inflated row so each bind can reuse them.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val itemName: TextView = mView.findViewById(R.id.item_name)
        val subItem: TextView = mView.findViewById(R.id.sub_item)
        val subSubItem: TextView = mView.findViewById(R.id.sub_sub_item)
        val logo: ImageView = mView.findViewById(R.id.logo)

    }

    /**
     * Holds the FrameLayout into which onBindViewHolder inserts the populated ad view.
     */
    inner class AdItemViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val ad_container: FrameLayout = mView.findViewById(R.id.ad_container)

    }
}
