package com.renrenex.taxi.rider.activities.main.find_places

import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.renrenex.taxi.common.MyTaxiApplication
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.models.DriverLocation
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.utils.ServerResponse
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.looking.LookingActivity
import com.renrenex.taxi.rider.activities.main.dialogs.DriverAcceptedDialog
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.events.GetDriversLocationEvent
import com.renrenex.taxi.rider.events.GetDriversLocationResultEvent
import com.renrenex.taxi.rider.events.ServiceRequestErrorEvent
import com.renrenex.taxi.rider.events.ServiceRequestResultEvent
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import render.animations.Zoom

class FindPlacesActivity : RiderBaseActivity(), OnMapReadyCallback, ServiceCarousalFragment.OnServicesCarousalFragmentListener, LocationListener, OSSubscriptionObserver, FindPlacesAdapter.OnGoPlacesItemInteractionListener, PlaceAPI.IPlaceInteractionListener {
    private var mMap: GoogleMap? = null
    private var ACTIVITY_LOOKING = 0
    private lateinit var currentLocation: LatLng
    private var isFillOnMap = false
    private var isCurrentService = false
    private lateinit var driverMarkers: ArrayList<Marker>
    private var ID_SERVICE_BLACK = 0
    private var ID_SERVICE_YOU_TRIP = 0
    private var isFillPickUpOrDestination = false
    private var counterCurrent = 0
    private var ID_SERVICE_YOU_7_TRIP = 0
    private var ID_SERVICE_BLACK_7 = 0
    private var ID_SERVICE_MOTO = 0
    private var ID_SERVICE_MOTO_TRIP = 0
    private lateinit var binding: ActivityFindPlacesBinding
    private lateinit var btnClearAddressDestination: ImageView
    private lateinit var btnClearAddressPickUp: ImageView
    private lateinit var edtDestination: EditText
    private lateinit var edtPickUp: EditText
    private var isFristFill = false
    private var isOpenedLookingActivity = false
    private lateinit var lnDestination: ConstraintLayout
    private lateinit var lnPickUp: ConstraintLayout
    private lateinit var placeAPI: PlaceAPI
    private var markerMode = MarkerMode.origin
    private var travel = Travel()
    private var arrayDriverLocation = ArrayList<DriverLocation>()
    private enum class MarkerMode {
        origin, destination, serviceSelection
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId
        return super.onOptionsItemSelected(item)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        googleMap.isMyLocationEnabled = true
        googleMap.uiSettings.isMyLocationButtonEnabled = false
        googleMap.uiSettings.isCompassEnabled = false

