/*
 * Shows podcast categories in a RecyclerView, each row giving the category name and how many
 * podcasts are stored for it, and records the chosen category when a row is tapped. The count is
 * read from PodcastStationCRUD at bind time, so notifyDataSetChanged is enough to refresh it.
 */
package allradio.podcast

import allradio.ChooseLanguageFragment
import allradio.RecyclerViewArrayAdapter
import allradio.podcast.models.category.Category
import allradio.utility.SettingPref
import allradio.utility.database.crud.PodcastStationCRUD

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blumedialab.allradio.R

class PodcastCategoryAdapter(
    private val mContext: Context?,
    items: List<Any?>?,
    val mListener: ChooseLanguageFragment.OnGenreChoosed?
) :
    RecyclerViewArrayAdapter<Any?, PodcastCategoryAdapter.ViewHolder>(
        items?.toList()) {


    /**
     * Does nothing; the fragment shows new categories by installing a new adapter instead.
     */
    override fun update(updatedModel: Any?) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.language_confirmation_fragment_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every item must be a non-null Category; anything else fails this cast or the !! on the
        // next line.
        val model = getItem(position) as Category?
        holder.itemName.text = model!!.name
        val subItem = holder.subItem
        val podcasts = PodcastStationCRUD.getNumberOfStationPerCategory(model.id)
        // With a count of 12, the row reads "12 Podcasts".
        subItem.text = "${podcasts.count} Podcasts"


        holder.mView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {


                val catId = model.id
                // Persists the tapped category's id before notifying the listener, which receives
                // the name twice together with three false flags.
                SettingPref.setPodcastCategorySelection(catId,mContext)
                mListener?.onGenreChoosedInDrawer(model.name,model.name,false,false,false)

            }

        })


    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(
        mView
    ) {
        val itemName: TextView = mView.findViewById(R.id.item_name)
        val subItem: TextView = mView.findViewById(R.id.sub_item)

    }

}
