package allradio

/**
 * A screen that shows ads; told to show or hide them again when HomeActivityActivity.showAds
 * changes.
 */
interface AdsTeller {
    fun toggleAds()
}
