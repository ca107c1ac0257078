package com.renrenex.taxi.rider.activities.main.find_places

import android.Manifest
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.location.LocationListener
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.renrenex.taxi.common.events.GetStatusEvent
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.events.GetDriversLocationEvent
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver

class FindPlacesActivity : RiderBaseActivity(), OnMapReadyCallback, ServiceCarousalFragment.OnServicesCarousalFragmentListener
    , LocationListener, OSSubscriptionObserver, FindPlacesAdapter.OnGoPlacesItemInteractionListener, PlaceAPI.IPlaceInteractionListener {

    // Decides which field's typing triggers autocomplete: pick-up edits search only in origin,
    // destination edits only in destination, and neither searches in serviceSelection.
    private enum class MarkerMode {
        origin,
        destination,
        serviceSelection
    }

    private var avd: AnimatedVectorDrawable? = null
    lateinit var binding: ActivityFindPlacesBinding
    lateinit var currentLocation: LatLng
    private lateinit var edtDestination: EditText
    private var isFillOnMap = false
    private var isAddressDefault = false
    private var isCurrentService = false
    private var isFillPickUpOrDestination = false
    private lateinit var edtPickUp: EditText
    private var findPlacesAdapter: FindPlacesAdapter? = null
    private lateinit var placeAPI: PlaceAPI
    private var markerMode = MarkerMode.origin
    private var travel = Travel()
    private val listSearchPlace = ArrayList<Prediction>()
    private var listBookmark: ArrayList<Prediction>? = ArrayList()
    private var addressCurrent = Travel()
    // Throws if avd has not been assigned before the first search.
    private fun startLoading() {
        avd!!.start()
    }

    private fun stopLoading() {
        avd!!.stop()
        // Callbacks are cleared so a stopped animation cannot restart itself through them.
        avd?.clearAnimationCallbacks()
    }

    // Speech input starts only once RECORD_AUDIO is granted; its result comes back under
    // SPEECH_REQUEST_CODE.
    private val permissionlistener: PermissionListener = object : PermissionListener {
        override fun onPermissionGranted() {
            startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            }, SPEECH_REQUEST_CODE)
        }

        override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
            Toast.makeText(this@FindPlacesActivity, resources.getString(R.string.denied), Toast.LENGTH_SHORT).show()
        }
    }

    private fun findPlace() {
        edtPickUp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                isAddressDefault = false
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Marks the pick-up field as the last one edited; the destination watcher sets
                // this to true.
                isFillPickUpOrDestination = false
                if (s.toString().trim { it <= ' ' }.isEmpty()) {
                    setListFindPlaceDefault()
                    btnClearAddressPickUp.visibility = View.GONE
                } else {
                    // Text placed while choosing on the map (isFillOnMap) fills the field without
                    // starting a search.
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
                        // setText fires the pick-up watcher, which can start an autocomplete when
                        // markerMode is origin.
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

    private var counterCurrent = 0

    override fun onResume() {
        super.onResume()
        // Restarts the counter that onSearchPlaceComplete uses to show bookmarks on one later
        // result.
        counterCurrent = 0
        binding.buttonConfirmDone.isEnabled = true
        eventBus.post(GetStatusEvent())
        // currentLocation must be set before the first onResume, or this lateinit read throws.
        eventBus.post(GetDriversLocationEvent(currentLocation))
    }

    override fun onSearchPlaceComplete(predictions: ArrayList<Prediction>?) {
        stopLoading()
        binding.progressLoading.visibility = View.GONE
        val results = predictions ?: ArrayList()
        // A null result becomes a single "errorSearch" entry, so the list still shows a row for
        // the failed search.
        if (predictions == null) {
            val defaultPro = Prediction()
            defaultPro.id = "errorSearch"
            results.add(defaultPro)
        }
        listSearchPlace.clear()
        // At counter 1 the bookmarks replace the search results once; moving to 2 makes later
        // results show normally.
        if (counterCurrent == 1) {
            counterCurrent = 2
            listSearchPlace.addAll(listBookmark!!)
        } else {
            listSearchPlace.addAll(results)
        }
        // An "idDefault" entry is always added last, whatever the results were.
        val defaultPro2 = Prediction()
        defaultPro2.id = "idDefault"
        listSearchPlace.add(defaultPro2)
        findPlacesAdapter!!.notifyDataSetChanged()
        if (isCurrentService) {
            hiddenView()
        }
    }

    // flag 1 fills the pick-up; any other value fills the destination.
    private fun fetchPlaceId(placeId: String, flag: Int) {
        val placeFields = listOf(Place.Field.LAT_LNG, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.ID)
        val request = FetchPlaceRequest.newInstance(placeId, placeFields)
        getPlacesClient()?.fetchPlace(request)?.addOnSuccessListener(OnSuccessListener { response ->
            val place = response.place
            if (flag == 1) {
                travel.pickupAddress = place.address
                travel.pickupPoint = place.latLng
                // The map preview opens only when the other field holds real text (not empty and
                // not the unknown-location string) and its point is already set.
                if (edtDestination.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                    if (edtDestination.text.toString().trim() != getString(R.string.unknown_location) && travel.destinationPoint != null) {
                        // Only the pick-up branch switches to serviceSelection; the destination
                        // branch leaves markerMode unchanged.
                        markerMode = MarkerMode.serviceSelection
                        hiddenView()
                        showOnMapPlace()
                    }
                }
                // After a pick-up is chosen, focus moves on to the destination field.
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

    fun autoSearchPlace(query: String) {
        // The confirm button, pick-up pin and my-location button stay hidden while results load;
        // onSearchPlaceComplete stops the spinner.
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

        TedPermission.with(this).setPermissionListener(permissionlistener).setDeniedMessage(getString(R.string.message_permission_denied)).setPermissions(
                Manifest.permission.RECORD_AUDIO).check()


    }

}
