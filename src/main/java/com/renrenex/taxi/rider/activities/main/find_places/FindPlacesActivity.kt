package com.renrenex.taxi.rider.activities.main.find_places

import android.graphics.drawable.AnimatedVectorDrawable
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.gun0912.tedpermission.PermissionListener
import com.renrenex.taxi.common.events.NotificationPlayerId
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.models.DriverLocation
import com.renrenex.taxi.common.models.Service
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.utils.DirectionsJSONParser
import com.renrenex.taxi.common.utils.LocationHelper
import com.renrenex.taxi.common.utils.MyPreferenceManager
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.main.adapters.ServiceCategoryViewPagerAdapter
import com.renrenex.taxi.rider.activities.main.dialogs.DriverAcceptedDialog
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import java.util.ArrayList

class FindPlacesActivity : RiderBaseActivity(),
    OnMapReadyCallback,
    ServiceCarousalFragment.OnServicesCarousalFragmentListener,
    LocationListener, OSSubscriptionObserver, FindPlacesAdapter.OnGoPlacesItemInteractionListener, PlaceAPI.IPlaceInteractionListener {

    internal lateinit var binding: ActivityFindPlacesBinding
    private var counterCurrent: Int = 0

    /**
     * Starts at origin; getExtra switches it to serviceSelection when a complete history travel is
     * passed.
     */
    private var markerMode = MarkerMode.origin
    private lateinit var btnClearAddressDestination: ImageView
    private lateinit var btnClearAddressPickUp: ImageView

    private var directionToPassengerRouter: DirectionsJSONParser? = null
    private var polylineOriginDestination: Polyline? = null

    private var pickupPoint: Marker? = null
    private var destinationPoint: Marker? = null


    private var serviceCategoryViewPagerAdapter: ServiceCategoryViewPagerAdapter? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var edtPickUp: EditText
    private lateinit var edtDestination: EditText
    private var isFillAddress: Boolean = false
    private var findPlacesAdapter: FindPlacesAdapter? = null
    private var placeAPI: PlaceAPI? = null
    private var isFillOnMap: Boolean = false
    private var isFillSearchPlace: Boolean = false
    private var isOpenedActivityOther: Boolean = false
    private lateinit var lnPickUp: ConstraintLayout
    private lateinit var lnDestination: ConstraintLayout
    private var isFillOnMapDestination: Boolean = false
    private var btnAddAddress: CardView? = null
    private var isFillPickUpOrDestination: Boolean = false
    private var isCurrentService: Boolean = false
    private var isOpenedLookingActivity: Boolean = false
    private var travel = Travel()
    private var arrayDriverLocation = ArrayList<DriverLocation>()
    private var selectedService: Service? = null
    private var driverMarkers: ArrayList<Marker>? = null
    private var positionBookmark: Int = 0
    private val listSearchPlace = ArrayList<Prediction>()
    private var listBookmark = ArrayList<Prediction>()
    private var driverAcceptedDialog: DriverAcceptedDialog? = null
    private var isFristFill: Boolean = false
    private var isAddressDefault: Boolean = false

    private var fillMode = FillMode.none

    internal var mMap: GoogleMap? = null

    internal lateinit var currentLocation: LatLng
    private var addressCurrent = Travel()

    /**
     * Both permission outcomes are ignored here.
     */
    private var permissionlistener: PermissionListener = object : PermissionListener {
        override fun onPermissionGranted() {
        }

        override fun onPermissionDenied(deniedPermissions: List<String>?) {
        }
    }

    private enum class FillMode {
        pickup, destination, none
    }

    private enum class MarkerMode {
        origin, destination, serviceSelection
    }

    override fun onServiceSelected(service: Service?) {
        hiddenView()
        // The view is hidden even when the service is null; the previous selection, cost and
        // button state are then left as they were.
        if (service == null) return;
        selectedService = service
        setMarkerDriverService(arrayDriverLocation, service.id)
        // The travel's cost is taken from the chosen service, so it follows each new selection.
        travel.costBest = service.cost
        // Re-enables the request button that a click disables, so a new selection after an offline
        // refusal makes it usable again.
        binding.buttonRequest.isEnabled = true
        binding.buttonRequest1.text = getString(R.string.confirm_service, service.title)
    }

    override fun onLocationChanged(location: Location) {
        currentLocation = LatLng(location.latitude, location.longitude)
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges) {
        // Posts the player id only when the state goes from unsubscribed to subscribed; changes
        // while already subscribed post nothing.
        if (!stateChanges.from.subscribed && stateChanges.to.subscribed)
            eventBus.post(NotificationPlayerId(stateChanges.to.userId))
    }

    private fun getExtra() {

        val history = intent.getStringExtra("HISTORY")

        // Without a BOOKMARK extra, listBookmark keeps its empty list. The cast is unchecked, so a
        // wrong element type fails only when an element is read.
        if (intent.getSerializableExtra("BOOKMARK") != null)
            listBookmark = intent.getSerializableExtra("BOOKMARK") as ArrayList<Prediction>

        var historyTravel: Travel? = null
        // A missing or empty HISTORY extra skips parsing, and historyTravel stays null.
        if (history != null && history.isNotEmpty()) {
            historyTravel = Travel.fromJson(history)
        }

        // A history travel replaces the current one only when it has both a pickup and a
        // destination point. Otherwise the default Travel and origin marker mode stay.
        if (historyTravel != null && historyTravel.destinationPoint != null && historyTravel.pickupPoint != null) {
            travel = historyTravel
            markerMode = MarkerMode.serviceSelection
            hiddenView()
            showOnMapPlace()
        }
    }

    private lateinit var avd: AnimatedVectorDrawable


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OneSignal.addSubscriptionObserver(this)
        // The binding must be set before setFullScreen and any listener that uses binding views.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_find_places)
        setFullScreen(binding.containerLayout)
        // Sets the lateinit currentLocation before anything can read it; onLocationChanged later
        // overwrites it.
        currentLocation = LocationHelper.DoubleArrayToLatLng(intent.getDoubleArrayExtra("currentLocation"))

        binding.buttonRequest.setOnClickListener {

            // The button is disabled before the online check, so double taps cannot send two
            // requests. An offline refusal leaves it disabled until a service is selected again.
            binding.buttonRequest.isEnabled = false
            if (!canRequestAPI()) {
                showAlertErrorMessage(getString(R.string.user_offline))
                return@setOnClickListener
            }

            onButtonConfirmServiceClicked()

        }

        bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)
        // The bottom sheet always starts collapsed.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // driverMarkers stays null until this point, so code running before onCreate must not rely
        // on it.
        driverMarkers = ArrayList<Marker>()

        val myPreferenceManager = MyPreferenceManager.getInstance(applicationContext)
        setUserManager(myPreferenceManager)

        setView()
        onEventClick()
        setUpListSearchPlaces(listSearchPlace)
        setListFindPlaceDefault()
        findPlace()


    }


    /**
     * ACTIVITY_* request codes and ID_SERVICE_* ids are separate sets; equal numbers in both are
     * unrelated.
     */
    companion object {
        private var ACTIVITY_PROFILE = 11
        private var ACTIVITY_WALLET = 12
        private var ACTIVITY_PLACES = 13
        private var ACTIVITY_TRAVEL = 14
        internal var ACTIVITY_VOICE_RECOGNITION = 15
        private var ACTIVITY_LOOKING = 16
        private var ID_SERVICE_BLACK = 14
        private var ID_SERVICE_BLACK_7 = 15
        private var ID_SERVICE_MOTO = 16
        private var ID_SERVICE_MOTO_TRIP = 19
        private var ID_SERVICE_YOU_TRIP = 28
        private var ID_SERVICE_YOU_7_TRIP = 30
    }

}
