package com.renrenex.taxi.common.rest.bookmark

import java.io.Serializable

/** A place the rider saved (Home, Work, ...). */
class Bookmark : Serializable {
    var id: Int? = null
    var title: String? = null
    var address: String? = null
    var location: Location_? = null
}
