// Stand-in for the Google Maps SDK's BitmapDescriptor: the resource id or bitmap a marker icon came from.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val resourceId: Int, val bitmap: Bitmap?)
