package com.renrenex.taxi.rider.activities.main.find_places

import android.location.LocationListener
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver

class FindPlacesActivity : RiderBaseActivity(), OnMapReadyCallback,
    ServiceCarousalFragment.OnServicesCarousalFragmentListener, PlaceAPI.IPlaceInteractionListener,
    OSSubscriptionObserver, LocationListener, FindPlacesAdapter.OnGoPlacesItemInteractionListener {

    lateinit var binding: ActivityFindPlacesBinding

    private lateinit var btnClearAddressDestination: ImageView

    private lateinit var btnClearAddressPickUp: ImageView

    private lateinit var edtDestination: EditText

    private lateinit var edtPickUp: EditText

    private var isFillOnMap = false

    private var isFillPickUpOrDestination = false

    private lateinit var lnDestination: ConstraintLayout

    private lateinit var lnPickUp: ConstraintLayout

    private var positionBookmark = 0

    private var markerMode = MarkerMode.origin

    private var travel = Travel()

    /**
     * The mode moves from origin to destination to serviceSelection as each point is filled.
     */
    private enum class MarkerMode {
        origin,
        destination,
        serviceSelection
    }

    // Handles a place chosen from the list and fills the pick-up or destination field and the map state.
    override fun onSelect(place: Prediction, position: Int) {
        if (place.id == "idWork") {
            // Remembers the tapped row before opening the add-bookmark screen.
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
            // False means the pick-up field is being filled and true means the destination field;
            // every branch below switches on this.
            if (!this.isFillPickUpOrDestination) {
                this.markerMode = MarkerMode.destination
                this.edtPickUp.setText(place.description)
                this.edtPickUp.clearFocus()
                this.btnClearAddressPickUp.visibility = View.VISIBLE
                // trim with it <= ' ' also drops control characters, so a field holding only those
                // counts as empty.
                if (edtDestination.text.toString().trim { it <= ' ' }.length == 0) {
                    edtPickUp.nextFocusDownId = edtDestination.id
                    edtDestination.requestFocus()
                }
                travel.pickupAddress = place.description
                // Bookmark rows carry their own coordinates, with y as latitude and x as
                // longitude. The !! throws if a bookmark has no location.
                travel.pickupPoint = LatLng(place.location?.y!!, place.location?.x!!)
                if (edtDestination.text.toString().trim { it <= ' ' }.length > 0) {
                    if (edtDestination.text.toString()
                            .trim() != getString(R.string.unknown_location)
                        && travel.destinationPoint != null
                    ) {
                        // The route is shown only when the destination has non-blank text other
                        // than the unknown-location placeholder and its point is already set.
                        markerMode = MarkerMode.serviceSelection
                        hiddenView()
                        showOnMapPlace()
                    }
                }
                // Destination gets focus even when it already holds text, so the next list pick
                // fills it.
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
                    // With no pick-up yet, the marker goes back to origin so the map picks the
                    // pick-up before a service.
                    markerMode = MarkerMode.origin
                }
                travel.destinationAddress = place.description
                travel.destinationPoint = LatLng(place.location?.y!!, place.location?.x!!)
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
        } else if (place.id === "idDefault") {
            // The choose-on-map mode hides the list and shows the centre pin, confirm button and
            // my-location button.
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
                // The bordered background marks whichever field the map pin will fill.
                this.lnPickUp.setBackground(getDrawable(R.drawable.bg_border_edit_text))
                this.lnDestination.setBackground(getDrawable(R.drawable.bg_edit_text))
            } else {
                this.lnPickUp.setBackground(getDrawable(R.drawable.bg_edit_text))
                this.lnDestination.setBackground(getDrawable(R.drawable.bg_border_edit_text))
            }
        } else if (place.id !== "idDefault" && place.id !== "errorSearch" && place.id != "idBookmark" && place.id != "idHome" && place.id != "idWork") {
            if (!this.isFillPickUpOrDestination) {
                this.markerMode = MarkerMode.destination
                this.edtPickUp.setText(place.description)
                this.edtPickUp.clearFocus()
                this.btnClearAddressPickUp.visibility = View.VISIBLE
                if (edtDestination.text.toString().trim { it <= ' ' }.length == 0) {
                    edtPickUp.nextFocusDownId = edtDestination.id
                    edtDestination.requestFocus()
                }
                // Search results carry only a place id. Coordinates come from fetchPlaceId, where
                // 1 marks pick-up and 2 marks destination.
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
                // 2 routes the fetched coordinates to the destination.
                fetchPlaceId(place.placeId.toString(), 2)
                setListFindPlaceDefault()
            }
        }
    }
}
