// Stand-in for Google's maps web services (place autocomplete, place details, reverse geocoding,
// directions): a small HTTP server on 127.0.0.1 over the place list in places.json. Answers are
// computed from the request and the list; paths and JSON shapes follow the ones the app reads.
package standin.maps

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class MapsWebServices private constructor(private val server: HttpServer) {
    /** One entry of places.json. */
    class Place(val id: String, val name: String, val address: String, val lat: Double, val lng: Double)

    /** Base URL, e.g. http://127.0.0.1:40123/maps/api/ (paths such as place/autocomplete/json follow). */
    val url = "http://127.0.0.1:${server.address.port}/maps/api/"

    /** Stops the server: requests to [url] then fail. */
    fun stop() {
        server.stop(0)
        if (running === this) running = null
    }

    private fun handle(exchange: HttpExchange) {
        val query = parseQuery(exchange.requestURI.rawQuery)
        // Any request is answered whether or not it carries a key; the real web services answer a
        // request without a valid key with status REQUEST_DENIED.
        val answer: Any? = when (exchange.requestURI.path.removePrefix("/maps/api/")) {
            "place/autocomplete/json" -> autocomplete(query["input"].orEmpty())
            "place/details/json" -> details(query["place_id"].orEmpty())
            "geocode/json" -> geocode(point(query["latlng"]))
            "directions/json" -> directions(point(query["origin"]), point(query["destination"]))
            else -> null
        }
        val body = (if (answer == null) "" else Gson().toJson(answer)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun autocomplete(input: String): Map<String, Any> {
        // Predictions are the first five places, in list order, whose address contains the trimmed
        // input anywhere, ignoring case. Google ranks its predictions rather than keeping a file's
        // order.
        val found = places.filter { input.isNotBlank() && it.address.contains(input.trim(), ignoreCase = true) }.take(5)
        val predictions = found.map {
            mapOf(
                "description" to it.address,
                "id" to it.id,
                "place_id" to it.id,
                "structured_formatting" to mapOf(
                    "main_text" to it.name,
                    "secondary_text" to it.address.substringAfter(", ")
                )
            )
        }
        return mapOf("predictions" to predictions, "status" to if (found.isEmpty()) "ZERO_RESULTS" else "OK")
    }

    private fun details(placeId: String): Map<String, Any> {
        val place = places.firstOrNull { it.id == placeId } ?: return mapOf("status" to "NOT_FOUND")
        val result = mapOf(
            "name" to place.name,
            "formatted_address" to place.address,
            "geometry" to mapOf("location" to location(place.lat, place.lng)),
            "place_id" to place.id
        )
        return mapOf("result" to result, "status" to "OK")
    }

    /** The nearest listed place within [NEAR_METERS] of the point. */
    private fun geocode(point: DoubleArray?): Map<String, Any> {
        if (point == null) return mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST")
        val nearest = places.minByOrNull { meters(point[0], point[1], it.lat, it.lng) }
        // Reverse geocoding finds an address only within 300 m of a listed place. Google's
        // geocoding answers for any point that has an address.
        if (nearest == null || meters(point[0], point[1], nearest.lat, nearest.lng) > NEAR_METERS)
            return mapOf("results" to emptyList<Any>(), "status" to "ZERO_RESULTS")
        val result = mapOf(
            "formatted_address" to nearest.address,
            "geometry" to mapOf("location" to location(nearest.lat, nearest.lng)),
            "place_id" to nearest.id
        )
        return mapOf("results" to listOf(result), "status" to "OK")
    }

    /**
     * One route, one leg: origin, then the listed places lying within [NEAR_METERS] of the straight
     * line (in their order along it, and not next to either end), then destination; a step per stretch.
     */
    private fun directions(origin: DoubleArray?, destination: DoubleArray?): Map<String, Any> {
        // The route does not follow roads: it is straight stretches through listed places. Each
        // step has only start and end locations, with no distance, duration, polyline or
        // instructions, unlike Google's directions steps.
        if (origin == null || destination == null) return mapOf("routes" to emptyList<Any>(), "status" to "INVALID_REQUEST")
        val kx = cos(Math.toRadians(origin[0]))
        val dx = (destination[1] - origin[1]) * kx
        val dy = destination[0] - origin[0]
        val length2 = dx * dx + dy * dy
        val onTheWay = places.mapNotNull { place ->
            if (length2 == 0.0) return@mapNotNull null
            val t = ((place.lng - origin[1]) * kx * dx + (place.lat - origin[0]) * dy) / length2
            val offDegrees = hypot((place.lng - origin[1]) * kx - t * dx, place.lat - origin[0] - t * dy)
            val nearEnd = meters(origin[0], origin[1], place.lat, place.lng) <= NEAR_METERS ||
                meters(destination[0], destination[1], place.lat, place.lng) <= NEAR_METERS
            if (t > 0 && t < 1 && offDegrees * METERS_PER_DEGREE <= NEAR_METERS && !nearEnd) t to place else null
        }.sortedBy { it.first }.map { doubleArrayOf(it.second.lat, it.second.lng) }
        val points = listOf(origin) + onTheWay + listOf(destination)
        val steps = points.zipWithNext { a, b ->
            mapOf("start_location" to location(a[0], a[1]), "end_location" to location(b[0], b[1]))
        }
        return mapOf("routes" to listOf(mapOf("legs" to listOf(mapOf("steps" to steps)))), "status" to "OK")
    }

    companion object {
        private const val NEAR_METERS = 300.0
        private const val EARTH_METERS = 6371000.0
        private const val METERS_PER_DEGREE = EARTH_METERS * Math.PI / 180

        /** The places of places.json. */
        @JvmStatic
        val places: List<Place> by lazy {
            MapsWebServices::class.java.getResourceAsStream("places.json")!!.reader().use {
                Gson().fromJson<List<Place>>(it, object : TypeToken<List<Place>>() {}.type)
            }
        }

        /** The server last started and not stopped, or null. */
        @JvmStatic
        @Volatile
        var running: MapsWebServices? = null
            private set

        /** Starts a server on a free port of 127.0.0.1. */
        @JvmStatic
        fun start(): MapsWebServices {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val services = MapsWebServices(server)
            server.createContext("/maps/api/") { services.handle(it) }
            server.start()
            running = services
            return services
        }

        private fun location(lat: Double, lng: Double) = mapOf("lat" to lat, "lng" to lng)

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }

        /** "lat,lng" as [lat, lng], or null. */
        private fun point(text: String?): DoubleArray? {
            val parts = text?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() } ?: return null
            return if (parts.size == 2) doubleArrayOf(parts[0], parts[1]) else null
        }

        private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
            return 2 * EARTH_METERS * asin(sqrt(a))
        }
    }
}
