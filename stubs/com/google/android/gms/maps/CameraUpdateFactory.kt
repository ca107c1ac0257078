// Stand-in for the Google Maps SDK's CameraUpdateFactory.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng?, zoom: Float): CameraUpdate {
        val target = latLng!!
        return CameraUpdate { CameraPosition(target, zoom) }
    }

    fun newLatLng(latLng: LatLng?): CameraUpdate {
        val target = latLng!!
        return CameraUpdate { CameraPosition(target, it.zoom) }
    }

    /** The stand-in centres the bounds and keeps the zoom (it draws nothing to fit). */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate { CameraPosition(bounds.center, it.zoom) }
}
