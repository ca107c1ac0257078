// Stand-in for the Google Maps SDK's BitmapDescriptorFactory.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId, null)

    fun fromBitmap(image: Bitmap?): BitmapDescriptor = BitmapDescriptor(0, image)
}
