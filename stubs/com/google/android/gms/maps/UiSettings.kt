// Stand-in for the Google Maps SDK's UiSettings: keeps what the app sets.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
    var isCompassEnabled = true
    var gesturesEnabled = true
        private set

    fun setAllGesturesEnabled(enabled: Boolean) {
        gesturesEnabled = enabled
    }
}
