package allradio

import android.content.IntentFilter

object BroadcastUtils {
    /**
     * An IntentFilter that matches each of the given actions.
     */
    @JvmStatic
    fun buildIntentFilter(actions: List<String>): IntentFilter {
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        return filter
    }
}
