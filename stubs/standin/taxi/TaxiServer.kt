/*
 * STAND-IN for the taxi service's server, which dispatches the drivers' devices and cannot run
 * here. It answers the rider app's request events on the default EventBus with the result events,
 * from the request itself: drivers around a point, fares from the distance, a ride it keeps and
 * its status. A run pushes the server's own events with the calls below (a driver accepts or
 * cancels, the travel starts or finishes, the rider's favourite addresses).
 */
package standin.taxi

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import com.renrenex.taxi.common.events.GetStatusEvent
import com.renrenex.taxi.common.events.GetStatusResultEvent
import com.renrenex.taxi.common.events.NotificationPlayerId
import com.renrenex.taxi.common.events.ServiceCancelResultEvent
import com.renrenex.taxi.common.models.Address
import com.renrenex.taxi.common.models.CRUD
import com.renrenex.taxi.common.models.Driver
import com.renrenex.taxi.common.models.DriverAccept
import com.renrenex.taxi.common.models.DriverLocation
import com.renrenex.taxi.common.models.Service
import com.renrenex.taxi.common.models.ServiceCategory
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.utils.ServerResponse
import com.renrenex.taxi.rider.events.CRUDAddressResultEvent
import com.renrenex.taxi.rider.events.CalculateFareRequestEvent
import com.renrenex.taxi.rider.events.CalculateFareResultEvent
import com.renrenex.taxi.rider.events.DriverAcceptedEvent
import com.renrenex.taxi.rider.events.GetDriversLocationEvent
import com.renrenex.taxi.rider.events.GetDriversLocationResultEvent
import com.renrenex.taxi.rider.events.ServiceFinishedEvent
import com.renrenex.taxi.rider.events.ServiceRequestEvent
import com.renrenex.taxi.rider.events.ServiceRequestResultEvent
import com.renrenex.taxi.rider.events.ServiceStartedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

class TaxiServer {
    private val eventBus = EventBus.getDefault()
    private val handler = Handler(Looper.getMainLooper())

    /** The ride the rider requested last, or null. */
    var ride: Travel? = null
        private set

    /** The push player id the app reported. */
    var playerId: String? = null
        private set

    fun start(): TaxiServer = apply { eventBus.register(this) }

    fun stop() = eventBus.unregister(this)

    /** Answers later on the main thread, as an answer from the network arrives. */
    private fun answer(event: Any) {
        handler.post { eventBus.post(event) }
    }

    @Subscribe
    fun onGetDrivers(event: GetDriversLocationEvent) {
        val drivers = SERVICES.values.flatten().mapIndexed { i, service ->
            val step = 0.002 * (i + 1)
            DriverLocation(service.id, LatLng(event.point.latitude + step * (if (i % 2 == 0) 1 else -1), event.point.longitude + step))
        }
        answer(GetDriversLocationResultEvent(ServerResponse.OK, ArrayList(drivers)))
    }

    @Subscribe
    fun onCalculateFare(event: CalculateFareRequestEvent) {
        val pickup = event.pickup
        val destination = event.destination
        if (pickup == null || destination == null || pickup == destination) {
            // No distance can be measured between equal points.
            answer(CalculateFareResultEvent(ServerResponse.UNKNOWN_ERROR, DISTANCE_ERROR))
            return
        }
        val km = distanceKm(pickup, destination)
        val categories = SERVICES.map { (title, services) ->
            ServiceCategory(title, ArrayList(services.map { Service(it.id, it.title, fare(it.id, km)) }))
        }
        answer(CalculateFareResultEvent(ServerResponse.OK, null, ArrayList(categories)))
    }

    @Subscribe
    fun onServiceRequest(event: ServiceRequestEvent) {
        val travel = Travel()
        travel.id = (ride?.id ?: 0) + 1
        travel.pickupPoint = event.pickup
        travel.destinationPoint = event.destination
        travel.pickupAddress = event.pickupAddress
        travel.destinationAddress = event.destinationAddress
        val km = if (event.pickup != null && event.destination != null) distanceKm(event.pickup!!, event.destination!!) else 0.0
        travel.costBest = fare(event.serviceId, km)
        travel.distanceBest = (km * 1000).roundToInt()
        travel.durationBest = (km * 120).roundToInt()
        travel.status = "found"
        ride = travel
        answer(ServiceRequestResultEvent(ServerResponse.OK, null, travel))
    }

    @Subscribe
    fun onGetStatus(event: GetStatusEvent) {
        val travel = ride
        answer(
            if (travel == null) GetStatusResultEvent(ServerResponse.UNKNOWN_ERROR, "no ride")
            else GetStatusResultEvent(ServerResponse.OK, null, travel)
        )
    }

    @Subscribe
    fun onPlayerId(event: NotificationPlayerId) {
        playerId = event.userId
    }

    /** A driver accepts the kept ride. */
    fun driverAccepts(driver: Driver) {
        val travel = ride ?: return
        travel.driver = driver
        travel.cost = travel.costBest
        travel.status = "rider accepted"
        answer(
            DriverAcceptedEvent(
                DriverAccept(travel.id, travel.cost, travel.costBest, travel.durationBest, travel.distanceBest, driver, travel.status)
            )
        )
    }

    /** The driver cancels the kept ride. */
    fun driverCancels() {
        ride?.status = "driver canceled"
        answer(ServiceCancelResultEvent())
    }

    fun travelStarts() {
        ride?.status = "travel started"
        answer(ServiceStartedEvent(ride))
    }

    fun travelFinishes(creditUsed: Boolean) {
        ride?.status = if (creditUsed) "travel finished credit" else "travel finished cash"
        answer(ServiceFinishedEvent(creditUsed))
    }

    /** Sends the rider's favourite addresses. */
    fun sendAddresses(addresses: List<Address>) {
        answer(CRUDAddressResultEvent(ServerResponse.OK, CRUD.READ, addresses))
    }

    companion object {
        const val DISTANCE_ERROR = "Cannot read property 'elements' of undefined"

        /** Service categories and their services; the ids are those the app draws icons for. */
        val SERVICES = linkedMapOf(
            "Car" to listOf(Service(14, "Black"), Service(15, "Black 7"), Service(28, "Trip"), Service(30, "Trip 7")),
            "Moto" to listOf(Service(16, "Moto"), Service(19, "Moto trip"))
        )

        /** A fare in dong: a start price and a price per km, by service, rounded to 1,000. */
        fun fare(serviceId: Int, km: Double): Double {
            val (start, perKm) = when (serviceId) {
                16, 19 -> 10000.0 to 4000.0
                15, 30 -> 30000.0 to 14000.0
                else -> 20000.0 to 10000.0
            }
            return ((start + perKm * km) / 1000).roundToInt() * 1000.0
        }

        fun distanceKm(a: LatLng, b: LatLng): Double {
            val dLat = (a.latitude - b.latitude) * 111.32
            val dLng = (a.longitude - b.longitude) * 111.32 * cos(Math.toRadians((a.latitude + b.latitude) / 2))
            return sqrt(dLat * dLat + dLng * dLng)
        }
    }
}
