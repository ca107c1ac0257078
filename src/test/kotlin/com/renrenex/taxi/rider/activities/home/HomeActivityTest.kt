/*
 * Robolectric tests for HomeActivity's drawer, its saved-places list and its "where to" launch,
 * and for AddBookmarkActivity. Before each test, setUp starts MapsWebServices, stores its URL in
 * preferences, grants fine location and sets a last known GPS fix at `here`; tearDown stops the
 * server. Bookmarks go straight into MyPreferenceManager through save(). The assertions then read
 * the intents the screens start, with their extras, and the rows drawn by the recycler or by
 * FindPlacesAdapter. waitFor and idle drive the main looper so that replies from background
 * lookups get delivered.
 */
package com.renrenex.taxi.rider.activities.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.rest.bookmark.Bookmark
import com.renrenex.taxi.common.rest.bookmark.Location_
import com.renrenex.taxi.common.utils.MyPreferenceManager
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.about.AboutActivity
import com.renrenex.taxi.rider.activities.addresses.AddressesActivity
import com.renrenex.taxi.rider.activities.addresses.bookmarks.AddBookmarkActivity
import com.renrenex.taxi.rider.activities.chargeAccount.ChargeAccountActivity
import com.renrenex.taxi.rider.activities.coupon.CouponActivity
import com.renrenex.taxi.rider.activities.main.find_places.FindPlacesActivity
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.profile.ProfileActivity
import com.renrenex.taxi.rider.activities.promotions.PromotionsActivity
import com.renrenex.taxi.rider.activities.transactions.TransactionsActivity
import com.renrenex.taxi.rider.activities.travels.TravelsActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.maps.MapsWebServices

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = MyPreferenceManager.getInstance(app)
    private lateinit var maps: MapsWebServices

    // The device stands at Ben Thanh Market; the stand-in's reverse lookup names it.
    private val here = doubleArrayOf(10.7725, 106.6980)
    private val hereAddress = "Ben Thanh Market, District 1, Ho Chi Minh City"

    @Before
    fun setUp() {
        maps = MapsWebServices.start()
        prefs.webServiceUrl = maps.url
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = here[0]
        location.longitude = here[1]
        // Every currentLocation extra and pickup point checked below is compared to `here` with a
        // 1e-9 tolerance, so this fix is the only source of the device position.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    @After
    fun tearDown() = maps.stop()

    /**
     * Runs only the tasks already due on the paused main looper; it does not wait for background
     * threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // Up to 400 rounds of 25 ms, about 10 s. The condition is checked first, so one that is
        // already true returns at once. The idle after each sleep delivers results that background
        // threads posted in the meantime.
        repeat(400) { if (condition()) return; Thread.sleep(25); idle() }
        throw AssertionError("timed out")
    }

    private fun save(id: Int, title: String, address: String) {
        val bookmark = Bookmark()
        bookmark.id = id
        bookmark.title = title
        bookmark.address = address
        // The point is derived from the id: x = 106.7 + id is the longitude and y = 10.7 + id the
        // latitude. For id 3 that gives y 13.7 and x 109.7, which the trip test reads back as the
        // destination latitude and longitude.
        bookmark.location = Location_().apply { x = 106.7 + id; y = 10.7 + id }
        prefs.saveBookmark(bookmark)
    }

    /**
     * Reads title, subtitle and select-on-map in that fixed order. A view the row lacks, or one
     * that is GONE or INVISIBLE, is dropped, so the list holds only the visible texts.
     */
    private fun rowTexts(view: View) = listOf(R.id.textTitle, R.id.textTitleSub, R.id.textSelectAddOnMaps)
        .mapNotNull { view.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    @Test
    fun drawerItemsOpenTheirScreensExitAsksAndUnknownToasts() {
        save(1, "Home", "Home St 1, Town")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher intent resolves to HomeActivity, so this test builds the screen the way the
        // launcher starts it.
        assertEquals(HomeActivity::class.java.name, launcher.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, launcher).setup().get()
        val menu = home.binding.navView.menu
        // performIdentifierAction dispatches the item as if it were tapped; idle lets any work the
        // handler posts run before the checks.
        fun pick(id: Int) { menu.performIdentifierAction(id, 0); idle() }
        // The third value is the expected request code. -1 is what Robolectric records for a plain
        // startActivity, so only charge account (12) and profile (11) are started for a result.
        val screens = listOf(
            Triple(R.id.nav_item_about, AboutActivity::class.java, -1),
            Triple(R.id.nav_item_charge_account, ChargeAccountActivity::class.java, 12),
            Triple(R.id.nav_item_coupons, CouponActivity::class.java, -1),
            Triple(R.id.nav_item_favorites, AddressesActivity::class.java, -1),
            Triple(R.id.nav_item_profile, ProfileActivity::class.java, 11),
            Triple(R.id.nav_item_promotions, PromotionsActivity::class.java, -1),
            Triple(R.id.nav_item_transactions, TransactionsActivity::class.java, -1),
            Triple(R.id.nav_item_travels, TravelsActivity::class.java, -1))
        for ((id, screen, requestCode) in screens) {
            pick(id)
            // This pops the started intent, so each pass sees only what its own pick started. If a
            // pick started nothing, the result is null and `.intent` fails the test.
            val started = shadowOf(home).nextStartedActivityForResult
            assertEquals(screen.name, started.intent.component!!.className)
            assertEquals(requestCode, started.requestCode)
            val opened = Robolectric.buildActivity(screen, started.intent).setup().get()
            // Each opened screen must show the same title as the drawer item that opened it.
            assertEquals(menu.findItem(id).title.toString(), opened.title.toString())
            if (id == R.id.nav_item_favorites)
                // Favorites is the one entry whose intent is checked for the device position.
                assertArrayEquals(here, started.intent.getDoubleArrayExtra("currentLocation"), 1e-9)
        }

        pick(R.id.nav_item_exit)
        // Dismissing with the negative button keeps the screen open and the saved bookmark in
        // place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(home.isFinishing)
        assertEquals(1, prefs.getBookmarks().size)
        pick(R.id.nav_item_exit)
        // Confirming finishes the home screen and clears every saved bookmark, as the empty list
        // below shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(home.isFinishing)
        assertTrue(prefs.getBookmarks().isEmpty())

        // 4242 matches no drawer entry, so the handler's fallback shows a toast with the item's
        // title.
        menu.add(0, 4242, 0, "Mystery")
        pick(4242)
        assertEquals("Mystery", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedPlacesShowOnResumeAndATapOpensTheTrip() {
        save(1, "Home", "Home St 1, Town")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // One bookmark saved before setup gives exactly one row at creation.
        assertEquals(1, home.binding.recyclerHistory.adapter!!.itemCount)
        save(2, "Work", "Office Rd 2, City")
        save(3, "Gym", "Main St 5, Springfield, CA")
        // The two bookmarks saved after creation show up only after a pause and resume, which
        // reloads the list to three rows.
        controller.pause().resume()
        idle()
        val recycler = home.binding.recyclerHistory
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so `!!`
        // fails if any of the three is missing.
        val rows = (0..2).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Home", "Home St 1, Town"), rowTexts(rows[0]))
        assertEquals(listOf("Work", "Office Rd 2, City"), rowTexts(rows[1]))
        // Rows titled Home and Work show the title and the whole address. The Gym row shows no
        // title; its address is split at the first ", " into "Main St 5" and "Springfield, CA".
        assertEquals(listOf("Main St 5", "Springfield, CA"), rowTexts(rows[2]))

        rows[2].performClick()
        // The trip is started only after asynchronous work, so the test polls with peek, which
        // leaves the intent queued for the pop below.
        waitFor { shadowOf(home).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(FindPlacesActivity::class.java.name, intent.component!!.className)
        assertArrayEquals(here, intent.getDoubleArrayExtra("currentLocation"), 1e-9)
        // HISTORY holds the trip as Travel JSON. Id and tag come from bookmark 3, the destination
        // from its address and its point (latitude 13.7, longitude 109.7), and the pickup from
        // `here` and its reverse-looked-up address.
        val trip = Travel.fromJson(intent.getStringExtra("HISTORY"))
        assertEquals(3, trip.id)
        assertEquals("Gym", trip.tag)
        assertEquals("Main St 5, Springfield, CA", trip.destinationAddress)
        assertEquals(10.7 + 3, trip.destinationPoint.latitude, 1e-9)
        assertEquals(106.7 + 3, trip.destinationPoint.longitude, 1e-9)
        assertEquals(hereAddress, trip.pickupAddress)
        assertEquals(here[0], trip.pickupPoint.latitude, 1e-9)
    }

    @Test
    fun whereToPassesTheSavedPlacesAndTheAddRows() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Clicks "where to", pops the started FindPlacesActivity intent, checks its position extra
        // and returns the BOOKMARK extra as the list of predictions.
        fun whereTo(): List<Prediction> {
            home.binding.whereTo.performClick()
            val intent = shadowOf(home).nextStartedActivityForResult.intent
            assertEquals(FindPlacesActivity::class.java.name, intent.component!!.className)
            assertArrayEquals(here, intent.getDoubleArrayExtra("currentLocation"), 1e-9)
            @Suppress("UNCHECKED_CAST")
            return intent.getSerializableExtra("BOOKMARK") as ArrayList<Prediction>
        }
        // The rows as FindPlacesAdapter draws them.
        fun drawn(rows: List<Prediction>) = rows.indices.map { position ->
            val adapter = FindPlacesAdapter(home, rows, object : FindPlacesAdapter.OnGoPlacesItemInteractionListener {
                override fun onSelect(place: Prediction, position: Int) {}
            })
            // A fresh adapter and view holder per position, with view type 0 and a bare
            // FrameLayout as parent, so each row is drawn in isolation.
            val holder = adapter.onCreateViewHolder(FrameLayout(home), 0)
            adapter.onBindViewHolder(holder, position)
            rowTexts(holder.itemView)
        }

        // With no saved bookmarks, the list holds two placeholder rows, idWork and then idHome.
        assertEquals(listOf("idWork", "idHome"), whereTo().map { it.id })
        save(1, "Home", "Home St 1, Town")
        val rows = whereTo()
        // After one bookmark titled "Home" is saved, the first row is that bookmark and only the
        // idHome placeholder follows.
        assertEquals(listOf("idBookmark", "idHome"), rows.map { it.id })
        // The bookmark's latitude reaches the prediction unchanged: 10.7 + 1 = 11.7.
        assertEquals(10.7 + 1, rows[0].location.y!!, 1e-9)
        // Drawn, the saved row shows its title and address and the remaining placeholder shows a
        // single "Add Work" text.
        assertEquals(listOf(listOf("Home", "Home St 1, Town"), listOf("Add Work")), drawn(rows))
    }

    @Test
    fun addBookmarkSavesTheAddressHereAndBackReturnsNothing() {
        // The screen gets the device position and the title to give the new bookmark.
        val intent = Intent(app, AddBookmarkActivity::class.java)
            .putExtra("currentLocation", here).putExtra("BOOKMARK", "Work")
        val screen = Robolectric.buildActivity(AddBookmarkActivity::class.java, intent).setup().get()
        val save = screen.findViewById<View>(R.id.buttonSave)
        // Save stays disabled until the address lookup for `here` answers, so the test polls for
        // it.
        waitFor { save.isEnabled }
        assertEquals(hereAddress, screen.findViewById<TextView>(R.id.textAddress).text.toString())
        save.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val bookmark = shadowOf(screen).resultIntent.getSerializableExtra("BOOKMARK") as Bookmark
        assertEquals("Work", bookmark.title)
        // The saved bookmark carries a positive id and the reverse-looked-up address, with y as
        // the latitude.
        assertTrue(bookmark.id!! > 0)
        assertEquals(hereAddress, bookmark.address)
        assertEquals(here[0], bookmark.location!!.y!!, 1e-9)
        // Exactly one bookmark is written to preferences, with the address shown on screen.
        assertEquals(listOf(hereAddress), prefs.getBookmarks().map { it.address })

        // A second screen on the same intent: leaving with back gives RESULT_CANCELED and no
        // result intent.
        val back = Robolectric.buildActivity(AddBookmarkActivity::class.java, intent).setup().get()
        back.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        assertNull(shadowOf(back).resultIntent)
    }
}
