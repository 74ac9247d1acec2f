/*
 * Builds a plain RecyclerView in code whose rows are a fixed "All Stations" entry followed by the
 * radio categories read from the database. A row click is passed to the host activity through
 * OnGenreChoosed. The listener is taken from the context in onAttach and cleared in onDetach, so a
 * click after detaching goes nowhere. Each row's station count is queried when the row is bound,
 * not when the list is loaded.
 */
package allradio

import allradio.utility.database.crud.CategoryCRUD
import allradio.utility.database.crud.StationCRUD
import allradio.utility.models.CategoryModel

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blumedialab.allradio.R

/**
 * The drawer's radio page: "All Stations" and the stored radio categories, each with its number
 * of stations. A click tells the host which category was chosen.
 */
class ChooseLanguageFragment : Fragment() {
    /**
     * Set only when the attaching context implements OnGenreChoosed; it stays null otherwise, and
     * clicks are then ignored.
     */
    private var mListener: OnGenreChoosed? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The as? cast leaves the listener null instead of throwing when the host does not
        // implement the interface.
        mListener = context as? OnGenreChoosed
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Categories are read once, on the main thread, when the view is made; a later change to
        // the database shows only when the view is made again.
        recyclerView.adapter = CategoryAdapter(loadCategories())
        return recyclerView
    }

    private fun loadCategories(): List<CategoryModel> {
        val categories = ArrayList<CategoryModel>()
        // The first row uses the same text as its id and its name, so choosing it passes "All
        // Stations" as the category id to the host and to the station count query.
        categories.add(CategoryModel().apply { id = ALL_STATIONS; name = ALL_STATIONS })
        // When no cursor comes back, the list holds only the All Stations row.
        val cursor = CategoryCRUD.getAllCategoriesRadio() ?: return categories
        cursor.use {
            // Rewinds to before the first row so the loop visits every row, even if the cursor was
            // moved before it was returned.
            it.moveToPosition(-1)
            while (it.moveToNext()) {
                categories.add(CategoryModel().apply {
                    // getColumnIndexOrThrow throws if the query lacks an _id or name column,
                    // instead of reading column -1.
                    id = it.getString(it.getColumnIndexOrThrow("_id"))
                    name = it.getString(it.getColumnIndexOrThrow("name"))
                })
            }
        }
        return categories
    }

    inner class CategoryAdapter(categories: List<CategoryModel>) :
        RecyclerViewArrayAdapter<CategoryModel, CategoryAdapter.ViewHolder>(categories) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.language_confirmation_fragment_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = getItem(position)
            holder.itemName.text = category.name
            // A new count query runs on every bind, including rebinds while scrolling; its row
            // count is the number shown, e.g. a cursor of 12 rows shows "12 Stations".
            val stations = StationCRUD.getNumberOfStationPerCategory(category.id)
            holder.subItem.text = "${stations.count} Stations"
            stations.close()
            holder.itemView.setOnClickListener {
                // isRadio is true for every row of this list, and the two last flags are always
                // false.
                mListener?.onGenreChoosedInDrawer(category.id, category.name, true, false, false)
            }
        }

        /**
         * Updates are ignored; rows change only when a new adapter is built.
         */
        override fun update(updatedModel: CategoryModel) {
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val itemName: TextView = view.findViewById(R.id.item_name)
            val subItem: TextView = view.findViewById(R.id.sub_item)
        }
    }

    /**
     * The host is told of a chosen category: its id and name, and whether it is a radio category
     * (podcast choices pass false).
     */
    interface OnGenreChoosed {
        fun onGenreChoosedInDrawer(id: String, name: String, isRadio: Boolean, extra1: Boolean, extra2: Boolean)
    }

    companion object {
        /**
         * Serves as both the label and the id of the first row.
         */
        private const val ALL_STATIONS = "All Stations"

        @JvmStatic
        fun newInstance() = ChooseLanguageFragment()
    }
}