        // currentLocation must be set before the map becomes ready, or this lateinit read throws.
        val cam = CameraUpdateFactory.newLatLngZoom(currentLocation, 16f)
        mMap!!.moveCamera(cam)
        mMap!!.animateCamera(cam)
        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16f))
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Updates arrive at most every 5000 ms and only after at least 5 m of movement, delivered
        // to this activity as LocationListener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5f, this)

        mMap?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                // Driver refresh and reverse geocoding are skipped while a service is being chosen
                // or isCurrentService is set, so the camera can move without changing the
                // addresses.
                if (markerMode != MarkerMode.serviceSelection && !isCurrentService) {
                    // post event get drivers locations
                    eventBus.post(GetDriversLocationEvent(googleMap.cameraPosition.target))
                    getAddressFromLocation(googleMap.cameraPosition.target.latitude, googleMap.cameraPosition.target.longitude)
                }
            }
        })

        mMap!!.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
            override fun onCameraMoveStarted(i: Int) {
                // Any camera movement makes the current point confirmable again.
                binding.buttonConfirmDone.isEnabled = true
                // The my-location button is revealed only in fill-on-map mode, and animated only
                // when it is not already visible.
                if (isFillOnMap) if (binding.btnMyLocation.getVisibility() != View.VISIBLE) {
                    binding.btnMyLocation.setVisibility(View.VISIBLE)
                    MyTaxiApplication.getRenderAnimation().setAnimation(Zoom.In(binding.btnMyLocation))
                    MyTaxiApplication.getRenderAnimation().setDuration(500)
                    MyTaxiApplication.getRenderAnimation().start()
                }
            }
        })

        // Set styles google map
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                this, R.raw.uber_style))
        // The night style is applied after the base style and replaces it.
        if (resources.getBoolean(R.bool.isNightMode))
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    this, R.raw.map_night))

        // Runs after the camera and listeners are set up.
        getExtra()
    }

    private fun getAddressFromLocation(latitude: Double?, longitude: Double?) {
        // task execute address
        placeAPI.GetMarkerAddress().execute(*arrayOf(latitude, longitude))
    }

    /**
     * Closes the screen directly instead of running the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDriversLocationResult(event: GetDriversLocationResultEvent) {
        // A non-OK response leaves the current markers unchanged.
        if (event.response != ServerResponse.OK) return
        // Keeps the last list so markers can be redrawn without a new request. The cast requires
        // the event to carry an ArrayList.
        arrayDriverLocation = event.driverLocations as ArrayList<DriverLocation>
        setMarkerDriver(event.driverLocations as ArrayList<DriverLocation>)
    }

    private fun setMarkerDriver(driverLocations: ArrayList<DriverLocation>) {
        // All previous markers are removed first so repeated results never stack duplicates.
        for (marker in driverMarkers) {
            marker.remove()
        }
        driverMarkers.clear()
        for (driver in driverLocations) {
            var iconMarker: BitmapDescriptor? = null

            // drivers of an unknown service fall back to the 7-seat trip icon
            if (driver.idService == ID_SERVICE_BLACK) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_black) else if (driver.idService == ID_SERVICE_BLACK_7) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_black_7) else if (driver.idService == ID_SERVICE_MOTO) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_moto) else if (driver.idService == ID_SERVICE_MOTO_TRIP) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_moto_trip) else if (driver.idService == ID_SERVICE_YOU_TRIP) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_trip) else iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_7_trip)
            // Requires the map to be ready; with mMap null the !! throws.
            driverMarkers.add(mMap?.addMarker(MarkerOptions().position(driver.location).icon(iconMarker))!!)
        }
    }

    private fun setMarkerDriverService(driverLocations: ArrayList<DriverLocation>, idService: Int) {
        for (marker in driverMarkers) {
            marker.remove()
        }
        driverMarkers.clear()
        for (driver in driverLocations) {
            var iconMarker: BitmapDescriptor? = null

            // only drivers of the selected service get a marker
            if (driver.idService == ID_SERVICE_BLACK && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_black) else if (driver.idService == ID_SERVICE_BLACK_7 && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_black_7) else if (driver.idService == ID_SERVICE_MOTO && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_moto) else if (driver.idService == ID_SERVICE_MOTO_TRIP && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_moto_trip) else if (driver.idService == ID_SERVICE_YOU_TRIP && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_trip) else if (driver.idService == ID_SERVICE_YOU_7_TRIP && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_7_trip)
            // A driver with no icon matched here gets no marker.
            if (iconMarker != null) driverMarkers.add(mMap!!.addMarker(MarkerOptions().position(driver.location).icon(iconMarker)))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRequestTaxiError(event: ServiceRequestErrorEvent) {
        // The accepted dialog is closed before the error alert is shown, so the two never show
        // together.
        if (driverAcceptedDialog != null) driverAcceptedDialog!!.dismiss()
        event.showAlert(this)
    }

    private var addressCurrent = Travel()
    /**
     * The first address ever resolved is kept in addressCurrent as the starting pickup;
     * counterCurrent stays 1 afterwards, so later lookups never overwrite it.
     */
    override fun onAddressComplete(s: String, getLat: Double?, getLng: Double?) {
        Log.d("Place", s)
        if (counterCurrent == 0) {
            counterCurrent = 1
            addressCurrent.setPickupAddress(s)
            addressCurrent.setPickupPoint(LatLng(getLat!!, getLng!!))
        }
        // The flag routes each resolved address to the field being edited: false fills the pickup,
        // true fills the destination. A null latitude or longitude throws at the !! conversions.
        if (!isFillPickUpOrDestination) {
            edtPickUp.setText(s)
            btnClearAddressPickUp.setVisibility(View.VISIBLE)
            travel.setPickupAddress(s)
            travel.setPickupPoint(LatLng(getLat!!, getLng!!))
        } else {
            edtDestination.setText(s)
            btnClearAddressDestination.setVisibility(View.VISIBLE)
            travel.setDestinationAddress(s)
            travel.setDestinationPoint(LatLng(getLat!!, getLng!!))
            // A destination resolved while choosing a service switches the screen back to the
            // on-map place view.
            if (markerMode == MarkerMode.serviceSelection) {
                hiddenView()
                showOnMapPlace()
            }
        }
        // Runs once: after the first address arrives, focus and the keyboard move to the
        // destination field.
        if (!isFristFill) {
            isFristFill = true
            edtDestination.requestFocus()
            AppUtil.showKeyBoard(applicationContext, edtDestination)
        }
    }

    /**
     * The field being filled shows a loading label and gets the bordered background; the other
     * field gets the plain one.
     */
    override fun onPreExecuteAddress() {
        if (!isFillPickUpOrDestination) {
            edtPickUp.setText(getString(R.string.label_address_loading))
            lnPickUp.background = getDrawable(R.drawable.bg_border_edit_text)
            lnDestination.background = getDrawable(R.drawable.bg_edit_text)
        } else {
            edtDestination.setText(getString(R.string.label_address_loading))
            lnPickUp.background = getDrawable(R.drawable.bg_edit_text)
            lnDestination.background = getDrawable(R.drawable.bg_border_edit_text)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceRequestResult(event: ServiceRequestResultEvent) {
        // On error the request button is re-enabled so the rider can retry.
        if (event.hasError()) {
            binding.buttonRequest.isEnabled = true
            return
        }
        // The flag keeps LookingActivity from being opened twice by repeated results; a result
        // arriving in the background only re-enables the button.
        if (!isOpenedLookingActivity && isInForeground()) {
            isOpenedLookingActivity = true
            startActivityForResult(Intent(this, LookingActivity::class.java), ACTIVITY_LOOKING)
        } else binding.buttonRequest.isEnabled = true
    }

    private var driverAcceptedDialog: DriverAcceptedDialog? = null

}
