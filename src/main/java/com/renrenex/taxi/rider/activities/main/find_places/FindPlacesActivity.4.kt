package com.renrenex.taxi.rider.activities.main.find_places

import android.content.Intent
import android.location.LocationListener
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.utils.LocationHelper
import com.renrenex.taxi.rider.activities.addresses.bookmarks.AddBookmarkActivity
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver

class FindPlacesActivity : RiderBaseActivity(), OnMapReadyCallback, ServiceCarousalFragment.OnServicesCarousalFragmentListener,
    LocationListener, OSSubscriptionObserver, FindPlacesAdapter.OnGoPlacesItemInteractionListener,
    PlaceAPI.IPlaceInteractionListener {

    lateinit var binding: ActivityFindPlacesBinding
    private lateinit var edtDestination: EditText
    lateinit var currentLocation: LatLng


    private fun startActivityAddBookmark(prediction: Prediction) {
        val intent = Intent(this, AddBookmarkActivity::class.java)
        // currentLocation is lateinit, so this throws if no location has been assigned before a
        // bookmark is added.
        intent.putExtra("currentLocation", LocationHelper.LatLngToDoubleArray(currentLocation))
        intent.putExtra("BOOKMARK", prediction.tag)
        // The picked result returns to onActivityResult with request code 17.
        startActivityForResult(intent, 17)
    }
 private fun hiddenView() {
        val transition = Fade()
        TransitionManager.beginDelayedTransition((binding.root as ViewGroup), transition)



        val transitionSet = TransitionSet()
        transitionSet.run {
            addTransition(Slide())
            addTransition(Fade())
        }

        // beginDelayedTransition records the current view state, so it must run before the
        // visibility changes below in order to animate them.
        TransitionManager.beginDelayedTransition(
            binding.root as ViewGroup,
            transitionSet
        )
        // edtDestination is lateinit and must be bound before this runs.
        AppUtil.hiddenKeyboard(edtDestination, this)

        // GONE removes these views from layout, so the remaining views reflow into the freed
        // space.
        binding.recyclerView.visibility = View.GONE
        binding.constraintHeader.visibility = View.GONE

        binding.buttonConfirmDone.visibility = View.GONE

        binding.imagePickup.visibility = View.GONE
        binding.btnMyLocation.visibility = View.GONE


} }
