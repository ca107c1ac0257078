package com.renrenex.taxi.common.utils

import com.google.android.gms.maps.model.LatLng

/** A point as [latitude, longitude], the form it travels in intent extras. */
object LocationHelper {
    @JvmStatic
    fun LatLngToDoubleArray(latLng: LatLng): DoubleArray = doubleArrayOf(latLng.latitude, latLng.longitude)

    @JvmStatic
    fun DoubleArrayToLatLng(array: DoubleArray?): LatLng = LatLng(array!![0], array[1])
}
