/*
 * run fetches the route on a background thread with PlaceAPI.httpGet, parses it into points and
 * posts the drawing to the main thread. removeLine clears the drawn line and sets a flag, so a
 * route still being fetched is not drawn later. Once the flag is set it stays set, so a later run
 * on the same instance draws nothing. Each instance holds at most one line.
 */
package com.renrenex.taxi.common.utils

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.JsonParser
import com.renrenex.taxi.common.MyTaxiApplication
import com.renrenex.taxi.common.location.PlaceAPI
import kotlin.concurrent.thread

/**
 * Asks the directions web service for the route between two points and draws it on the map as a
 * polyline (first route, its first leg's steps). A failed request draws nothing.
 */
class DirectionsJSONParser(private val map: GoogleMap?, private val from: LatLng?, private val to: LatLng?) {
    private var line: Polyline? = null
    private var removed = false

    fun run() {
        // When the map or either end is missing, nothing is fetched and nothing is drawn.
        if (map == null || from == null || to == null) return
        val url = MyPreferenceManager.getInstance(MyTaxiApplication.getInstance()).webServiceUrl +
            "directions/json?origin=${from.latitude},${from.longitude}&destination=${to.latitude},${to.longitude}"
        val mainHandler = Handler(Looper.getMainLooper())
        thread {
            val points = try {
                parse(PlaceAPI.httpGet(url))
            } catch (e: Exception) {
                null
            }
            // removed is checked when the answer arrives on the main thread, so a removeLine made
            // before then keeps the line off the map.
            mainHandler.post {
                if (points != null && points.isNotEmpty() && !removed) line = map.addPolyline(PolylineOptions().addAll(points))
            }
        }
    }

    fun removeLine() {
        removed = true
        line?.remove()
        line = null
    }

    private fun parse(body: String): List<LatLng> {
        val json = JsonParser.parseString(body).asJsonObject
        val points = ArrayList<LatLng>()
        // A status other than OK yields an empty list, which run treats like a failure and draws
        // nothing.
        if (json.get("status").asString != "OK") return points
        // An OK answer with no routes, legs or steps throws here; run catches the exception and
        // draws nothing.
        val steps = json.getAsJsonArray("routes")[0].asJsonObject
            .getAsJsonArray("legs")[0].asJsonObject.getAsJsonArray("steps")
        for (step in steps) {
            val start = step.asJsonObject.getAsJsonObject("start_location")
            val end = step.asJsonObject.getAsJsonObject("end_location")
            // Each step adds its end point; only the first step also adds its start point. Steps
            // A-B, B-C and C-D therefore give the points A, B, C, D.
            if (points.isEmpty()) points.add(LatLng(start.get("lat").asDouble, start.get("lng").asDouble))
            points.add(LatLng(end.get("lat").asDouble, end.get("lng").asDouble))
        }
        return points
    }
}
