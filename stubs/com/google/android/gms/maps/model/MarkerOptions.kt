// Stand-in for the Google Maps SDK's MarkerOptions.
package com.google.android.gms.maps.model

/**
 * Keeps position and icon only; SDK has more.
 */
class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var descriptor: BitmapDescriptor? = null

    fun position(latLng: LatLng?): MarkerOptions {
        this.latLng = latLng
        return this
    }

    fun icon(icon: BitmapDescriptor?): MarkerOptions {
        descriptor = icon
        return this
    }
}
