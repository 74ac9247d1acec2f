package allradio

import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over its own copy of the given items, which callers may change through
 * mObjects (for example to put an ad row at slot 0).
 */
abstract class RecyclerViewArrayAdapter<T, VH : RecyclerView.ViewHolder>(objects: List<T>?) :
    RecyclerView.Adapter<VH>() {

    var mObjects: ArrayList<T> = ArrayList(objects ?: emptyList())

    fun getItem(position: Int): T = mObjects[position]

    override fun getItemCount(): Int = mObjects.size

    abstract fun update(updatedModel: T)
}
