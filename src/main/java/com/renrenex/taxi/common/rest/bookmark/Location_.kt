package com.renrenex.taxi.common.rest.bookmark

import java.io.Serializable

/** A saved point: x is the longitude, y the latitude. */
class Location_ : Serializable {
    var x: Double? = null
    var y: Double? = null
}
