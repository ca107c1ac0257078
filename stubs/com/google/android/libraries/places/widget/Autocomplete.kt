// Stand-in for the Places SDK's Autocomplete widget helper: reads the place or the status from a
// result intent (extras place_id, place_name, place_address, place_lat_lng = [lat, lng], status).
package com.google.android.libraries.places.widget

import android.content.Intent
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place

object Autocomplete {
    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        val latLng = intent.getDoubleArrayExtra("place_lat_lng")?.let { LatLng(it[0], it[1]) }
        return Place(
            intent.getStringExtra("place_id"), intent.getStringExtra("place_name"),
            intent.getStringExtra("place_address"), latLng
        )
    }

    @JvmStatic
    fun getStatusFromIntent(intent: Intent): Status = intent.getParcelableExtra("status")!!
}
