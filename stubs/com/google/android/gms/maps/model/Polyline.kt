// Stand-in for the Google Maps SDK's Polyline: its points.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, val points: List<LatLng>) {
    /** Takes it off the map (it leaves the map's list). */
    fun remove() {
        map.remove(this)
    }
}
