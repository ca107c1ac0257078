// Stand-in for the Google Maps SDK's OnMapReadyCallback (the real SDK cannot run here).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
