/*
 * Two lookups share one listener. getAutocomplete runs a text query on the serial executor and
 * posts the parsed predictions back through a main-thread Handler. GetMarkerAddress is an
 * AsyncTask whose pre- and post-execute callbacks already run on the main thread. Both build their
 * URL from the stored web service base URL and fetch it with httpGet, which DirectionsJSONParser
 * also uses. Network, HTTP and parsing failures are caught and become null, so listeners see null
 * predictions or the unknown-location text rather than an exception.
 */
package com.renrenex.taxi.common.location

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.renrenex.taxi.common.R
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.utils.MyPreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Asks the maps web services (base URL from MyPreferenceManager) for place predictions and for the
 * address at a point, off the main thread, and reports to the listener on the main thread.
 */
class PlaceAPI(private val context: Context, private val listener: IPlaceInteractionListener) {

    interface IPlaceInteractionListener {
        fun onSearchPlaceComplete(predictions: ArrayList<Prediction>?)
        fun onAddressComplete(address: String, latitude: Double?, longitude: Double?)
        fun onPreExecuteAddress()
    }

    /** Predictions for the text, or null when the request fails. Requests run one after another. */
    fun getAutocomplete(query: String) {
        // The query is URL-encoded as UTF-8, so a query such as "main st" is sent as main+st. The
        // path is appended directly, so the base URL must end with a slash.
        val url = MyPreferenceManager.getInstance(context).webServiceUrl +
            "place/autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8")
        // Created on the calling thread but bound to the main looper, so the listener runs on the
        // UI thread whichever thread called.
        val mainHandler = Handler(Looper.getMainLooper())
        AsyncTask.SERIAL_EXECUTOR.execute {
            val predictions: ArrayList<Prediction>? = try {
                val json = JsonParser.parseString(httpGet(url)).asJsonObject
                val status = json.get("status").asString
                // ZERO_RESULTS is parsed like OK, so a search with no matches returns the answer's
                // predictions field rather than null; any other status returns null.
                if (status == "OK" || status == "ZERO_RESULTS")
                    Gson().fromJson(json.get("predictions"), object : TypeToken<ArrayList<Prediction>>() {}.type)
                else null
            } catch (e: Exception) {
                null
            }
            mainHandler.post { listener.onSearchPlaceComplete(predictions) }
        }
    }

    /** Reverse geocoding of (latitude, longitude); unknown_location when there is no address. */
    inner class GetMarkerAddress : AsyncTask<Double?, Void, String?>() {
        /**
         * Saved in doInBackground and read in onPostExecute, so the listener gets back the point
         * it asked about.
         */
        private var latitude: Double? = null
        private var longitude: Double? = null

        override fun onPreExecute() {
            listener.onPreExecuteAddress()
        }

        override fun doInBackground(vararg params: Double?): String? {
            // Callers must pass the latitude, then the longitude. Fewer than two values throws
            // here, before the try block.
            latitude = params[0]
            longitude = params[1]
            return try {
                val json = JsonParser.parseString(
                    httpGet(MyPreferenceManager.getInstance(context).webServiceUrl + "geocode/json?latlng=$latitude,$longitude")
                ).asJsonObject
                val results = json.getAsJsonArray("results")
                // Only the first result's formatted address is used; an empty or missing results
                // array gives null.
                if (json.get("status").asString == "OK" && results != null && results.size() > 0)
                    results[0].asJsonObject.get("formatted_address").asString
                else null
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(result: String?) {
            // A null result from any failure is replaced by the unknown-location string, so the
            // listener never receives a null address.
            listener.onAddressComplete(result ?: context.getString(R.string.unknown_location), latitude, longitude)
        }
    }

    companion object {
        /** The body of a GET answered with 200; throws otherwise. */
        internal fun httpGet(url: String): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Both timeouts are 10 seconds: up to 10 s to connect and up to 10 s of silence while
            // reading before the call fails.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            try {
                // Reading responseCode sends the request. Any code other than 200 becomes an
                // IOException, which both callers turn into null.
                if (connection.responseCode != HttpURLConnection.HTTP_OK)
                    throw java.io.IOException("HTTP ${connection.responseCode} for $url")
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs on success and on failure alike, after the body has been read in full.
                connection.disconnect()
            }
        }
    }
}
