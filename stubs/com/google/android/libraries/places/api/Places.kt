// Stand-in for the Places SDK's Places: its client asks the maps web-service stand-in
// (standin.maps.MapsWebServices.running, place details) instead of Google. The task completes on
// the main thread; it fails with ApiException(NETWORK_ERROR) when no stand-in runs or the request
// fails, and with ApiException(ERROR, "NOT_FOUND") for an unknown place id.
package com.google.android.libraries.places.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.gson.JsonParser
import standin.maps.MapsWebServices
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * createClient ignores the context and needs no earlier Places.initialize call, whereas the real
 * SDK throws IllegalStateException when a client is created before Places is initialized.
 */
object Places {
    @JvmStatic
    fun createClient(context: Context): PlacesClient = Client()

    private class Client : PlacesClient {
        private val handler = Handler(Looper.getMainLooper())

        override fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> {
            val source = TaskCompletionSource<FetchPlaceResponse>()
            val services = MapsWebServices.running
            thread {
                val outcome: Any = try {
                    if (services == null) throw java.io.IOException("maps web services not running")
                    val url = services.url + "place/details/json?place_id=" + URLEncoder.encode(request.placeId, "UTF-8")
                    val json = JsonParser.parseString(URL(url).readText()).asJsonObject
                    if (json.get("status").asString != "OK") {
                        ApiException(Status(CommonStatusCodes.ERROR, json.get("status").asString))
                    } else {
                        val result = json.getAsJsonObject("result")
                        val location = result.getAsJsonObject("geometry").getAsJsonObject("location")
                        val fields = request.placeFields
                        FetchPlaceResponse(Place(
                            if (Place.Field.ID in fields) result.get("place_id").asString else null,
                            if (Place.Field.NAME in fields) result.get("name").asString else null,
                            if (Place.Field.ADDRESS in fields) result.get("formatted_address").asString else null,
                            if (Place.Field.LAT_LNG in fields) LatLng(location.get("lat").asDouble, location.get("lng").asDouble) else null
                        ))
                    }
                } catch (e: Exception) {
                    ApiException(Status(CommonStatusCodes.NETWORK_ERROR, e.toString()))
                }
                handler.post {
                    if (outcome is FetchPlaceResponse) source.setResult(outcome) else source.setException(outcome as Exception)
                }
            }
            return source.task
        }
    }
}
