package com.renrenex.taxi.rider.events

import com.google.android.gms.maps.model.LatLng
import com.renrenex.taxi.common.events.BaseResultEvent
import com.renrenex.taxi.common.models.Address
import com.renrenex.taxi.common.models.CRUD
import com.renrenex.taxi.common.models.DriverAccept
import com.renrenex.taxi.common.models.DriverLocation
import com.renrenex.taxi.common.models.ServiceCategory
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.utils.ServerResponse

/** Asks for the drivers around a point. */
class GetDriversLocationEvent(val point: LatLng)

class GetDriversLocationResultEvent(
    response: ServerResponse,
    val driverLocations: List<DriverLocation> = ArrayList()
) : BaseResultEvent(response)

/** Asks for the fares of a ride between two points. */
class CalculateFareRequestEvent(val pickup: LatLng?, val destination: LatLng?)

class CalculateFareResultEvent(
    response: ServerResponse,
    message: String? = null,
    val serviceCategories: ArrayList<ServiceCategory> = ArrayList()
) : BaseResultEvent(response, message)

/** Requests a ride of a service. */
class ServiceRequestEvent(
    val pickup: LatLng?,
    val destination: LatLng?,
    val pickupAddress: String?,
    val destinationAddress: String?,
    val serviceId: Int
)

class ServiceRequestResultEvent(response: ServerResponse, message: String? = null, val travel: Travel? = null) :
    BaseResultEvent(response, message)

class ServiceRequestErrorEvent(response: ServerResponse, message: String? = null) : BaseResultEvent(response, message)

/** A driver accepted the requested ride. */
class DriverAcceptedEvent(val driverAccept: DriverAccept) : BaseResultEvent()

class CRUDAddressResultEvent(
    response: ServerResponse,
    val crud: CRUD,
    val addresses: List<Address> = ArrayList()
) : BaseResultEvent(response)

/** The driver picked the rider up. */
class ServiceStartedEvent(val travel: Travel? = null) : BaseResultEvent()

/** The ride is over, paid in cash or with credit. */
class ServiceFinishedEvent(val isCreditUsed: Boolean) : BaseResultEvent()
