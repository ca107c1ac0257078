package com.renrenex.taxi.rider.activities.main.find_places

import android.location.LocationListener
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.OnMapReadyCallback
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver

class FindPlacesActivity : RiderBaseActivity(), OnMapReadyCallback,
    ServiceCarousalFragment.OnServicesCarousalFragmentListener, LocationListener,
    OSSubscriptionObserver, FindPlacesAdapter.OnGoPlacesItemInteractionListener,
    PlaceAPI.IPlaceInteractionListener {
    internal lateinit var binding: ActivityFindPlacesBinding
    private lateinit var edtPickUp: EditText
    private lateinit var edtDestination: EditText
    private lateinit var btnClearAddressPickUp: ImageView
    private lateinit var btnClearAddressDestination: ImageView
    private lateinit var btnAddAddress: CardView
    private var isFillPickUpOrDestination = false//false fill pickup. true fill destination
    private var isFillOnMap = false
    private var isAddressDefault = false
    /**
     * Selects what the map pin is setting: the pickup, the destination, or neither, once both ends
     * are known.
     */
    private enum class MarkerMode {
        origin, destination, serviceSelection
    }
    private var markerMode: MarkerMode = MarkerMode.origin
    private var travel = Travel()
    /**
     * Which field the map pin is filling while map picking is active. none means the list of
     * places is shown instead.
     */
    private enum class FillMode {
        pickup, destination, none
    }
    private var fillMode : FillMode = FillMode.none
    /**
     * Holds only the current location's pickup address and point. It is copied into the pickup
     * when the destination gets focus while the pickup is empty.
     */
    private var addressCurrent = Travel()

    /**
     * The pickup and destination click handlers repeat the transitions in their focus handlers, so
     * a change to one must be mirrored in the other.
     */
    private fun onEventClick() {
        binding.buttonBack.setOnClickListener { finish() }
        binding.btnMyLocation.setOnClickListener(MyLocationClickListener(this))
        btnClearAddressPickUp.setOnClickListener {
            edtPickUp.setText("")
            isFillPickUpOrDestination = false
            markerMode = MarkerMode.origin
            setListFindPlaceDefault()
            btnClearAddressPickUp.visibility = View.INVISIBLE
        }
        btnClearAddressDestination.setOnClickListener {
            edtDestination.setText("")
            isFillPickUpOrDestination = true
            markerMode = MarkerMode.destination
            setListFindPlaceDefault()
            btnClearAddressDestination.visibility = View.INVISIBLE
        }
        btnAddAddress.setOnClickListener(AddAddressClickListener)
        edtPickUp.setOnClickListener(View.OnClickListener {
            isFillPickUpOrDestination = false
            markerMode = MarkerMode.origin
            // Map picking only starts when isFillOnMap is set. Tapping the field already in map
            // mode leaves map mode and shows the list. Tapping the other field moves map mode to
            // this field.
            if (fillMode == FillMode.none && isFillOnMap) {
                fillMode = FillMode.pickup
                // Dropping focus while the pin is in use also runs the focus handler with hasFocus
                // false, which resets the field border.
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
        edtDestination.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                isFillPickUpOrDestination = true
                markerMode = MarkerMode.destination
                // A pickup made only of whitespace or control characters counts as empty and gets
                // the current location, with isAddressDefault set to mark it.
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
        // This goes through onBackPressed rather than finish(), unlike buttonBack, so any back
        // handling in the activity still runs.
        binding.constraintHeader.findViewById<View>(R.id.lnBack)
            .setOnClickListener { onBackPressed() }
        // The button is disabled before any branch runs. Nothing in this handler enables it again.
        binding.buttonConfirmDone.setOnClickListener {
            binding.buttonConfirmDone.isEnabled = false
            // Confirming the pickup moves input to the destination. If both ends are already
            // usable, the map goes straight to service selection.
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
                    // A field showing the unknown_location text is not a usable address even
                    // though it is not empty.
                    if (edtPickUp.text.toString().trim() != getString(R.string.unknown_location)
                        && edtDestination.text.toString().trim() != getString(R.string.unknown_location)
                    ) {
                        // Both points must be set as well as both texts, because a field can hold
                        // text without a point having been stored in travel.
                        if (travel.destinationPoint != null && travel.pickupPoint != null) {
                            markerMode = MarkerMode.serviceSelection
                            hiddenView()
                            showOnMapPlace()
                            lnPickUp.background = getDrawable(R.drawable.bg_edit_text)
                            lnDestination.background =
                                getDrawable(R.drawable.bg_border_edit_text)
                            // Returning here skips the code below, which would reopen the list and
                            // the keyboard for the destination.
                            return@setOnClickListener
                        }
                    }
                }
                // This is reached when either end is still missing or unusable. The user then goes
                // on typing a destination in the list.
                edtDestination.requestFocus()
                AppUtil.showKeyBoard(this@FindPlacesActivity, edtDestination)
                binding.recyclerView.visibility = View.VISIBLE
                binding.buttonConfirmDone.visibility = View.GONE
                binding.btnMyLocation.visibility = View.GONE
                binding.imagePickup.visibility = View.GONE
                lnPickUp.background = getDrawable(R.drawable.bg_edit_text)
                lnDestination.background = getDrawable(R.drawable.bg_border_edit_text)
            } else {
                // Set before the checks so that serviceSelection survives only when the pickup is
                // not empty. Otherwise it falls back to origin.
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
                        // If any check fails in this branch, the screen stays as it is and only
                        // the marker mode and borders may change.
                        if (travel.destinationPoint != null && travel.pickupPoint != null) {
                            hiddenView()
                            showOnMapPlace()
                        }
                    }
                }
            }
        }
    }

}
