/*
 * Lets a rider choose a pick-up and a destination by typing into two search fields, by tapping
 * saved places, or by moving the map under a fixed pin. It then draws the route, asks for fares
 * and sends a ride request for the chosen service. Address lookups and autocomplete go through
 * PlaceAPI, which calls back into onPreExecuteAddress, onAddressComplete and
 * onSearchPlaceComplete, while fetchPlaceId gets place details from the Places client. Server
 * traffic uses the event bus: this activity posts fare, driver-location, status and request events
 * and handles the matching result events in its @Subscribe methods. The shared travel object
 * collects both addresses and points. The flags markerMode, fillMode, isFillOnMap and
 * isFillPickUpOrDestination decide which field a result fills and which views are visible, and the
 * flow goes on to LookingActivity and then TravelActivity.
 */
package com.renrenex.taxi.rider.activities.main.find_places

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import com.renrenex.taxi.common.MyTaxiApplication
import com.renrenex.taxi.common.events.GetStatusEvent
import com.renrenex.taxi.common.events.GetStatusResultEvent
import com.renrenex.taxi.common.events.NotificationPlayerId
import com.renrenex.taxi.common.events.ServiceCancelResultEvent
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.location.MapHelper
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.location.model.StructuredFormatting
import com.renrenex.taxi.common.models.CRUD
import com.renrenex.taxi.common.models.DriverAccept
import com.renrenex.taxi.common.models.DriverLocation
import com.renrenex.taxi.common.models.Service
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.rest.bookmark.Bookmark
import com.renrenex.taxi.common.rest.bookmark.Location_
import com.renrenex.taxi.common.utils.AlertDialogBuilder
import com.renrenex.taxi.common.utils.AlerterHelper
import com.renrenex.taxi.common.utils.DirectionsJSONParser
import com.renrenex.taxi.common.utils.LocationHelper
import com.renrenex.taxi.common.utils.MyPreferenceManager
import com.renrenex.taxi.common.utils.ServerResponse
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.addresses.bookmarks.AddBookmarkActivity
import com.renrenex.taxi.rider.activities.looking.LookingActivity
import com.renrenex.taxi.rider.activities.main.adapters.ServiceCategoryViewPagerAdapter
import com.renrenex.taxi.rider.activities.main.dialogs.DriverAcceptedDialog
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.activities.travel.TravelActivity
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.events.CRUDAddressResultEvent
import com.renrenex.taxi.rider.events.CalculateFareRequestEvent
import com.renrenex.taxi.rider.events.CalculateFareResultEvent
import com.renrenex.taxi.rider.events.GetDriversLocationEvent
import com.renrenex.taxi.rider.events.GetDriversLocationResultEvent
import com.renrenex.taxi.rider.events.ServiceFinishedEvent
import com.renrenex.taxi.rider.events.ServiceRequestErrorEvent
import com.renrenex.taxi.rider.events.ServiceRequestEvent
import com.renrenex.taxi.rider.events.ServiceRequestResultEvent
import com.renrenex.taxi.rider.events.ServiceStartedEvent
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import java.util.ArrayList
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import render.animations.Zoom

/**
 * Registers itself as the map, location, push-subscription, list-item, carousel and PlaceAPI
 * callback, so each interface method below is an entry point that one of those sources calls.
 */
