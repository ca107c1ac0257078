// Stand-in for the Google Maps SDK's Marker: its position and icon.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, val position: LatLng, val icon: BitmapDescriptor?) {
    /** Takes it off the map (it leaves the map's list). */
    fun remove() {
        map.remove(this)
    }
}
