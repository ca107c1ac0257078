package com.renrenex.taxi.common.models

import com.google.android.gms.maps.model.LatLng

/** The driver of a ride. */
class Driver(var firstName: String? = null, var lastName: String? = null, var carPlate: String? = null)

/** A driver's place on the map and the service the driver gives. */
class DriverLocation(var idService: Int = 0, var location: LatLng? = null)

/** A service that can be requested, with its fare for the asked ride. */
class Service(var id: Int = 0, var title: String? = null, var cost: Double? = null)

/** A group of services shown as one tab of the fare result. */
class ServiceCategory(var title: String? = null, var services: ArrayList<Service> = ArrayList())

/** The server's answer when a driver accepts the requested ride. */
class DriverAccept(
    var id: Int? = null,
    var cost: Double? = null,
    var costBest: Double? = null,
    var durationBest: Int? = null,
    var distanceBest: Int? = null,
    var driver: Driver? = null,
    var status: String? = null
)

/** A favourite address of the rider. */
class Address(var title: String? = null, var location: LatLng? = null)

enum class CRUD { CREATE, READ, UPDATE, DELETE }
