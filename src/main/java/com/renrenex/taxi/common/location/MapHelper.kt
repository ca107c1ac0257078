/*
 * Moves or animates a map camera so that a set of points fits on screen with a fixed margin around
 * them.
 */
package com.renrenex.taxi.common.location

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object MapHelper {
    /**
     * Margin in pixels between the bounds and the map edge.
     */
    private const val PADDING = 100

    /** Fits the camera to the points (nothing happens without a map or points). */
    fun centerLatLngsInMap(map: GoogleMap?, points: List<LatLng>, animate: Boolean) {
        if (map == null || points.isEmpty()) return
        val builder = LatLngBounds.Builder()
        // The bounds grow to the smallest box holding every point; a single point gives a box of
        // zero size.
        for (point in points) builder.include(point)
        val update = CameraUpdateFactory.newLatLngBounds(builder.build(), PADDING)
        if (animate) map.animateCamera(update) else map.moveCamera(update)
    }
}
