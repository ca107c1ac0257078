/*
 * On click, it moves the map camera to the activity's current location at zoom 16 and plays a 500
 * ms zoom-out animation on the my-location button. After the same 500 ms delay, it hides the
 * button.
 */
package com.renrenex.taxi.rider.activities.main.find_places

import android.os.Handler
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.renrenex.taxi.common.MyTaxiApplication
import render.animations.Zoom

class MyLocationClickListener(private val activity: FindPlacesActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        // mMap is asserted non-null, so the map must be ready before this listener can run.
        activity.mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(activity.currentLocation, 16f))
        MyTaxiApplication.renderAnimation.setAnimation(Zoom.Out(activity.binding.btnMyLocation))
        MyTaxiApplication.renderAnimation.setDuration(500)
        MyTaxiApplication.renderAnimation.start()

        // Hide the button once the zoom-out animation has finished
        Handler().postDelayed(object : Runnable {
            override fun run() {
                activity.binding.btnMyLocation.visibility = View.GONE
            }
        }, 500)
    }

}
