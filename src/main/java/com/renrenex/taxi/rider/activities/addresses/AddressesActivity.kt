package com.renrenex.taxi.rider.activities.addresses

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.model.LatLng
import com.renrenex.taxi.common.utils.LocationHelper
import com.renrenex.taxi.rider.R

/** Drawer screen of the favourite places: opens with its title and the rider's location. */
class AddressesActivity : AppCompatActivity() {
    private lateinit var currentLocation: LatLng

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_favorite_locations)
        currentLocation = LocationHelper.DoubleArrayToLatLng(intent.getDoubleArrayExtra("currentLocation"))
    }
}
