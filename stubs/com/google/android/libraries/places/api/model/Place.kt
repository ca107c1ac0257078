// Stand-in for the Places SDK's Place: the fields a fetch asked for (the others are null).
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val id: String?, val name: String?, val address: String?, val latLng: LatLng?) {
    enum class Field { ID, NAME, ADDRESS, LAT_LNG }

    /** Place types; the app only names the type (no value is used). */
    enum class Type
}
