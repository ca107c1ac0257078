package com.renrenex.taxi.rider.activities.main.find_places

import android.graphics.BitmapFactory
import android.location.LocationListener
import android.view.View
import android.view.ViewGroup
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.renrenex.taxi.common.location.MapHelper
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.models.CRUD
import com.renrenex.taxi.common.models.DriverLocation
import com.renrenex.taxi.common.models.Service
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.utils.AlertDialogBuilder
import com.renrenex.taxi.common.utils.AlerterHelper
import com.renrenex.taxi.common.utils.DirectionsJSONParser
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.main.adapters.ServiceCategoryViewPagerAdapter
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.events.CRUDAddressResultEvent
import com.renrenex.taxi.rider.events.CalculateFareRequestEvent
import com.renrenex.taxi.rider.events.CalculateFareResultEvent
import com.renrenex.taxi.rider.events.ServiceRequestEvent
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Map screen where the rider chooses pickup and destination, sees the route and fare, and requests
 * a service.
 */
class FindPlacesActivity : RiderBaseActivity(),
    OnMapReadyCallback,
    ServiceCarousalFragment.OnServicesCarousalFragmentListener,
    LocationListener, OSSubscriptionObserver,
    FindPlacesAdapter.OnGoPlacesItemInteractionListener, PlaceAPI.IPlaceInteractionListener {

    var mMap: GoogleMap? = null
    private lateinit var binding: ActivityFindPlacesBinding

    private var pickupPoint: Marker? = null
    private var destinationPoint: Marker? = null
    private var polylineOriginDestination: Polyline? = null

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    private lateinit var serviceCategoryViewPagerAdapter: ServiceCategoryViewPagerAdapter

    private var isCurrentService: Boolean = false
    private var selectedService: Service? = null
    private var directionToPassengerRouter: DirectionsJSONParser? = null

    private enum class MarkerMode {
        origin,
        destination,
        serviceSelection
    }

    private var markerMode = MarkerMode.origin

    private var travel = Travel()

    private var arrayDriverLocation = ArrayList<DriverLocation>()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddressesReceived(event: CRUDAddressResultEvent) {
        // Only READ results count, and only while this screen is in the foreground.
        if (event.crud == CRUD.READ && isInForeground)
            if (event.addresses.size < 1)
                AlerterHelper.showWarning(this, getString(R.string.warning_no_favorite_place))
            else {
                // Titles are added in list order, so the dialog index i maps straight back to
                // event.addresses.
                val addressesTitle = ArrayList<String?>()
                for (address in event.addresses) {
                    addressesTitle.add(address.title)
                }
                MaterialDialog.Builder(this)
                    .title(R.string.drawer_favorite_locations)
                    .items(addressesTitle)
                    .itemsCallback { _, _, i, _ ->
                        if (event.addresses[i].location != null)
                            mMap!!.animateCamera(CameraUpdateFactory.newLatLng(event.addresses[i].location))
                    }
                    .show()
            }

    }

    private fun showOnMapPlace() {
        isCurrentService = true
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup, Fade())
        TransitionManager.beginDelayedTransition(
            binding.root as ViewGroup,
            TransitionSet().addTransition(Slide()).addTransition(Fade())
        )
        // isCurrentService is already true and the transitions have begun even when one of these
        // checks returns early.
        if (travel.pickupAddress.trim() == "" || travel.pickupAddress == getString(R.string.unknown_location))
            return
        if (travel.destinationAddress.trim() == "" || travel.destinationAddress == getString(R.string.unknown_location))
            return

        if (travel.pickupPoint == null || travel.destinationPoint == null)
            return

        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Top padding is a tenth of the sheet height and bottom padding is the full height. For a
        // 600 px sheet that is 60 and 600, so centred points sit above the sheet.
        mMap!!.setPadding(0, binding.bottomSheet.height / 10, 0, binding.bottomSheet.height)
        val latLngs = ArrayList<LatLng>()
        latLngs.add(travel.pickupPoint)
        latLngs.add(travel.destinationPoint)
        pickupPoint?.remove()

        MapHelper.centerLatLngsInMap(mMap, latLngs, true)
        mMap!!.uiSettings.setAllGesturesEnabled(true)
        // Runs 300 ms later, after onCallService below has already removed the old markers and
        // route. The markers and route added here are therefore not cleared by that call.
        binding.mapLayout.postDelayed({
            kotlin.run {
                val bICPickup = BitmapFactory.decodeResource(resources, R.drawable.marker_pickup)
                pickupPoint = mMap!!.addMarker(
                    MarkerOptions().position(travel.pickupPoint).icon(
                        BitmapDescriptorFactory.fromBitmap(bICPickup)
                    )
                )
                val bILDestination = BitmapFactory.decodeResource(resources, R.drawable.marker_destination)
                destinationPoint = mMap!!.addMarker(
                    MarkerOptions().position(travel.destinationPoint).icon(
                        BitmapDescriptorFactory.fromBitmap(bILDestination)
                    )
                )
                // Checked again because the delayed block reads travel when it runs, not when it
                // was posted.
                if (travel.pickupPoint != null && travel.destinationPoint != null) {
                    // The old route is removed before the router is replaced; otherwise its line
                    // would stay on the map.
                    directionToPassengerRouter?.removeLine()
                    directionToPassengerRouter = DirectionsJSONParser(mMap, travel.pickupPoint, travel.destinationPoint)
                    directionToPassengerRouter!!.run()
                }
            }
        },300)
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup, TransitionSet().addTransition(Fade()))
        // The result arrives in onCalculateFareReceived.
        eventBus.post(CalculateFareRequestEvent(travel.pickupPoint, travel.destinationPoint))
        onCallService()
    }

    /**
     * Resets the map to browsing: collapses the sheet, clears padding, and removes the markers and
     * route.
     */
    private fun onCallService() {
        polylineOriginDestination?.remove()
        setMarkerDriver(arrayDriverLocation)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        if (mMap != null) {
            mMap?.setPadding(0, 0, 0, 0)
            mMap?.uiSettings?.setAllGesturesEnabled(true)
        }
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup, TransitionSet().addTransition(Fade()))
        pickupPoint?.remove()
        destinationPoint?.remove()
        directionToPassengerRouter?.removeLine()
    }

    private fun onButtonConfirmServiceClicked() {
        // Nothing is posted until a service has been selected.
        if (selectedService != null) {
            eventBus.post(
                ServiceRequestEvent(
                    travel.pickupPoint,
                    travel.destinationPoint,
                    travel.pickupAddress,
                    travel.destinationAddress,
                    selectedService?.id!!
                )
            )
        }
    }

    /**
     * Only one of the two centre pins is visible at a time.
     */
    private fun showPickupMarker() {
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup, Fade())
        if (binding.imageDestination.visibility == View.VISIBLE) {
            binding.imageDestination.visibility = View.GONE
        }
        binding.imagePickup.visibility = View.VISIBLE
    }

    private fun showDestinationMarker() {
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup, Fade())
        if (binding.imagePickup.visibility == View.VISIBLE) {
            binding.imagePickup.visibility = View.GONE
        }
        binding.imageDestination.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCalculateFareReceived(event: CalculateFareResultEvent) {
        if (event.hasError()) {
            // Compared by exact string equality; any other error shows the event's own alert.
            when (event.message) {
                "Cannot read property 'elements' of undefined" ->
                    AlertDialogBuilder.show(
                        this,
                        getString(R.string.error_api_distance_matrix)
                    )
                else ->
                    event.showAlert(this)
            }
            // On error, the category adapter and the bottom sheet are left as they were.
            return
        }
        hiddenView()
        // A new adapter is built for every fare result, replacing the previous categories.
        serviceCategoryViewPagerAdapter = ServiceCategoryViewPagerAdapter(supportFragmentManager, event.serviceCategories)
        binding.serviceTypesViewPager.adapter = serviceCategoryViewPagerAdapter
        binding.tabCategories.setupWithViewPager(binding.serviceTypesViewPager)

        // Assumes both markers exist whenever polylineOriginDestination is set.
        if (markerMode == MarkerMode.origin) {
            if (polylineOriginDestination != null) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                polylineOriginDestination!!.remove()
                pickupPoint!!.remove()
                destinationPoint!!.remove()
                binding.bottomSheet.visibility = View.GONE
                directionToPassengerRouter?.removeLine()
            }
        } else {
            binding.bottomSheet.visibility = View.VISIBLE
        }
    }
}
