package com.renrenex.taxi.rider.activities.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.model.LatLng
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.location.model.StructuredFormatting
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.utils.LocationHelper
import com.renrenex.taxi.common.utils.MyPreferenceManager
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.home.adapters.HistoryRecyclerViewAdapter
import com.renrenex.taxi.rider.activities.main.find_places.FindPlacesActivity
import com.renrenex.taxi.rider.activities.main.find_places.adapters.PlacePrediction
import com.renrenex.taxi.rider.databinding.ActivityHomeBinding

/**
 * The app's start: "Where to?" over the saved places, and the navigation drawer. Both open
 * FindPlacesActivity with the device's last known location.
 */
class HomeActivity : AppCompatActivity(), HistoryRecyclerViewAdapter.OnGoHistoryItemInteractionListener,
    PlaceAPI.IPlaceInteractionListener {

    lateinit var binding: ActivityHomeBinding
    lateinit var currentLocation: LatLng
    private lateinit var placeAPI: PlaceAPI
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private val listHistory = ArrayList<Travel>()

    /** The saved place tapped, waiting for the pick-up address. */
    private var selectedTravel: Travel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_home)
        binding.navView.setNavigationItemSelectedListener(NavigationItemListener(this))
        drawerToggle = ActionBarDrawerToggle(this, binding.drawerLayout, R.string.drawer_open, R.string.drawer_close)
        binding.drawerLayout.addDrawerListener(drawerToggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle.syncState()

        currentLocation = lastKnownLocation()
        placeAPI = PlaceAPI(this, this)

        binding.recyclerHistory.layoutManager = LinearLayoutManager(this)
        binding.recyclerHistory.adapter = HistoryRecyclerViewAdapter(this, listHistory, this)
        binding.whereTo.setOnClickListener { startFindPlaces(null) }
    }

    /** The saved places are read again each time, so places added meanwhile show up. */
    override fun onResume() {
        super.onResume()
        listHistory.clear()
        for (bookmark in MyPreferenceManager.getInstance(this).getBookmarks()) {
            val travel = Travel()
            travel.id = bookmark.id
            travel.tag = bookmark.title
            travel.destinationAddress = bookmark.address
            // Location_ keeps the latitude in y and the longitude in x.
            travel.destinationPoint = LatLng(bookmark.location?.y!!, bookmark.location?.x!!)
            listHistory.add(travel)
        }
        binding.recyclerHistory.adapter?.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    /** GPS first, then the network; (0, 0) when neither knows a location or it is not allowed. */
    private fun lastKnownLocation(): LatLng {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) return LatLng(location.latitude, location.longitude)
        }
        return LatLng(0.0, 0.0)
    }

    /** Ends the session kept by MyPreferenceManager and closes the app. */
    fun logout() {
        MyPreferenceManager.getInstance(this).logout()
        finishAffinity()
    }

    /** A tapped saved place becomes the trip's destination once the pick-up address is known. */
    override fun onSelect(travel: Travel, position: Int) {
        selectedTravel = travel
        placeAPI.GetMarkerAddress().execute(currentLocation.latitude, currentLocation.longitude)
    }

    override fun onAddressComplete(address: String, latitude: Double?, longitude: Double?) {
        val travel = selectedTravel ?: return
        selectedTravel = null
        travel.pickupPoint = currentLocation
        travel.pickupAddress = address
        startFindPlaces(travel)
    }

    override fun onPreExecuteAddress() {}

    override fun onSearchPlaceComplete(predictions: ArrayList<Prediction>?) {}

    /** With a history trip FindPlacesActivity opens on its route; otherwise on the pick-up. */
    private fun startFindPlaces(history: Travel?) {
        val intent = Intent(this, FindPlacesActivity::class.java)
        intent.putExtra("currentLocation", LocationHelper.LatLngToDoubleArray(currentLocation))
        intent.putExtra("BOOKMARK", bookmarkPredictions())
        if (history != null) intent.putExtra("HISTORY", history.toJson())
        startActivityForResult(intent, ACTIVITY_FIND_PLACES)
    }

    /**
     * The saved places as rows of FindPlacesAdapter, then an "add" row for Home and for Work when
     * not saved yet (their ids are swapped on purpose: idHome is the "add Work" row).
     */
    private fun bookmarkPredictions(): ArrayList<Prediction> {
        val bookmarks = MyPreferenceManager.getInstance(this).getBookmarks()
        val predictions = ArrayList<Prediction>()
        for (bookmark in bookmarks) {
            val prediction = Prediction()
            prediction.id = PlacePrediction.idBookmark
            prediction.tag = bookmark.title
            prediction.bookmark = true
            prediction.description = bookmark.address
            // Split at the first comma; without one both lines hold the whole address.
            val structuredFormatting = StructuredFormatting()
            structuredFormatting.mainText = bookmark.address!!.substringBefore(",").trim()
            structuredFormatting.secondaryText = bookmark.address!!.substringAfter(",").trim()
            prediction.structuredFormatting = structuredFormatting
            prediction.location = bookmark.location
            predictions.add(prediction)
        }
        if (bookmarks.none { it.title == "Home" }) predictions.add(addRow(PlacePrediction.idHome))
        if (bookmarks.none { it.title == "Work" }) predictions.add(addRow(PlacePrediction.idWork))
        return predictions
    }

    private fun addRow(id: String): Prediction {
        val prediction = Prediction()
        prediction.id = id
        prediction.bookmark = true
        return prediction
    }

    companion object {
        private const val ACTIVITY_FIND_PLACES = 10
    }
}