class FindPlacesActivity : RiderBaseActivity(),
    OnMapReadyCallback,
    ServiceCarousalFragment.OnServicesCarousalFragmentListener,
    LocationListener, OSSubscriptionObserver, FindPlacesAdapter.OnGoPlacesItemInteractionListener, PlaceAPI.IPlaceInteractionListener {

    internal lateinit var binding: ActivityFindPlacesBinding
    /**
     * Counts the steps after each resume: 0 means onAddressComplete has not yet stored
     * addressCurrent, 1 means it has and the next onSearchPlaceComplete should show bookmarks
     * instead of its own results, and 2 means that swap is done. onResume sets it back to 0.
     */
    private var counterCurrent: Int = 0

    /**
     * origin while the pick-up field is being filled, destination while the destination field is,
     * and serviceSelection once both ends are set and the route is shown. The text watchers search
     * only when this matches their field, and the camera-idle handler stops reverse-geocoding in
     * serviceSelection.
     */
    private var markerMode = MarkerMode.origin
    private lateinit var btnClearAddressDestination: ImageView
    private lateinit var btnClearAddressPickUp: ImageView

    /**
     * Route drawer between the two points; showOnMapPlace replaces it, and onCallService and
     * onCalculateFareReceived remove its line.
     */
    private var directionToPassengerRouter: DirectionsJSONParser? = null
    private var polylineOriginDestination: Polyline? = null

    /**
     * End markers of the route, added in showOnMapPlace's delayed block and removed by
     * onCallService and by the origin branch of onCalculateFareReceived.
     */
    private var pickupPoint: Marker? = null
    private var destinationPoint: Marker? = null


    private var serviceCategoryViewPagerAdapter: ServiceCategoryViewPagerAdapter? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var edtPickUp: EditText
    private lateinit var edtDestination: EditText
    private var isFillAddress: Boolean = false
    private var findPlacesAdapter: FindPlacesAdapter? = null
    /**
     * Created in setView with this activity as context and listener, so address and autocomplete
     * results come back to the override methods here. It must exist before findPlace installs the
     * watchers that call it and before the map's camera-idle handler runs.
     */
    private lateinit var placeAPI: PlaceAPI
    /**
     * True while the rider picks a point by moving the map under the centre pin. It is set when
     * the idDefault row is tapped and cleared when the field bound to the pin is tapped again;
     * while it is true the text watchers start no autocomplete.
     */
    private var isFillOnMap: Boolean = false
    private var isFillSearchPlace: Boolean = false
    /**
     * Keeps repeated status results from opening TravelActivity twice; cleared when TravelActivity
     * returns.
     */
    private var isOpenedActivityOther: Boolean = false
    private lateinit var lnPickUp: ConstraintLayout
    private lateinit var lnDestination: ConstraintLayout
    private var isFillOnMapDestination: Boolean = false
    private lateinit var btnAddAddress: CardView
    /**
     * false means the pick-up field is the one being filled, and true means the destination field.
     * Address results, voice results, list taps and the confirm button use it to choose the target
     * field.
     */
    private var isFillPickUpOrDestination: Boolean = false
    /**
     * Set only at the start of showOnMapPlace. While true, camera-idle no longer fetches drivers
     * or reverse-geocodes, and new searches hide the input views again.
     */
    private var isCurrentService: Boolean = false
    /**
     * Keeps status and request results from opening LookingActivity twice; reset when
     * LookingActivity returns.
     */
    private var isOpenedLookingActivity: Boolean = false
    /**
     * Trip being built: pick-up and destination address and point, the best cost of the chosen
     * service, and later the id, cost and driver copied from the Looking result. It is sent to
     * TravelActivity as JSON.
     */
    private var travel = Travel()
    /**
     * Latest driver positions from onDriversLocationResult, kept so onServiceSelected and
     * onCallService can redraw markers without a new request.
     */
    private var arrayDriverLocation = ArrayList<DriverLocation>()
    private var selectedService: Service? = null
    /**
     * Driver markers currently on the map. Both marker methods remove and clear all of them before
     * drawing, so each call replaces the whole set.
     */
    private lateinit var driverMarkers: ArrayList<Marker>
    /**
     * List index of the Home or Work row that was tapped; the bookmark returned under request code
     * 17 is written back to this index.
     */
    private var positionBookmark: Int = 0
    /**
     * The list passed to the adapter in onCreate. It is cleared and refilled in place, each time
     * followed by notifyDataSetChanged.
     */
    private val listSearchPlace = ArrayList<Prediction>()
    /**
     * Saved places from the BOOKMARK extra, read in getExtra; they head the default list at the
     * next refresh.
     */
    private var listBookmark = ArrayList<Prediction>()
    private var driverAcceptedDialog: DriverAcceptedDialog? = null
    /**
     * Makes the first address result move focus to the destination field and open the keyboard,
     * once per activity instance.
     */
    private var isFirstFill: Boolean = false
    /**
     * Set just before the pick-up field is filled with the current address and reset by the
     * pick-up watcher's beforeTextChanged; the pick-up watcher does not search while it is true.
     */
    private var isAddressDefault: Boolean = false

    /**
     * Which field the map pin fills while isFillOnMap is true; none means no field is bound to the
     * pin yet. The click and focus handlers of both fields switch it.
     */
    private var fillMode = FillMode.none

    /**
     * Null until onMapReady; the methods that use it with !! must run only after the map is ready.
     */
    internal var mMap: GoogleMap? = null

    /**
     * First set in onCreate from the currentLocation extra, then updated by GPS fixes in
     * onLocationChanged. It is used for the first camera position, for driver lookups in onResume
     * and as the pick-up of bookmark rows.
     */
    internal lateinit var currentLocation: LatLng
    /**
     * Holds the first reverse-geocoded address and point after each resume. It is the fallback
     * pick-up when the destination field is used while the pick-up field is empty.
     */
    private var addressCurrent = Travel()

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

    /**
     * Called by the service carousel. It hides the search views even when the service is null. For
     * a real service it shows only that service's drivers, records its cost as the best cost, and
     * enables the request button with a label naming the service.
     */
    override fun onServiceSelected(service: Service?) {
        hiddenView()
        if (service == null) return;
        selectedService = service
        setMarkerDriverService(arrayDriverLocation, service.id)
        travel.costBest = service.cost
        binding.buttonRequest.isEnabled = true
        binding.buttonRequest1.text = getString(R.string.confirm_service, service.title)
    }

    /**
     * Receives the GPS updates requested in onMapReady, at most every 5000 ms or 5 m.
     */
    override fun onLocationChanged(location: Location) {
        currentLocation = LatLng(location.latitude, location.longitude)
    }

    /**
     * Posts the push player id only on a change from unsubscribed to subscribed; any other state
     * change posts nothing.
     */
    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges) {
        if (!stateChanges.from.subscribed && stateChanges.to.subscribed)
            eventBus.post(NotificationPlayerId(stateChanges.to.userId))
    }

    /**
     * Reads the saved places and an optional history trip from the intent. It is called at the end
     * of onMapReady, because showOnMapPlace below uses mMap with !!.
     */
    private fun getExtra() {

        val history = intent.getStringExtra("HISTORY")

        if (intent.getSerializableExtra("BOOKMARK") != null)
            listBookmark = intent.getSerializableExtra("BOOKMARK") as ArrayList<Prediction>

        var historyTravel: Travel? = null
        // A missing or empty HISTORY extra leaves historyTravel null, so the normal search flow
        // starts.
        if (history != null && history.isNotEmpty()) {
            historyTravel = Travel.fromJson(history)
        }

        // Only a history trip with both points skips the search: it becomes the travel and goes
        // straight to the route and service selection.
        if (historyTravel != null && historyTravel.destinationPoint != null && historyTravel.pickupPoint != null) {
            travel = historyTravel
            markerMode = MarkerMode.serviceSelection
            hiddenView()
            showOnMapPlace()
        }
    }

    /**
     * Line animation of the search progress view, taken from its background in setView;
     * startLoading and stopLoading drive it around each autocomplete.
     */
    private var avd: AnimatedVectorDrawable? = null


    /**
     * Order matters: the binding must exist before setView and the handlers look up views, setView
     * creates placeAPI before findPlace installs the watchers that call it, and currentLocation
     * must be set before onResume posts it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OneSignal.addSubscriptionObserver(this)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_find_places)
        setFullScreen(binding.containerLayout)
        // LocationHelper turns the double-array extra into the starting LatLng; onMapReady centres
        // the camera on it.
        currentLocation = LocationHelper.DoubleArrayToLatLng(intent.getDoubleArrayExtra("currentLocation"))

        binding.buttonRequest.setOnClickListener {

            // Disabled at once so repeated taps send one request; onServiceRequestResult enables
            // it again on an error or when LookingActivity is not opened.
            binding.buttonRequest.isEnabled = false
            if (!canRequestAPI()) {
                showAlertErrorMessage(getString(R.string.user_offline))
                return@setOnClickListener
            }

            onButtonConfirmServiceClicked()

        }

        bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)
        // Starts collapsed; showOnMapPlace expands it and onCallService collapses it again.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // Must be created before any driver result arrives, because both marker methods iterate
        // it.
        driverMarkers = ArrayList<Marker>()

        setUserManager(MyPreferenceManager.getInstance(applicationContext))

        setView()
        onEventClick()
        setUpListSearchPlaces(listSearchPlace)
        setListFindPlaceDefault()
        findPlace()


    }



    /**
     * Starts the async map load, whose callback is onMapReady, caches the header views and the
     * progress drawable, and creates placeAPI.
     */
    private fun setView() {
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        val actionBar = supportActionBar
        actionBar?.setHomeAsUpIndicator(R.drawable.menu)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = getString(R.string.app_name)

        // Draws the search header above the map fragment.
        binding.constraintHeader.bringToFront()

        edtPickUp = binding.constraintHeader.findViewById(R.id.edtPickUp)
        edtDestination = binding.constraintHeader.findViewById(R.id.edtDestination)
        btnClearAddressPickUp = binding.constraintHeader.findViewById(R.id.btnClearAddressPickUp)
        btnClearAddressDestination =
            binding.constraintHeader.findViewById(R.id.btnClearAddressDestination)
        btnAddAddress = binding.constraintHeader.findViewById(R.id.lnAddAddress)
        lnPickUp = binding.constraintHeader.findViewById(R.id.lnPickUp)
        lnDestination = binding.constraintHeader.findViewById(R.id.lnDestination)

        avd =
            binding.progressLoading.findViewById<View>(R.id.iv_line).background as AnimatedVectorDrawable
        // Restart the loading animation each time it ends so it loops
        avd!!.registerAnimationCallback(object : Animatable2.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                avd!!.start()
            }
        })

        placeAPI = PlaceAPI(this, this)
    }

    /**
     * Binds the given list to a vertical RecyclerView. Change animations are off, so
     * notifyDataSetChanged redraws rows without the default change animation.
     */
    private fun setUpListSearchPlaces(listData: ArrayList<Prediction>) {
        findPlacesAdapter = FindPlacesAdapter(this, listData, this)

        val linearLayoutManager =
            LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = linearLayoutManager
        (binding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        binding.recyclerView.adapter = findPlacesAdapter
        binding.recyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    // Dragging the list hides the keyboard; the other scroll states do nothing.
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        AppUtil.hiddenKeyboard(edtDestination, this@FindPlacesActivity)
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> {}
                    RecyclerView.SCROLL_STATE_SETTLING -> {}
                }
            }
        })
    }

    /**
     * Resets the list to the bookmarks plus one idDefault row at the end, which onSelect treats as
     * choose on the map. For example, two bookmarks give three rows, with the map row at index 2.
     */
    private fun setListFindPlaceDefault() {
        listSearchPlace.clear()
        listSearchPlace.addAll(listBookmark)
        val prediction = Prediction()
        prediction.setId("idDefault")
        listSearchPlace.add(prediction)
        findPlacesAdapter?.notifyDataSetChanged()
    }

    // Handles a place chosen from the list and fills the pick-up or destination field and the map state.
    override fun onSelect(place: Prediction, position: Int) {
        // Home and Work rows open AddBookmarkActivity under request code 17, and the tapped
        // position is kept so the result replaces that row.
        if (place.id == "idWork") {
            positionBookmark = position
            place.tag = "Home"
            AppUtil.hiddenKeyboard(
                this@FindPlacesActivity.edtDestination,
                this@FindPlacesActivity
            )
            startActivityAddBookmark(place)
        } else if (place.id == "idHome") {
            positionBookmark = position
            place.tag = "Work"
            AppUtil.hiddenKeyboard(
                this@FindPlacesActivity.edtDestination,
                this@FindPlacesActivity
            )
            startActivityAddBookmark(place)
        } else if (place.id == "idBookmark") {
            // false means the pick-up field is active, so the saved place becomes the pick-up and
            // focus moves on to the destination.
            if (!this.isFillPickUpOrDestination) {
                this.markerMode = MarkerMode.destination
                this.edtPickUp.setText(place.description)
                this.edtPickUp.clearFocus()
                this.btnClearAddressPickUp.visibility = View.VISIBLE
                if (edtDestination.text.toString().trim { it <= ' ' }.length == 0) {
                    edtPickUp.nextFocusDownId = edtDestination.id
                    edtDestination.requestFocus()
                }
                travel.pickupAddress = place.description
                travel.pickupPoint = LatLng(place.location?.y!!, place.location?.x!!)
                // When a usable destination already exists, both ends are known and the route and
                // service selection show at once.
                if (edtDestination.text.toString().trim { it <= ' ' }.length > 0) {
                    if (edtDestination.text.toString()
                            .trim() != getString(R.string.unknown_location)
                        && travel.destinationPoint != null
                    ) {
                        markerMode = MarkerMode.serviceSelection
                        hiddenView()
                        showOnMapPlace()
                    }
                }
                edtDestination.requestFocus()
                setListFindPlaceDefault()
            } else {
                this.markerMode = MarkerMode.serviceSelection
                this.edtDestination.setText(place.description)
                this.edtDestination.clearFocus()
                this.btnClearAddressDestination.visibility = View.VISIBLE
                if (edtPickUp.text.toString().trim { it <= ' ' }.length == 0) {
                    edtDestination.nextFocusUpId = edtPickUp.id
                    edtPickUp.requestFocus()
                    markerMode = MarkerMode.origin
                }
                travel.destinationAddress = place.description
                travel.destinationPoint = LatLng(place.location?.y!!, place.location?.x!!)
                // Like the pick-up branch, the route shows only when the other end has real text
                // and a point.
                if (edtPickUp.text.toString().trim { it <= ' ' }.length > 0) {
                    if (edtPickUp.text.toString()
                            .trim() != getString(R.string.unknown_location)
                        && travel.pickupPoint != null
                    ) {
                        hiddenView()
                        showOnMapPlace()
                    }
                }
                setListFindPlaceDefault()
            }
        } else if (place.id == "idDefault") {
            this.isFillOnMap = true
            this.edtPickUp.clearFocus()
            this.edtDestination.clearFocus()
            binding.buttonConfirmDone.isEnabled = true
            binding.recyclerView.visibility = View.GONE
            binding.imagePickup.visibility = View.VISIBLE
            binding.buttonConfirmDone.visibility = View.VISIBLE
            binding.btnMyLocation.visibility = View.VISIBLE
            AppUtil.hiddenKeyboard(
                this@FindPlacesActivity.edtDestination,
                this@FindPlacesActivity
            )
            if (!this.isFillPickUpOrDestination) {
                this.lnPickUp.setBackground(getDrawable(R.drawable.bg_border_edit_text))
                this.lnDestination.setBackground(getDrawable(R.drawable.bg_edit_text))
            } else {
                this.lnPickUp.setBackground(getDrawable(R.drawable.bg_edit_text))
                this.lnDestination.setBackground(getDrawable(R.drawable.bg_border_edit_text))
            }
        } else if (place.id != "idDefault" && place.id != "errorSearch" && place.id != "idBookmark" && place.id != "idHome" && place.id != "idWork") {
            if (!this.isFillPickUpOrDestination) {
                this.markerMode = MarkerMode.destination
                this.edtPickUp.setText(place.description)
                this.edtPickUp.clearFocus()
                this.btnClearAddressPickUp.visibility = View.VISIBLE
                if (edtDestination.text.toString().trim { it <= ' ' }.length == 0) {
                    edtPickUp.nextFocusDownId = edtDestination.id
                    edtDestination.requestFocus()
                }
                fetchPlaceId(place.placeId.toString(), 1)
                setListFindPlaceDefault()
            } else {
                this.markerMode = MarkerMode.serviceSelection
                this.edtDestination.setText(place.description)
                this.edtDestination.clearFocus()
                this.btnClearAddressDestination.visibility = View.VISIBLE
                if (edtPickUp.text.toString().trim { it <= ' ' }.length == 0) {
                    edtDestination.nextFocusUpId = edtPickUp.id
                    edtPickUp.requestFocus()
                    markerMode = MarkerMode.origin
                }
                fetchPlaceId(place.placeId.toString(), 2)
                setListFindPlaceDefault()
            }
        }
    }

    /**
     * Passes the current location and the row's tag; the result comes back in onActivityResult
     * under request code 17.
     */
    private fun startActivityAddBookmark(prediction: Prediction) {
        val intent = Intent(this, AddBookmarkActivity::class.java)
        intent.putExtra("currentLocation", LocationHelper.LatLngToDoubleArray(currentLocation))
        intent.putExtra("BOOKMARK", prediction.tag)
        startActivityForResult(intent, 17)
    }
 /**
  * Hides the header, list, centre pin, confirm and my-location buttons and the keyboard, with
  * slide and fade transitions, so the map and the service sheet take the screen.
  */
 private fun hiddenView() {
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup, Fade())



        val transitionSet = TransitionSet()
        transitionSet.run {
            addTransition(Slide())
            addTransition(Fade())
        }

        TransitionManager.beginDelayedTransition(
            binding.root as ViewGroup,
            transitionSet
        )
        AppUtil.hiddenKeyboard(edtDestination, this)

        binding.recyclerView.visibility = View.GONE
        binding.constraintHeader.visibility = View.GONE

        binding.buttonConfirmDone.visibility = View.GONE

        binding.imagePickup.visibility = View.GONE
        binding.btnMyLocation.visibility = View.GONE


    }

    /**
     * Wires the header and map buttons. Each field has a click and a focus handler that run the
     * same fillMode switch, so the switch also runs on a tap when the field already has focus.
     */
    private fun onEventClick() {
        binding.buttonBack.setOnClickListener { finish() }
        binding.btnMyLocation.setOnClickListener(MyLocationClickListener(this))
        // Clearing pick-up makes the pick-up field the active one again and restores the default
        // list.
        btnClearAddressPickUp.setOnClickListener {
            edtPickUp.setText("")
            isFillPickUpOrDestination = false
            markerMode = MarkerMode.origin
            setListFindPlaceDefault()
            btnClearAddressPickUp.visibility = View.INVISIBLE
        }
        // Clearing the destination makes the destination field active again and restores the
        // default list.
        btnClearAddressDestination.setOnClickListener {
            edtDestination.setText("")
            isFillPickUpOrDestination = true
            markerMode = MarkerMode.destination
            setListFindPlaceDefault()
            btnClearAddressDestination.visibility = View.INVISIBLE
        }
        btnAddAddress.setOnClickListener(NoOpClickListener)
        // With isFillOnMap true: from none the pin starts filling pick-up; a second tap while
        // pick-up is bound leaves map mode and shows the list; from destination the pin moves over
        // to pick-up. Without map mode only the active field and markerMode change.
        edtPickUp.setOnClickListener(View.OnClickListener {
            isFillPickUpOrDestination = false
            markerMode = MarkerMode.origin
            if (fillMode == FillMode.none && isFillOnMap) {
                fillMode = FillMode.pickup
                edtPickUp.clearFocus()
                binding.recyclerView.visibility = View.GONE
                binding.buttonConfirmDone.visibility = View.VISIBLE
                binding.btnMyLocation.visibility = View.VISIBLE
                binding.imagePickup.visibility = View.VISIBLE
            } else if (fillMode == FillMode.pickup && isFillOnMap) {
                isFillOnMap = false
                fillMode = FillMode.none
                edtPickUp.requestFocus()
                binding.btnMyLocation.visibility = View.GONE
                binding.buttonConfirmDone.visibility = View.GONE
                binding.imagePickup.visibility = View.GONE
                binding.recyclerView.visibility = View.VISIBLE
            } else if (fillMode == FillMode.destination && isFillOnMap) {
                fillMode = FillMode.pickup
                edtPickUp.clearFocus()
                binding.buttonConfirmDone.visibility = View.VISIBLE
                binding.btnMyLocation.visibility = View.VISIBLE
                binding.imagePickup.visibility = View.VISIBLE
                binding.recyclerView.visibility = View.GONE
            }
        })
        // Same switch as the click handler, plus the highlighted border while focused. The
        // clearFocus calls inside the branches fire this listener again with hasFocus false, which
        // only resets the border.
        edtPickUp.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                isFillPickUpOrDestination = false
                markerMode = MarkerMode.origin
                lnPickUp.background = getDrawable(R.drawable.bg_border_edit_text)
                if (fillMode == FillMode.none && isFillOnMap) {
                    fillMode = FillMode.pickup
                    edtPickUp.clearFocus()
                    binding.recyclerView.visibility = View.GONE
                    binding.buttonConfirmDone.visibility = View.VISIBLE
                    binding.imagePickup.visibility = View.VISIBLE
                    binding.btnMyLocation.visibility = View.VISIBLE
                } else if (fillMode == FillMode.pickup && isFillOnMap) {
                    isFillOnMap = false
                    fillMode = FillMode.none
                    edtPickUp.requestFocus()
                    binding.buttonConfirmDone.visibility = View.GONE
                    binding.imagePickup.visibility = View.GONE
                    binding.btnMyLocation.visibility = View.GONE
                    binding.recyclerView.visibility = View.VISIBLE
                } else if (fillMode == FillMode.destination && isFillOnMap) {
                    fillMode = FillMode.pickup
                    edtPickUp.clearFocus()
                    binding.imagePickup.visibility = View.VISIBLE
                    binding.buttonConfirmDone.visibility = View.VISIBLE
                    binding.recyclerView.visibility = View.GONE
                    binding.btnMyLocation.visibility = View.VISIBLE
                }
            } else lnPickUp.background = getDrawable(R.drawable.bg_edit_text)
        }
        // Entering the destination with an empty pick-up fills pick-up with the first
        // reverse-geocoded address. markerMode is set to destination first, so the pick-up watcher
        // does not search that text.
        edtDestination.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                isFillPickUpOrDestination = true
                markerMode = MarkerMode.destination
                if (edtPickUp.text.toString().trim { it <= ' ' }.isEmpty()) {
                    isAddressDefault = true
                    edtPickUp.setText(addressCurrent.pickupAddress)
                    travel.pickupAddress = addressCurrent.pickupAddress
                    travel.pickupPoint = addressCurrent.pickupPoint
                }
                lnDestination.background = getDrawable(R.drawable.bg_border_edit_text)
                if (fillMode == FillMode.none && isFillOnMap) {
                    fillMode = FillMode.destination
                    edtDestination.clearFocus()
                    binding.recyclerView.visibility = View.GONE
                    binding.imagePickup.visibility = View.VISIBLE
                    binding.buttonConfirmDone.visibility = View.VISIBLE
                    binding.btnMyLocation.visibility = View.VISIBLE
                } else if (fillMode == FillMode.destination && isFillOnMap) {
                    isFillOnMap = false
                    fillMode = FillMode.none
                    edtDestination.requestFocus()
                    binding.recyclerView.visibility = View.VISIBLE
                    binding.buttonConfirmDone.visibility = View.GONE
                    binding.btnMyLocation.visibility = View.GONE
                    binding.imagePickup.visibility = View.GONE
                } else if (fillMode == FillMode.pickup && isFillOnMap) {
                    fillMode = FillMode.destination
                    edtDestination.clearFocus()
                    binding.imagePickup.visibility = View.VISIBLE
                    binding.recyclerView.visibility = View.GONE
                    binding.buttonConfirmDone.visibility = View.VISIBLE
                    binding.btnMyLocation.visibility = View.VISIBLE
                }
            } else lnDestination.background = getDrawable(R.drawable.bg_edit_text)
        }
        // Click version of the focus handler above, without the border change.
        edtDestination.setOnClickListener(View.OnClickListener {
            isFillPickUpOrDestination = true
            markerMode = MarkerMode.destination
            if (edtPickUp.text.toString().trim { it <= ' ' }.isEmpty()) {
                isAddressDefault = true
                edtPickUp.setText(addressCurrent.pickupAddress)
                travel.pickupAddress = addressCurrent.pickupAddress
                travel.pickupPoint = addressCurrent.pickupPoint
            }
            if (fillMode == FillMode.none && isFillOnMap) {
                fillMode = FillMode.destination
                edtDestination.clearFocus()
                binding.recyclerView.visibility = View.GONE
                binding.buttonConfirmDone.visibility = View.VISIBLE
                binding.btnMyLocation.visibility = View.VISIBLE
                binding.imagePickup.visibility = View.VISIBLE
            } else if (fillMode == FillMode.destination && isFillOnMap) {
                isFillOnMap = false
                fillMode = FillMode.none
                edtDestination.requestFocus()
                binding.recyclerView.visibility = View.VISIBLE
                binding.buttonConfirmDone.visibility = View.GONE
                binding.btnMyLocation.visibility = View.GONE
                binding.imagePickup.visibility = View.GONE
            } else if (fillMode == FillMode.pickup && isFillOnMap) {
                fillMode = FillMode.destination
                edtDestination.clearFocus()
                binding.recyclerView.visibility = View.GONE
                binding.buttonConfirmDone.visibility = View.VISIBLE
                binding.imagePickup.visibility = View.VISIBLE
                binding.btnMyLocation.visibility = View.VISIBLE
            }
        })
        // Voice search first asks for the record-audio permission; the recognizer result arrives
        // in onActivityResult under ACTIVITY_VOICE_RECOGNITION.
        binding.constraintHeader.findViewById<View>(R.id.btnVoiceSearch)
            .setOnClickListener { displaySpeechRecognizer() }
        binding.constraintHeader.findViewById<View>(R.id.lnBack)
            .setOnClickListener { onBackPressed() }
        // Confirms the point under the pin. The button stays disabled until the camera moves again
        // or onResume runs, so a second tap without a move does nothing.
        binding.buttonConfirmDone.setOnClickListener {
            binding.buttonConfirmDone.isEnabled = false
            // Pick-up was active: focus moves to destination. If both fields hold real addresses
            // and travel has both points, the route shows at once; otherwise the list and keyboard
            // come back for the destination.
            if (!isFillPickUpOrDestination) {
                isFillPickUpOrDestination = true
                markerMode = MarkerMode.destination
                edtPickUp.clearFocus()
                fillMode = FillMode.destination
                edtPickUp.nextFocusDownId = edtDestination.id
                edtDestination.requestFocus()
                if (edtPickUp.text.toString().trim { it <= ' ' }.isNotEmpty()
                    && edtDestination.text.toString().trim { it <= ' ' }
                        .isNotEmpty()
                ) {
                    if (edtPickUp.text.toString().trim() != getString(R.string.unknown_location)
                        && edtDestination.text.toString().trim() != getString(R.string.unknown_location)
                    ) {
                        if (travel.destinationPoint != null && travel.pickupPoint != null) {
                            markerMode = MarkerMode.serviceSelection
                            hiddenView()
                            showOnMapPlace()
                            lnPickUp.background = getDrawable(R.drawable.bg_edit_text)
                            lnDestination.background =
                                getDrawable(R.drawable.bg_border_edit_text)
                            return@setOnClickListener
                        }
                    }
                }
                edtDestination.requestFocus()
                AppUtil.showKeyBoard(this@FindPlacesActivity, edtDestination)
                binding.recyclerView.visibility = View.VISIBLE
                binding.buttonConfirmDone.visibility = View.GONE
                binding.btnMyLocation.visibility = View.GONE
                binding.imagePickup.visibility = View.GONE
                lnPickUp.background = getDrawable(R.drawable.bg_edit_text)
                lnDestination.background = getDrawable(R.drawable.bg_border_edit_text)
            } else {
                markerMode = MarkerMode.serviceSelection
                if (edtPickUp.text.toString().trim { it <= ' ' }.isEmpty()) {
                    isFillPickUpOrDestination = false
                    lnPickUp.background = getDrawable(R.drawable.bg_border_edit_text)
                    lnDestination.background = getDrawable(R.drawable.bg_edit_text)
                    markerMode = MarkerMode.origin
                }
                if (edtPickUp.text.toString().trim { it <= ' ' }.isNotEmpty()
                    && edtDestination.text.toString()
                        .trim { it <= ' ' }.isNotEmpty()
                ) {
                    if (edtPickUp.text.toString().trim() != getString(R.string.unknown_location)
                        && edtDestination.text.toString()
                            .trim() != getString(R.string.unknown_location)
                    ) {
                        if (travel.destinationPoint != null && travel.pickupPoint != null) {
                            hiddenView()
                            showOnMapPlace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Paired with stopLoading around each autocomplete; both use avd with !!, so they must not run
     * before setView.
     */
    private fun startLoading() {
        avd!!.start()
    }

    private fun stopLoading() {
        avd!!.stop()
        avd?.clearAnimationCallbacks()
    }


    /**
     * Installs the watchers that turn typing into autocomplete. A setText from code also fires
     * them, so each fill of a field also sets isFillPickUpOrDestination to that field's side.
     */
    private fun findPlace() {
        edtPickUp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                isAddressDefault = false
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                isFillPickUpOrDestination = false
                // An emptied field brings back the bookmarks and hides its clear button.
                if (s.toString().trim { it <= ' ' }.isEmpty()) {
                    setListFindPlaceDefault()
                    btnClearAddressPickUp.visibility = View.GONE
                } else {
                    // Searches only when pick-up is the active side, the pin is not filling
                    // fields, and the text is not the default address.
                    if (markerMode == MarkerMode.origin && !isFillOnMap && !isAddressDefault) {
                        autoSearchPlace(s.toString())
                    }
                    btnClearAddressPickUp.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })


        edtDestination.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // An empty pick-up field falls back to the current address
                if (edtPickUp.text.toString().trim { it <= ' ' }.isEmpty()) {
                    if (addressCurrent.pickupAddress != null) {
                        addressCurrent.pickupAddress?.let { edtPickUp.setText(it) }
                        travel.pickupAddress = addressCurrent.pickupAddress
                    }
                    if (addressCurrent.pickupPoint != null) {
                        travel.pickupPoint = addressCurrent.pickupPoint
                    }
                    setListFindPlaceDefault()
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                isFillPickUpOrDestination = true
                if (s.toString().trim { it <= ' ' }.isEmpty()) {
                    setListFindPlaceDefault()
                    btnClearAddressDestination.visibility = View.GONE
                } else {
                    // The destination searches only in destination mode and outside map mode.
                    if (markerMode == MarkerMode.destination && !isFillOnMap) {
                        autoSearchPlace(s.toString())
                    }
                    btnClearAddressDestination.visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }


    /**
     * Resets the first-address counter and the confirm button, then asks the server for the trip
     * status and for drivers near currentLocation; the replies arrive in onGetStatusResultReceived
     * and onDriversLocationResult.
     */
    override fun onResume() {
        super.onResume()
        counterCurrent = 0
        binding.buttonConfirmDone.isEnabled = true
        eventBus.post(GetStatusEvent())
        eventBus.post(GetDriversLocationEvent(currentLocation))
    }

    /**
     * Undoes the subscription observer added in onCreate and the location updates requested in
     * onMapReady.
     */
    override fun onDestroy() {
        OneSignal.removeSubscriptionObserver(this)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        super.onDestroy()
    }

    /**
     * Autocomplete callback; it stops the progress animation started in autoSearchPlace.
     */
    override fun onSearchPlaceComplete(predictions: ArrayList<Prediction>?) {
        stopLoading()
        binding.progressLoading.visibility = View.GONE
        // A null result becomes a one-row list holding an errorSearch item, which onSelect
        // ignores.
        val results = predictions ?: ArrayList()
        if (predictions == null) {
            val errorPrediction = Prediction()
            errorPrediction.id = "errorSearch"
            results.add(errorPrediction)
        }
        listSearchPlace.clear()
        // Traced: after the first address counterCurrent is 1, so this call shows the bookmarks
        // instead of its results and sets 2; later calls show the results. The idDefault row
        // always ends the list.
        if (counterCurrent == 1) {
            counterCurrent = 2
            listSearchPlace.addAll(listBookmark)
        } else {
            listSearchPlace.addAll(results)
        }
        val defaultPrediction = Prediction()
        defaultPrediction.id = "idDefault"
        listSearchPlace.add(defaultPrediction)
        findPlacesAdapter!!.notifyDataSetChanged()
        if (isCurrentService) {
            hiddenView()
        }
    }

    /**
     * Looks up coordinates and address for an autocomplete row with the Places client. If
     * getPlacesClient returns null, nothing is requested.
     */
    private fun fetchPlaceId(placeId: String, flag: Int) {
        val placeFields = listOf(Place.Field.LAT_LNG, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.ID)
        val request = FetchPlaceRequest.newInstance(placeId, placeFields)
        getPlacesClient()?.fetchPlace(request)?.addOnSuccessListener(OnSuccessListener { response ->
            val place = response.place
            // Flag 1 writes the pick-up, and any other value writes the destination; when the
            // other end is already known the route is shown.
            if (flag == 1) {
                travel.pickupAddress = place.address
                travel.pickupPoint = place.latLng
                if (edtDestination.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                    if (edtDestination.text.toString().trim() != getString(R.string.unknown_location) && travel.destinationPoint != null) {
                        markerMode = MarkerMode.serviceSelection
                        hiddenView()
                        showOnMapPlace()
                    }
                }
                edtDestination.requestFocus()
            } else {
                travel.destinationAddress = place.address
                travel.destinationPoint = place.latLng
                if (edtPickUp.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                    if (edtPickUp.text.toString().trim() != getString(R.string.unknown_location) && travel.pickupPoint != null) {
                        hiddenView()
                        showOnMapPlace()
                    }
                }
            }
            Log.i("Place", "Place found: " + place.name!!)
        })?.addOnFailureListener(OnFailureListener { exception: Exception ->
            if (exception is ApiException) {
                val statusCode = exception.statusCode
                showAlertErrorMessage("$statusCode : Place not found")
                Log.e("Place", "Place not found: " + exception.message)
            }
        })
    }

    /**
     * Public entry for a search: it hides the map-mode controls, shows the looping progress and
     * asks PlaceAPI. Results arrive in onSearchPlaceComplete.
     */
    fun autoSearchPlace(query: String) {
        binding.buttonConfirmDone.visibility = View.GONE
        binding.imagePickup.visibility = View.GONE
        binding.btnMyLocation.visibility = View.GONE
        binding.progressLoading.visibility = View.VISIBLE
        startLoading()
        binding.recyclerView.visibility = View.VISIBLE
        placeAPI.getAutocomplete(query)
        if (isCurrentService) {
            hiddenView()
        }
    }

    private fun displaySpeechRecognizer() {

        TedPermission.with(this).setPermissionListener(FindPlacesPermissionListener(this)).setDeniedMessage(getString(R.string.message_permission_denied)).setPermissions(
                Manifest.permission.RECORD_AUDIO).check()


    }


    /**
     * Handles only READ results while in the foreground. An empty list shows a warning; otherwise
     * a dialog lists the titles by index, and the chosen one moves the camera if it has a
     * location.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddressesReceived(event: CRUDAddressResultEvent) {
        if (event.crud == CRUD.READ && isInForeground)
            if (event.addresses.size < 1)
                AlerterHelper.showWarning(this, getString(R.string.warning_no_favorite_place))
            else {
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

    /**
     * Shows the route and asks for fares once both ends are known.
     */
    private fun showOnMapPlace() {
        // Set before the checks, so even an early return stops camera-idle geocoding from here on.
        isCurrentService = true
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup, Fade())
        TransitionManager.beginDelayedTransition(
            binding.root as ViewGroup,
            TransitionSet().addTransition(Slide()).addTransition(Fade())
        )
        // Continues only when both addresses are non-blank and are not the unknown-location label,
        // and both points exist.
        if (travel.pickupAddress.trim() == "" || travel.pickupAddress == getString(R.string.unknown_location))
            return
        if (travel.destinationAddress.trim() == "" || travel.destinationAddress == getString(R.string.unknown_location))
            return

        if (travel.pickupPoint == null || travel.destinationPoint == null)
            return

        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Top padding is a tenth of the sheet height and bottom padding the full height; for a 600
        // px sheet that is 60 and 600, so centring the points keeps them clear of the sheet.
        mMap!!.setPadding(0, binding.bottomSheet.height / 10, 0, binding.bottomSheet.height)
        val latLngs = ArrayList<LatLng>()
        latLngs.add(travel.pickupPoint)
        latLngs.add(travel.destinationPoint)
        // Removes the previous pick-up marker; the previous destination marker is removed in
        // onCallService.
        pickupPoint?.remove()

        MapHelper.centerLatLngsInMap(mMap, latLngs, true)
        mMap!!.uiSettings.setAllGesturesEnabled(true)
        // Markers and route are added 300 ms later, after onCallService below has removed the
        // previous ones, so the new set stays on the map.
        binding.mapLayout.postDelayed({
            val pickupBitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_pickup)
            pickupPoint = mMap!!.addMarker(
                MarkerOptions().position(travel.pickupPoint).icon(
                    BitmapDescriptorFactory.fromBitmap(pickupBitmap)
                )
            )
            val destinationBitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_destination)
            destinationPoint = mMap!!.addMarker(
                MarkerOptions().position(travel.destinationPoint).icon(
                    BitmapDescriptorFactory.fromBitmap(destinationBitmap)
                )
            )
            if (travel.pickupPoint != null && travel.destinationPoint != null) {
                directionToPassengerRouter?.removeLine()
                // Replaces the previous route drawer after removing its line, so only one route is
                // shown.
                directionToPassengerRouter = DirectionsJSONParser(mMap, travel.pickupPoint, travel.destinationPoint)
                directionToPassengerRouter!!.run()
            }
        },300)
        TransitionManager.beginDelayedTransition(binding.root as ViewGroup, TransitionSet().addTransition(Fade()))
        // Fare results arrive in onCalculateFareReceived, which builds the service pager.
        eventBus.post(CalculateFareRequestEvent(travel.pickupPoint, travel.destinationPoint))
        onCallService()
    }

    /**
     * Redraws every driver, collapses the sheet, clears the map padding, and removes the route and
     * end markers present at the time of the call.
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

    /**
     * Sends the request only when a service is selected; the reply comes back in
     * onServiceRequestResult.
     */
    private fun onButtonConfirmServiceClicked() {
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
     * Switches the centre pin image to the pick-up style; showDestinationMarker below does the
     * reverse.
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

    /**
     * A single server error text is matched exactly and shown as a distance-matrix error; any
     * other error uses the event's own alert. On success the pager gets the service categories
     * from the result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCalculateFareReceived(event: CalculateFareResultEvent) {
        if (event.hasError()) {
            when (event.message) {
                "Cannot read property 'elements' of undefined" ->
                    AlertDialogBuilder.show(
                        this,
                        getString(R.string.error_api_distance_matrix)
                    )
                else ->
                    event.showAlert(this)
            }
            return
        }
        hiddenView()
        serviceCategoryViewPagerAdapter = ServiceCategoryViewPagerAdapter(supportFragmentManager, event.serviceCategories)
        binding.serviceTypesViewPager.adapter = serviceCategoryViewPagerAdapter
        binding.tabCategories.setupWithViewPager(binding.serviceTypesViewPager)

        // In origin mode an existing polyline belongs to an older route, so it and its markers are
        // removed and the sheet is hidden; in the other modes the sheet shows.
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the map, centres it on currentLocation at zoom 16, starts GPS updates, installs the
     * camera listeners and the style, and only then reads the intent extras, since getExtra may
     * draw on the map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        googleMap.isMyLocationEnabled = true
        googleMap.uiSettings.isMyLocationButtonEnabled = false
        googleMap.uiSettings.isCompassEnabled = false

        val cam = CameraUpdateFactory.newLatLngZoom(currentLocation, 16f)
        mMap!!.moveCamera(cam)
        mMap!!.animateCamera(cam)
        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16f))
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Updates go to onLocationChanged, at most every 5000 ms or 5 m; onDestroy removes them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5f, this)

        // Each time the camera stops while addresses are being picked, drivers near the centre are
        // fetched and the centre is reverse-geocoded into the active field.
        mMap?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                if (markerMode != MarkerMode.serviceSelection && !isCurrentService) {
                    // post event get drivers locations
                    eventBus.post(GetDriversLocationEvent(googleMap.cameraPosition.target))
                    getAddressFromLocation(googleMap.cameraPosition.target.latitude, googleMap.cameraPosition.target.longitude)
                }
            }
        })

        // Any camera move enables the confirm button again; in map mode the my-location button
        // zooms into view over 500 ms if it was hidden.
        mMap!!.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
            override fun onCameraMoveStarted(reason: Int) {
                binding.buttonConfirmDone.isEnabled = true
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
        // The night style replaces the day style when the night-mode resource is true.
        if (resources.getBoolean(R.bool.isNightMode))
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    this, R.raw.map_night))

        getExtra()
    }

    /**
     * The lookup reports back through onPreExecuteAddress and then onAddressComplete.
     */
    private fun getAddressFromLocation(latitude: Double?, longitude: Double?) {
        // task execute address
        placeAPI.GetMarkerAddress().execute(latitude, longitude)
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Ignores replies that are not OK; otherwise stores the positions and redraws every driver.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDriversLocationResult(event: GetDriversLocationResultEvent) {
        if (event.response != ServerResponse.OK) return
        arrayDriverLocation = event.driverLocations as ArrayList<DriverLocation>
        setMarkerDriver(arrayDriverLocation)
    }

    /**
     * Draws all drivers with an icon chosen by service id; the !! on addMarker means the map must
     * be ready.
     */
    private fun setMarkerDriver(driverLocations: ArrayList<DriverLocation>) {
        for (marker in driverMarkers) {
            marker.remove()
        }
        driverMarkers.clear()
        for (driver in driverLocations) {
            var iconMarker: BitmapDescriptor? = null

            // drivers of an unknown service fall back to the 7-seat trip icon
            if (driver.idService == ID_SERVICE_BLACK) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_black) else if (driver.idService == ID_SERVICE_BLACK_7) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_black_7) else if (driver.idService == ID_SERVICE_MOTO) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_moto) else if (driver.idService == ID_SERVICE_MOTO_TRIP) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_moto_trip) else if (driver.idService == ID_SERVICE_YOU_TRIP) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_trip) else iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_7_trip)
            driverMarkers.add(mMap?.addMarker(MarkerOptions().position(driver.location).icon(iconMarker))!!)
        }
    }

    /**
     * Example: with ID_SERVICE_MOTO selected and drivers on ID_SERVICE_BLACK and ID_SERVICE_MOTO,
     * only the moto driver gets a marker.
     */
    private fun setMarkerDriverService(driverLocations: ArrayList<DriverLocation>, idService: Int) {
        for (marker in driverMarkers) {
            marker.remove()
        }
        driverMarkers.clear()
        for (driver in driverLocations) {
            var iconMarker: BitmapDescriptor? = null

            // only drivers of the selected service get a marker
            if (driver.idService == ID_SERVICE_BLACK && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_black) else if (driver.idService == ID_SERVICE_BLACK_7 && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_black_7) else if (driver.idService == ID_SERVICE_MOTO && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_moto) else if (driver.idService == ID_SERVICE_MOTO_TRIP && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_moto_trip) else if (driver.idService == ID_SERVICE_YOU_TRIP && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_trip) else if (driver.idService == ID_SERVICE_YOU_7_TRIP && driver.idService == idService) iconMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_7_trip)
            if (iconMarker != null) driverMarkers.add(mMap!!.addMarker(MarkerOptions().position(driver.location).icon(iconMarker)))
        }
    }

    /**
     * Dismisses the accepted-driver dialog if there is one, then shows the error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRequestTaxiError(event: ServiceRequestErrorEvent) {
        if (driverAcceptedDialog != null) driverAcceptedDialog!!.dismiss()
        event.showAlert(this)
    }

    /**
     * Reverse-geocode result; latitude and longitude must be non-null because of the !!.
     */
    override fun onAddressComplete(address: String, latitude: Double?, longitude: Double?) {
        Log.d("Place", address)
        // The first address after each resume also becomes addressCurrent, the fallback pick-up.
        if (counterCurrent == 0) {
            counterCurrent = 1
            addressCurrent.setPickupAddress(address)
            addressCurrent.setPickupPoint(LatLng(latitude!!, longitude!!))
        }
        // The address fills the active field and travel; in service selection a new destination
        // redraws the route.
        if (!isFillPickUpOrDestination) {
            edtPickUp.setText(address)
            btnClearAddressPickUp.setVisibility(View.VISIBLE)
            travel.setPickupAddress(address)
            travel.setPickupPoint(LatLng(latitude!!, longitude!!))
        } else {
            edtDestination.setText(address)
            btnClearAddressDestination.setVisibility(View.VISIBLE)
            travel.setDestinationAddress(address)
            travel.setDestinationPoint(LatLng(latitude!!, longitude!!))
            if (markerMode == MarkerMode.serviceSelection) {
                hiddenView()
                showOnMapPlace()
            }
        }
        if (!isFirstFill) {
            isFirstFill = true
            edtDestination.requestFocus()
            AppUtil.showKeyBoard(applicationContext, edtDestination)
        }
    }

    /**
     * Shows a loading label in the active field and highlights that field before the lookup runs.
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

    /**
     * On an error the request button is enabled again; otherwise LookingActivity opens once, and
     * only while this screen is in the foreground.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceRequestResult(event: ServiceRequestResultEvent) {
        if (event.hasError()) {
            binding.buttonRequest.isEnabled = true
            return
        }
        if (!isOpenedLookingActivity && isInForeground()) {
            isOpenedLookingActivity = true
            startActivityForResult(Intent(this, LookingActivity::class.java), ACTIVITY_LOOKING)
        } else binding.buttonRequest.isEnabled = true
    }


    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }
    override fun onProviderDisabled(provider: String) {}

/**
 * Reply to the status request from onResume; the status is logged before the error check.
 */
@Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetStatusResultReceived(event: GetStatusResultEvent) {
        if (event.travel != null) {
            val statusTravel = event.travel

            if (statusTravel!!.status != null) {
                Log.d("Status", "Service " + statusTravel.status + "\nRating : " + statusTravel.rating)
            }
        }
        if (event.hasError()) {
            return
        }
        val statusTravel = event.travel

        // && binds tighter than ||, so this reads: rider accepted, or travel started, or either
        // finished status without a rating; TravelActivity opens only if a driver is also set.
        if (statusTravel!!.status != null &&
            statusTravel.status == "rider accepted" ||
            statusTravel.status == "travel started" ||
            (statusTravel.status == "travel finished cash" || statusTravel.status == "travel finished credit") && statusTravel.rating == null) {

            if (statusTravel.driver != null) {

                if (!isOpenedActivityOther && isInForeground()) {
                    markerMode = MarkerMode.serviceSelection
                    isOpenedActivityOther = true
                    val travelIntent = Intent(this, TravelActivity::class.java)
                    travelIntent.putExtra(
                        "travel",
                        event.travel!!.toJson()
                    )
                    startActivityForResult(
                        travelIntent,
                        ACTIVITY_TRAVEL
                    )
                }
                return
            }
        }

        // A found trip becomes the local travel before LookingActivity opens.
        if (!isOpenedLookingActivity && isInForeground()) {
            if (statusTravel.status == "found") {
                this.travel = statusTravel
                isOpenedLookingActivity = true
                markerMode = MarkerMode.serviceSelection
                startActivityForResult(
                    Intent(this, LookingActivity::class.java),
                    ACTIVITY_LOOKING
                )
                return
            }
        }

        // The local status is overwritten only when it already has one.
        if (statusTravel.status == "driver canceled") {
            if (this.travel.status != null) {
                this.travel.status = statusTravel.status
            }
            // The driver's cancellation is shown only while this screen is in the foreground.
            if (isInForeground()) dialogCanceledTravel()
        }
    }

    /**
     * The dialog cannot be cancelled, so the rider has to press OK.
     */
    private fun dialogCanceledTravel() {
        MaterialDialog.Builder(this)
            .title(R.string.travel_status_driver_canceled)
            .content(R.string.travel_message_driver_canceled)
            .positiveText(R.string.alert_ok)
            .cancelable(false)
            .onPositive(DialogCanceledTravelCallback())
            .show()
    }

    /**
     * This and the next two handlers only update the local travel status while a service is being
     * selected; they open nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceCanceled(event: ServiceCancelResultEvent) {
        Log.d("Service Travel Main", "onServiceCanceled")
        if (markerMode == MarkerMode.serviceSelection) {
            travel.status = "driver canceled"
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTravelStarted(event: ServiceStartedEvent) {
        Log.d("Service Travel Main", "onTravelStarted")
        if (markerMode == MarkerMode.serviceSelection) {
            travel.status = "travel started"
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceFinished(event: ServiceFinishedEvent) {
        Log.d("Service Travel Main", "onServiceFinished")
        if (markerMode == MarkerMode.serviceSelection) {
            if (event.isCreditUsed) {
                travel.status = "travel finished credit"
            } else {
                travel.status = "travel finished cash"
            }
        }
    }

    /**
     * Routes each finished child activity by request code; codes that match no branch are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ACTIVITY_PROFILE) {

            if (resultCode == Activity.RESULT_OK) {
                AlerterHelper.showInfo(this, getString(R.string.info_edit_profile_success))
            }

        } else if (requestCode == ACTIVITY_WALLET) {

            if (resultCode == Activity.RESULT_OK) {
                AlerterHelper.showInfo(this, getString(R.string.account_charge_success))
            }

        } else if (requestCode == ACTIVITY_PLACES) {
            // Places autocomplete result: it moves the camera and sets only the address for the
            // current marker mode.
            if (resultCode == Activity.RESULT_OK) {
                isFillAddress = true
                val place = Autocomplete.getPlaceFromIntent(data!!)
                mMap!!.animateCamera(CameraUpdateFactory.newLatLng(place.latLng))
                if (markerMode == MarkerMode.origin) {
                    travel.pickupAddress = place.address

                } else {
                    travel.destinationAddress = place.address
                }


            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                val status = Autocomplete.getStatusFromIntent(data!!)
                Log.i("PLACES", status.statusMessage)
            }
            isFillSearchPlace = false
        } else if (requestCode == ACTIVITY_LOOKING) {

            // LookingActivity returns the accepted trip as DriverAccept JSON under travelInfo; its
            // fields are copied into travel before TravelActivity opens. Any other result closes
            // this screen.
            if (resultCode == Activity.RESULT_OK) {
                val travelIntent = Intent(this, TravelActivity::class.java)
                val gson = Gson()
                val travelInfo: DriverAccept = gson.fromJson(
                    data!!.getStringExtra("travelInfo"),
                    DriverAccept::class.java
                )
                travel.id = travelInfo.id
                travel.costBest = travelInfo.costBest
                // The three !! here throw if the reply omits cost, durationBest or distanceBest.
                travel.cost = travelInfo.cost!!
                travel.durationBest = travelInfo.durationBest!!
                travel.distanceBest = travelInfo.distanceBest!!
                travel.driver = travelInfo.driver
                travel.status = travelInfo.status
                Log.d("Status", "Find" + travelInfo.status)
                travelIntent.putExtra("travel", travel.toJson())
                startActivityForResult(travelIntent, ACTIVITY_TRAVEL)
            } else {
                finish()
            }
            // Reset whatever the result, so a later status or request can open LookingActivity
            // again.
            isOpenedLookingActivity = false
        } else if (requestCode == ACTIVITY_VOICE_RECOGNITION) {
            if (resultCode == Activity.RESULT_OK) {
                val results =
                    data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                // An empty result list shows a warning; otherwise the first result goes into the
                // field being filled, whose watcher then searches it.
                if (results.size <= 0) {
                    AlerterHelper.showWarning(this, getString(R.string.warning_voice_recognizer_failed))
                } else if (!isFillPickUpOrDestination) {
                    edtPickUp.setText(results[0])
                } else {
                    edtDestination.setText(results[0])
                }
            }
        } else if (requestCode == ACTIVITY_TRAVEL) {
            // Whatever TravelActivity returns, this screen reports RESULT_OK and closes.
            isOpenedActivityOther = false
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else if (requestCode == 17) {

            // The saved bookmark replaces the Home or Work row at positionBookmark.
            if (resultCode == Activity.RESULT_OK) {
                val bookmark = data?.getSerializableExtra("BOOKMARK") as Bookmark
                listSearchPlace[positionBookmark]=castHistoryToPrediction(castBookmarkToTravel(bookmark))
                findPlacesAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Wraps a bookmark in a Travel so castHistoryToPrediction can turn it into a row. The pick-up
     * is the current position and the first reverse-geocoded address.
     */
    private fun castBookmarkToTravel(bookmark: Bookmark): Travel {
        val travel = Travel()
        travel.tag=bookmark.title
        travel.id=bookmark.id
        travel.destinationAddress = bookmark.address

        travel.destinationPoint =
            LatLng(bookmark.location?.y!!, bookmark.location?.x!!)

        travel.pickupPoint = this.currentLocation
        travel.pickupAddress = this.addressCurrent.pickupAddress.toString()
        return travel
    }
    /**
     * Turns a Travel into a bookmark row: id 0 gives idHome, -1 gives idWork, and any other id
     * gives idBookmark.
     */
    private fun castHistoryToPrediction(travel: Travel): Prediction {
        val prediction = Prediction()
        if (travel.id==0){
            prediction.id="idHome"
        }else if (travel.id==-1){
            prediction.id="idWork"
        }else{
            prediction.id="idBookmark"
        }
        // A Home tag is kept unless the id is -1, and a Work tag unless the id is 0.
        if (travel.id!=-1 && travel.tag=="Home"){
            prediction.tag="Home"
        } else if (travel.id!=0 && travel.tag=="Work"){
            prediction.tag="Work"
        }

        prediction.bookmark = true

        // Only idBookmark rows get a description and coordinates. Example: the address "A, B"
        // gives main text A and secondary text B; an address without a comma uses the whole text
        // for both.
        if (travel.id!=-1 && travel.id!=0){

            prediction.description = travel.destinationAddress
            val strAddress: String = travel.destinationAddress!!
            if (strAddress.contains(",")) {
                val mainName = strAddress.substring(0, strAddress.indexOf(",")).trim()
                val secondName =
                    strAddress.substring(strAddress.indexOf(",") + 1, strAddress.length).trim()
                val structuredFormatting = StructuredFormatting()
                structuredFormatting.mainText = mainName
                structuredFormatting.secondaryText = secondName
                prediction.structuredFormatting = structuredFormatting
            } else {
                val structuredFormatting = StructuredFormatting()
                structuredFormatting.mainText = travel.destinationAddress
                structuredFormatting.secondaryText = travel.destinationAddress
                prediction.structuredFormatting = structuredFormatting
            }
            val location = Location_()
            location.x = travel.destinationPoint.longitude
            location.y = travel.destinationPoint.latitude
            prediction.location = location
        }
        return prediction
    }

    /**
     * Request codes and service ids are compared in different places, so ACTIVITY_TRAVEL and
     * ID_SERVICE_BLACK both being 14 does not clash.
     */
    companion object {
        private const val ACTIVITY_PROFILE = 11
        private const val ACTIVITY_WALLET = 12
        private const val ACTIVITY_PLACES = 13
        private const val ACTIVITY_TRAVEL = 14
        /**
         * internal rather than private, so other code in the module can use this request code.
         */
        internal const val ACTIVITY_VOICE_RECOGNITION = 15
        private const val ACTIVITY_LOOKING = 16
        private const val ID_SERVICE_BLACK = 14
        private const val ID_SERVICE_BLACK_7 = 15
        private const val ID_SERVICE_MOTO = 16
        private const val ID_SERVICE_MOTO_TRIP = 19
        private const val ID_SERVICE_YOU_TRIP = 28
        private const val ID_SERVICE_YOU_7_TRIP = 30
    }

}
