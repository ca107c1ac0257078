// Stand-in for the Google Maps SDK's Polyline: its points, and whether it was removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, val points: List<LatLng>) {
    var isRemoved = false
        private set

    fun remove() {
        isRemoved = true
        map.remove(this)
    }
}
