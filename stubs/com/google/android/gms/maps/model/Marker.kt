// Stand-in for the Google Maps SDK's Marker: its position and icon, and whether it was removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, val position: LatLng, val icon: BitmapDescriptor?) {
    var isRemoved = false
        private set

    fun remove() {
        isRemoved = true
        map.remove(this)
    }
}
