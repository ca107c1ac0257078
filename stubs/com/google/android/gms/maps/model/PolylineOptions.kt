// Stand-in for the Google Maps SDK's PolylineOptions.
package com.google.android.gms.maps.model

class PolylineOptions {
    internal val pointList = ArrayList<LatLng>()

    fun addAll(points: Iterable<LatLng>): PolylineOptions {
        pointList.addAll(points)
        return this
    }
}
