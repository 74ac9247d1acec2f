package allradio

/**
 * Told of a click on a station row of the station list.
 */
interface OnStationClicked {
    fun onStationClicked(position: Int, url: String, logoUrl: String, stationName: String)

    fun onSearchedStationClicked(stationName: String, searchString: String)
}
