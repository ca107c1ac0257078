// Stand-in for the Google Maps SDK's CameraPosition (target and zoom only).
package com.google.android.gms.maps.model

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
