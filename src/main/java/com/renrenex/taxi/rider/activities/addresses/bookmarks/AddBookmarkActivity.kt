/*
 * onCreate reads the point and the place name from the intent, shows a localized title and starts
 * a reverse-geocoding lookup through PlaceAPI. The listener callbacks first show a loading text,
 * then show the address and enable saving. save builds a Bookmark with the next id and the point
 * split into Location_, stores it through MyPreferenceManager and finishes with it as the result.
 */
package com.renrenex.taxi.rider.activities.addresses.bookmarks

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.model.LatLng
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.rest.bookmark.Bookmark
import com.renrenex.taxi.common.rest.bookmark.Location_
import com.renrenex.taxi.common.utils.LocationHelper
import com.renrenex.taxi.common.utils.MyPreferenceManager
import com.renrenex.taxi.rider.R

/**
 * Saves the current location as the place named by the BOOKMARK extra ("Home" or "Work") and
 * returns the saved Bookmark as RESULT_OK with extra BOOKMARK. Back returns nothing.
 */
class AddBookmarkActivity : AppCompatActivity(), PlaceAPI.IPlaceInteractionListener {
    private lateinit var currentLocation: LatLng
    private var bookmarkTitle: String? = null
    private var address: String? = null
    private lateinit var textAddress: TextView
    private lateinit var buttonSave: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_bookmark)
        // The currentLocation extra must be a [latitude, longitude] array; without it
        // DoubleArrayToLatLng throws and the screen fails to open.
        currentLocation = LocationHelper.DoubleArrayToLatLng(intent.getDoubleArrayExtra("currentLocation"))
        bookmarkTitle = intent.getStringExtra("BOOKMARK")
        // Any other name is shown as given; a missing extra leaves the title null.
        title = when (bookmarkTitle) {
            "Home" -> getString(R.string.home_place)
            "Work" -> getString(R.string.work_place)
            else -> bookmarkTitle
        }
        textAddress = findViewById(R.id.textAddress)
        buttonSave = findViewById(R.id.buttonSave)
        // Enabled once the address is known (the layout starts it disabled).
        buttonSave.setOnClickListener { save() }
        // The lookup starts at once. Its callbacks run on the main thread, so they can touch the
        // views directly.
        PlaceAPI(this, this).GetMarkerAddress().execute(currentLocation.latitude, currentLocation.longitude)
    }

    override fun onAddressComplete(address: String, latitude: Double?, longitude: Double?) {
        this.address = address
        textAddress.text = address
        // A failed lookup also enables saving, with the unknown-location text stored as the
        // address.
        buttonSave.isEnabled = true
    }

    override fun onPreExecuteAddress() {
        textAddress.setText(R.string.label_address_loading)
    }

    /**
     * This screen never asks for autocomplete, so this callback is left empty.
     */
    override fun onSearchPlaceComplete(predictions: ArrayList<Prediction>?) {}

    private fun save() {
        val preferenceManager = MyPreferenceManager.getInstance(this)
        // With saved ids 1 and 4 the new id is 5; with no places saved, or only null ids, it is 1.
        val bookmark = Bookmark()
        // A positive id, one above the highest saved.
        bookmark.id = (preferenceManager.getBookmarks().mapNotNull { it.id }.maxOrNull() ?: 0) + 1
        bookmark.title = bookmarkTitle
        bookmark.address = address
        val location = Location_()
        // Location_ keeps the longitude in x and the latitude in y; swapping them would misplace
        // the saved point.
        location.x = currentLocation.longitude
        location.y = currentLocation.latitude
        bookmark.location = location
        // saveBookmark first drops any saved place with the same title, so saving Home again
        // replaces the old Home along with its id.
        preferenceManager.saveBookmark(bookmark)
        // Bookmark is Serializable, which lets it travel as the BOOKMARK result extra.
        setResult(RESULT_OK, Intent().putExtra("BOOKMARK", bookmark))
        finish()
    }
}
