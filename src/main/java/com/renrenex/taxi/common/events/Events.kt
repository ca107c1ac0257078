package com.renrenex.taxi.common.events

import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.utils.ServerResponse

/** Asks the server for the status of the rider's current ride. */
class GetStatusEvent

class GetStatusResultEvent(response: ServerResponse, message: String? = null, val travel: Travel? = null) :
    BaseResultEvent(response, message)

/** Tells the server the rider's push player id. */
class NotificationPlayerId(val userId: String?)

/** The driver cancelled the ride. */
class ServiceCancelResultEvent(response: ServerResponse = ServerResponse.OK) : BaseResultEvent(response)
