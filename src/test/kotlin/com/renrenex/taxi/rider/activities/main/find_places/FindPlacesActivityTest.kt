/*
 * Robolectric tests for FindPlacesActivity, the screen where the rider sets pickup and
 * destination, and for the rows its FindPlacesAdapter draws. Each test starts MapsWebServices and
 * points preferences at it. start() opens the screen at a position and waits until the pickup
 * field holds the reverse-lookup answer. The tests then type, tap rows, move the map camera or
 * feed activity results, and check the fields, the list rows, the request codes and the route
 * polyline. waitUntil polls for one expected state; settle waits a fixed time when there is none.
 */
package com.renrenex.taxi.rider.activities.main.find_places

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.location.model.StructuredFormatting
import com.renrenex.taxi.common.rest.bookmark.Bookmark
import com.renrenex.taxi.common.rest.bookmark.Location_
import com.renrenex.taxi.common.utils.MyPreferenceManager
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.addresses.bookmarks.AddBookmarkActivity
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.find_places.adapters.PlacePrediction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.maps.MapsWebServices

@RunWith(RobolectricTestRunner::class)
class FindPlacesActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var maps: MapsWebServices
    private val benThanh = "Ben Thanh Market, District 1, Ho Chi Minh City"
    /**
     * Moving the camera here makes the reverse lookup return an address starting with
     * "Notre-Dame", which the map-choice tests wait for.
     */
    private val cathedral = LatLng(10.7798, 106.6990)

    @Before
    fun setUp() {
        maps = MapsWebServices.start()
        MyPreferenceManager.getInstance(app).webServiceUrl = maps.url
    }

    @After
    fun tearDown() = maps.stop()

    private fun waitUntil(condition: () -> Boolean) {
        // 300 rounds of 20 ms, about 6 s. The looper is idled before each check, so results posted
        // since the last round count straight away.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Lets the lookups and searches the start runs come back. */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * Defaults to the Ben Thanh coordinates. BOOKMARK is put only when a list is given, so a null
     * list and an empty list reach the screen differently.
     */
    private fun start(bookmarks: ArrayList<Prediction>? = null, at: DoubleArray = doubleArrayOf(10.7725, 106.6980)): FindPlacesActivity {
        val intent = Intent(app, FindPlacesActivity::class.java).putExtra("currentLocation", at)
        if (bookmarks != null) intent.putExtra("BOOKMARK", bookmarks)
        val activity = Robolectric.buildActivity(FindPlacesActivity::class.java, intent).setup().get()
        // Waits until the pickup text is neither empty nor the loading label, which holds for an
        // address and for the unknown_location text alike.
        waitUntil { activity.text(R.id.edtPickUp) != "" && activity.text(R.id.edtPickUp) != app.getString(R.string.label_address_loading) }
        settle()
        return activity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Returns null while the row is not laid out, so waits use `?.` and direct reads use `!!`.
     */
    private fun FindPlacesActivity.row(position: Int) =
        findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position) as FindPlacesAdapter.ViewHolder?

    /** The rider empties the destination: the list falls back to the saved rows and "choose on map". */
    private fun FindPlacesActivity.defaultList() {
        // Emptying the text fires the field's watcher, which swaps the search results back for the
        // default rows.
        findViewById<EditText>(R.id.edtDestination).setText("")
        settle()
    }

    /** Chooses on the map (the list's first row), moves the pin to the cathedral and confirms its address in the field. */
    private fun FindPlacesActivity.confirmCathedralOnMap(field: Int) {
        // In the default list, row 0 is the "choose on map" row.
        row(0)!!.binding.cardGoPlace.performClick()
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(cathedral))
        // `field` is whichever of edtPickUp or edtDestination the map choice is filling.
        waitUntil { text(field).startsWith("Notre-Dame") }
        findViewById<View>(R.id.buttonConfirmDone).performClick()
        settle()
    }

    /**
     * single() fails unless exactly one polyline is on the map; its last point is where the route
     * ends.
     */
    private fun FindPlacesActivity.routeEnd() = mMap!!.polylines.single().points.last()

    /**
     * Builds a prediction flagged as a bookmark. The address is split at the first comma:
     * "Landmark 81, Binh Thanh District" gives main "Landmark 81" and secondary "Binh Thanh
     * District". With no comma, substringBefore and substringAfter both return the whole string. x
     * is the longitude, y the latitude.
     */
    private fun saved(tag: String?, id: String, address: String? = null, lat: Double = 0.0, lng: Double = 0.0) = Prediction().apply {
        this.id = id
        this.tag = tag
        bookmark = true
        description = address
        if (address != null) structuredFormatting = StructuredFormatting().apply {
            mainText = address.substringBefore(",")
            secondaryText = address.substringAfter(", ")
        }
        location = Location_().apply { x = lng; y = lat }
    }

    @Test
    fun startPutsCameraOnLocationAndFillsPickupFromAddressUnderPin() {
        val activity = start()
        // The camera target must equal the start position exactly, with no tolerance.
        assertEquals(LatLng(10.7725, 106.6980), activity.mMap!!.cameraPosition.target)
        assertEquals(benThanh, activity.text(R.id.edtPickUp))
        // Once the pickup is filled, focus moves to the destination field.
        assertTrue(activity.findViewById<View>(R.id.edtDestination).hasFocus())
    }

    @Test
    fun typingSearchesThenPickingRowFetchesPlaceAndOpensRoute() {
        val activity = start()
        // Typing alone starts the search; the wait below covers the round trip to the server.
        activity.findViewById<EditText>(R.id.edtDestination).setText("post")
        waitUntil { activity.row(0)?.binding?.textTitle?.text == "Central Post Office" }
        // The "choose on map" row comes after the search results.
        assertEquals(app.getString(R.string.label_select_add_on_map), activity.row(1)!!.binding.textSelectAddOnMaps.text)

        activity.row(0)!!.binding.cardGoPlace.performClick()
        waitUntil { activity.mMap!!.polylines.isNotEmpty() }
        // The route ends at 10.7799, 106.6999, the point fetched for the chosen place.
        assertEquals(LatLng(10.7799, 106.6999), activity.routeEnd())
        // Two markers are on the map once the route is drawn.
        assertEquals(2, activity.mMap!!.markers.size)
        // The address header is hidden while the route is shown.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.constraintHeader).visibility)
    }

    @Test
    fun failedSearchListsErrorRow() {
        val activity = start()
        // The server is stopped after start, so the pickup is already filled and only the search
        // fails.
        maps.stop()
        activity.findViewById<EditText>(R.id.edtDestination).setText("post")
        waitUntil { activity.row(0)?.binding?.textSelectAddOnMaps?.text == app.getString(R.string.label_no_result_search_place) }
        // The error row plus one more row make two items.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun savedRowUsesItsOwnPoint() {
        // A saved row with tag "Work", an address and its own point.
        val work = saved("Work", PlacePrediction.idBookmark, "Landmark 81, Binh Thanh District", 10.7950, 106.7218)
        val activity = start(arrayListOf(work))
        activity.defaultList()
        // The "Work" tag makes the title the work_place string rather than the first part of the
        // address.
        assertEquals(app.getString(R.string.work_place), activity.row(0)!!.binding.textTitle.text)
        activity.row(0)!!.binding.cardGoPlace.performClick()
        waitUntil { activity.mMap!!.polylines.isNotEmpty() }
        assertEquals("Landmark 81, Binh Thanh District", activity.text(R.id.edtDestination))
        // The route ends at the saved row's own point, and its address fills the destination
        // field.
        assertEquals(LatLng(10.7950, 106.7218), activity.routeEnd())
    }

    @Test
    fun addHomeRowSavesAndBecomesHomeRow() {
        // An idHome row with no address is drawn as the "add home" row.
        val activity = start(arrayListOf(saved(null, PlacePrediction.idHome)))
        activity.defaultList()
        assertEquals(app.getString(R.string.add_home_place), activity.row(0)!!.binding.textSelectAddOnMaps.text)
        activity.row(0)!!.binding.cardGoPlace.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The add-home row starts AddBookmarkActivity for result code 17, with "Home" as the
        // bookmark title.
        assertEquals(17, started.requestCode)
        assertEquals("Home", started.intent.getStringExtra("BOOKMARK"))

        val add = Robolectric.buildActivity(AddBookmarkActivity::class.java, started.intent).setup().get()
        waitUntil { add.findViewById<View>(R.id.buttonSave).isEnabled }
        add.findViewById<View>(R.id.buttonSave).performClick()
        // Robolectric does not pass results between built activities, so the add screen's result
        // is fed back by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        settle()
        assertEquals(app.getString(R.string.home_place), activity.row(0)!!.binding.textTitle.text)
        // The new bookmark's address is Ben Thanh's, because the add screen looked up the position
        // it was given.
        assertEquals(benThanh, activity.row(0)!!.binding.textTitleSub.text)
        assertEquals("Home", MyPreferenceManager.getInstance(app).getBookmarks().single().title)
    }

    @Test
    fun chooseOnMapFillsDestinationUnderPinThenConfirmOpensRoute() {
        val activity = start()
        activity.defaultList()
        activity.row(0)!!.binding.cardGoPlace.performClick()
        // Choosing on the map shows the pin and the confirm button and hides the list.
        assertTrue(activity.visible(R.id.imagePickup) && activity.visible(R.id.buttonConfirmDone))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerView).visibility)

        activity.mMap!!.moveCamera(CameraUpdateFactory.newLatLng(cathedral))
        // The camera move alone starts the reverse lookup that refills the destination field.
        waitUntil { activity.text(R.id.edtDestination) == "Notre-Dame Cathedral, District 1, Ho Chi Minh City" }
        // My location: back to the current location, the address under it, then the button hides.
        activity.findViewById<View>(R.id.btnMyLocation).performClick()
        waitUntil { activity.text(R.id.edtDestination) == benThanh && !activity.visible(R.id.btnMyLocation) }
        assertEquals(LatLng(10.7725, 106.6980), activity.mMap!!.cameraPosition.target)

        activity.mMap!!.moveCamera(CameraUpdateFactory.newLatLng(cathedral))
        waitUntil { activity.text(R.id.edtDestination).startsWith("Notre-Dame") }
        activity.findViewById<View>(R.id.buttonConfirmDone).performClick()
        waitUntil { activity.mMap!!.polylines.isNotEmpty() }
        // Confirming draws a route ending exactly at the camera position that was chosen.
        assertEquals(cathedral, activity.routeEnd())
    }

    @Test
    fun confirmDoesNotOpenRouteForUnknownPickupOrEmptyDestination() {
        // Started at 10.7600, 106.6800, the lookup answers with unknown_location, not an address.
        val unknown = start(at = doubleArrayOf(10.7600, 106.6800))
        assertEquals(app.getString(R.string.unknown_location), unknown.text(R.id.edtPickUp))
        unknown.defaultList()
        unknown.confirmCathedralOnMap(R.id.edtDestination)
        // With an unknown pickup, confirming draws no route and the header stays visible.
        assertTrue(unknown.mMap!!.polylines.isEmpty() && unknown.visible(R.id.constraintHeader))

        // Choosing the pick-up on the map with no destination yet goes on to the destination list.
        val empty = start()
        // Clearing the pickup lets the next map choice fill edtPickUp.
        empty.findViewById<View>(R.id.btnClearAddressPickUp).performClick()
        settle()
        empty.confirmCathedralOnMap(R.id.edtPickUp)
        assertTrue(empty.mMap!!.polylines.isEmpty() && empty.visible(R.id.recyclerView))
        assertEquals(View.GONE, empty.findViewById<View>(R.id.buttonConfirmDone).visibility)
        assertTrue(empty.findViewById<View>(R.id.edtDestination).hasFocus())
    }

    @Test
    fun clearButtonsAndEveryBackCloseOrEmpty() {
        val activity = start()
        activity.findViewById<View>(R.id.btnClearAddressPickUp).performClick()
        assertEquals("", activity.text(R.id.edtPickUp))
        assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnClearAddressPickUp).visibility)
        activity.findViewById<EditText>(R.id.edtDestination).setText("post")
        activity.findViewById<View>(R.id.btnClearAddressDestination).performClick()
        assertEquals("", activity.text(R.id.edtDestination))

        // Three ways back. Each gets a fresh screen, because a screen that is already finishing
        // cannot be tested again.
        val backs = listOf<(FindPlacesActivity) -> Unit>(
            { it.findViewById<View>(R.id.lnBack).performClick() },
            { it.findViewById<View>(R.id.buttonBack).performClick() },
            { it.onBackPressed() })
        for (back in backs) {
            val screen = start()
            back(screen)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun voiceSearchFillsFieldBeingFilledOrWarnsOrOffersInstall() {
        // With RECORD_AUDIO granted, the voice button starts the recognizer straight away.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = start()
        activity.findViewById<View>(R.id.btnVoiceSearch).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        val words = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("post"))
        // The first recognized phrase goes into the destination field, which was being filled, and
        // starts a search for it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, words)
        assertEquals("post", activity.text(R.id.edtDestination))
        waitUntil { activity.row(0)?.binding?.textTitle?.text == "Central Post Office" }

        activity.findViewById<View>(R.id.btnVoiceSearch).performClick()
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        // An empty result list brings up the "voice recognizer failed" alert instead of filling a
        // field.
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf()))
        assertEquals(app.getString(R.string.warning_voice_recognizer_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // With checkActivities on, Robolectric throws for intents no activity resolves, so the
        // recognizer can no longer start and the screen asks about installing speech instead.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.btnVoiceSearch).performClick()
        assertEquals(app.getString(R.string.question_install_speech), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun adapterDrawsEachRowKind() {
        val activity = start()
        // One prediction for each row kind, in the order the expectations below list them.
        val rows = listOf(
            saved(null, PlacePrediction.idDefault), saved(null, PlacePrediction.errorSearch),
            saved("Home", PlacePrediction.idBookmark, "1 Le Loi, District 1"), saved("Work", PlacePrediction.idBookmark, "2 Hai Ba Trung, District 3"),
            saved(null, PlacePrediction.idHome), saved(null, PlacePrediction.idWork),
            saved(null, PlacePrediction.idBookmark, "Gym, District 5"),
            Prediction().apply { id = "hcm-x"; structuredFormatting = StructuredFormatting().apply { mainText = "Opera House"; secondaryText = "District 1" } })
        // The activity itself serves as the adapter's listener.
        val adapter = FindPlacesAdapter(activity, rows, activity)
        val shown = rows.indices.map { i ->
            val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
            adapter.onBindViewHolder(holder, i)
            val b = holder.binding
            // Each row is described as its visible texts joined by "|", then "@" and the resource
            // id of its go icon.
            listOf(b.textSelectAddOnMaps, b.textTitle, b.textTitleSub).filter { it.visibility == View.VISIBLE }
                .joinToString("|") { it.text } + "@" + shadowOf(b.imgGo.drawable).createdFromResId
        }
        // Expected: tagged bookmarks show the home or work label with the whole address; the
        // untagged "Gym, District 5" is split at its comma; a plain search result shows main and
        // secondary text with the marker icon.
        assertEquals(listOf(
            app.getString(R.string.label_select_add_on_map) + "@" + R.drawable.ic_pick_location,
            app.getString(R.string.label_no_result_search_place) + "@" + R.drawable.ic_enter_location_later,
            app.getString(R.string.home_place) + "|1 Le Loi, District 1@" + R.drawable.ic_home_address,
            app.getString(R.string.work_place) + "|2 Hai Ba Trung, District 3@" + R.drawable.ic_work_address,
            app.getString(R.string.add_home_place) + "@" + R.drawable.ic_home_address,
            app.getString(R.string.add_work_place) + "@" + R.drawable.ic_work_address,
            "Gym|District 5@" + R.drawable.ic_history_address,
            "Opera House|District 1@" + R.drawable.ic_maker_location), shown)
    }

    @Test
    fun savedBookmarkRowFollowsIdAndTagRules() {
        val activity = start()
        activity.defaultList()
        // onActivityResult is protected, so reflection calls it with request code 17 and a
        // Bookmark extra, as the add screen would return.
        val onResult = Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        onResult.isAccessible = true
        fun rowFor(id: Int, title: String, address: String): String {
            val bookmark = Bookmark().apply {
                this.id = id; this.title = title; this.address = address
                location = Location_().apply { x = 106.7; y = 10.78 }
            }
            // Each call rewrites row 0, which is then read back after settling.
            onResult.invoke(activity, 17, Activity.RESULT_OK, Intent().putExtra("BOOKMARK", bookmark))
            settle()
            val b = activity.row(0)!!.binding
            return listOf(b.textSelectAddOnMaps, b.textTitle, b.textTitleSub).filter { it.visibility == View.VISIBLE }.joinToString("|") { it.text }
        }
        // Id 0 is the "add Work" row and -1 the "add Home" row whatever their tags; others keep tag and address.
        assertEquals(app.getString(R.string.add_work_place), rowFor(0, "Work", "A"))
        assertEquals(app.getString(R.string.add_home_place), rowFor(-1, "Home", "A"))
        // Id 7 with the "Work" tag shows the work label and the whole address.
        assertEquals(app.getString(R.string.work_place) + "|A St, B", rowFor(7, "Work", "A St, B"))
        // With no comma in the address, the row's two texts are both the whole address.
        assertEquals("NoComma|NoComma", rowFor(8, "Gym", "NoComma"))
    }
}
