// Stand-in for the Google Maps SDK's GoogleMap: draws nothing, keeps the camera, padding, settings,
// style, markers and polylines the app sets. Each camera move calls move-started at once and
// camera-idle later on the main looper (one idle after a burst of moves, as an animation would).
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val markerList = ArrayList<Marker>()
    private val polylineList = ArrayList<Polyline>()
    private var style: MapStyleOptions? = null
    private var idleListener: OnCameraIdleListener? = null
    private var moveStartedListener: OnCameraMoveStartedListener? = null
    private val idle = Runnable { idleListener?.onCameraIdle() }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false

    /** left, top, right, bottom as last set by setPadding. */
    val padding = IntArray(4)

    /** The style last set, or null. */
    val mapStyle: MapStyleOptions? get() = style

    /** Markers on the map (removed ones leave the list). */
    val markers: List<Marker> get() = markerList

    /** Polylines on the map (removed ones leave the list). */
    val polylines: List<Polyline> get() = polylineList

    fun moveCamera(update: CameraUpdate) = move(update)

    fun animateCamera(update: CameraUpdate) = move(update)

    private fun move(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition)
        moveStartedListener?.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION)
        handler.removeCallbacks(idle)
        handler.post(idle)
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        idleListener = listener
    }

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        moveStartedListener = listener
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding[0] = left
        padding[1] = top
        padding[2] = right
        padding[3] = bottom
    }

    fun setMapStyle(style: MapStyleOptions?): Boolean {
        this.style = style
        return true
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options.latLng!!, options.descriptor)
        markerList.add(marker)
        return marker
    }

    fun addPolyline(options: PolylineOptions): Polyline {
        val polyline = Polyline(this, options.pointList.toList())
        polylineList.add(polyline)
        return polyline
    }

    internal fun remove(marker: Marker) = markerList.remove(marker)

    internal fun remove(polyline: Polyline) = polylineList.remove(polyline)

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
    }

    private companion object {
        const val REASON_DEVELOPER_ANIMATION = 3
    }
}
