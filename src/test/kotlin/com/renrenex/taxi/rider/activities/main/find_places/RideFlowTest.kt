/*
 * Robolectric tests of the ride flow on FindPlacesActivity, from fares and service choice through
 * the request, LookingActivity and TravelActivity. They run against TaxiServer and MapsWebServices
 * over the default EventBus. The test registers itself on the bus to record ServiceRequestEvent
 * and NotificationPlayerId posts. open() builds screens and keeps each one, so tearDown can
 * unregister whatever stayed on the bus. Server pushes (accept, start, finish, cancel, addresses)
 * and events posted by hand drive the screen, and the checks read its views, map markers, dialogs,
 * started intents and the private travel field.
 */
package com.renrenex.taxi.rider.activities.main.find_places

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.model.LatLng
import com.onesignal.OSSubscriptionState
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import com.renrenex.taxi.common.events.NotificationPlayerId
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.models.Address
import com.renrenex.taxi.common.models.Driver
import com.renrenex.taxi.common.models.DriverLocation
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.utils.MyPreferenceManager
import com.renrenex.taxi.common.utils.ServerResponse
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.looking.LookingActivity
import com.renrenex.taxi.rider.activities.travel.TravelActivity
import com.renrenex.taxi.rider.events.CalculateFareResultEvent
import com.renrenex.taxi.rider.events.GetDriversLocationResultEvent
import com.renrenex.taxi.rider.events.ServiceRequestErrorEvent
import com.renrenex.taxi.rider.events.ServiceRequestEvent
import com.renrenex.taxi.rider.events.ServiceRequestResultEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import standin.maps.MapsWebServices
import standin.taxi.TaxiServer
import java.time.Duration

/** The ride flow against the taxi server and maps stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RideFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The process-wide EventBus, shared with the app code and with screens left open by other
     * tests.
     */
    private val bus = EventBus.getDefault()
    private val server = TaxiServer()
    private lateinit var maps: MapsWebServices
    private lateinit var screen: ActivityController<FindPlacesActivity>
    /**
     * Every activity built through open(), kept so tearDown can unregister it from the bus.
     */
    private val opened = ArrayList<Activity>()
    private val requests = ArrayList<ServiceRequestEvent>()
    private val benThanh = LatLng(10.7725, 106.6980)
    private val postOffice = LatLng(10.7799, 106.6999)
    private val benThanhAddress = "Ben Thanh Market, District 1, Ho Chi Minh City"
    private val postOfficeAddress = "Central Post Office, District 1, Ho Chi Minh City"
    private val driver = Driver("An", "Nguyen", "51A-123.45")

    @Subscribe
    fun onRequest(event: ServiceRequestEvent) = requests.add(event)

    private val playerIds = ArrayList<String?>()

    @Subscribe
    fun onPlayerId(event: NotificationPlayerId) = playerIds.add(event.userId)

    @Before
    fun setUp() {
        maps = MapsWebServices.start()
        MyPreferenceManager.getInstance(app).webServiceUrl = maps.url
        server.start()
        bus.register(this)
    }

    @After
    fun tearDown() {
        // Screens, the server and this test are unregistered only if still registered, because
        // unregistering one that is not throws. Otherwise they would still receive the next test's
        // events.
        for (s in opened + server + this) if (bus.isRegistered(s)) bus.unregister(s)
        maps.stop()
    }

    /**
     * idleFor moves the paused looper clock ahead 20 ms and runs the tasks that become due,
     * including delayed ones that a plain idle would skip.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun waitFor(condition: () -> Boolean) {
        repeat(300) { idle(); if (condition()) return; Thread.sleep(20) }
        fail("timed out")
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent) =
        Robolectric.buildActivity(type, intent).setup().also { opened.add(it.get()); idle() }

    /** Starts at Ben Thanh; with [to], as a saved trip there (both ends set), else plain. */
    private fun start(to: LatLng? = null): FindPlacesActivity {
        val intent = Intent(app, FindPlacesActivity::class.java).putExtra("currentLocation", doubleArrayOf(10.7725, 106.6980))
        // A trip with both ends set. The destination address follows `to`: Ben Thanh's for
        // benThanh, otherwise the post office's.
        if (to != null) intent.putExtra("HISTORY", Travel().apply {
            pickupPoint = benThanh; pickupAddress = benThanhAddress; destinationPoint = to; destinationAddress = if (to == benThanh) benThanhAddress else postOfficeAddress
        }.toJson())
        screen = open(FindPlacesActivity::class.java, intent)
        // Waits for the map, which the helpers and assertions use through mMap!!.
        return screen.get().also { a -> waitFor { a.mMap != null } }
    }

    /** Both ends set and fares answered. */
    private fun startWithTabs() = start(postOffice).also { a -> waitFor { a.binding.tabCategories.tabCount == 2 } }

    /**
     * The view and all its descendants, depth-first with the parent first.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun serviceRow(a: FindPlacesActivity, title: String) =
        views(a.binding.serviceTypesViewPager).first { it.id == R.id.textServiceTitle && (it as TextView).text == title }.parent.parent as View

    private fun pick(a: FindPlacesActivity, title: String) = serviceRow(a, title).performClick().also { idle() }

    /**
     * Resource ids of the marker icons. Markers whose icon has id 0 are dropped, and the rest are
     * sorted so order does not matter.
     */
    private fun driverIcons(a: FindPlacesActivity) = a.mMap!!.markers.map { it.icon!!.resourceId }.filter { it != 0 }.sorted()

    private fun alertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun post(event: Any) = bus.post(event).also { idle() }

    /**
     * Pops the next started intent, so later calls see only newer starts.
     */
    private fun nextForResult(a: Activity) = shadowOf(a).nextStartedActivityForResult

    private fun assertOpened(a: Activity, type: Class<*>, requestCode: Int): Intent {
        val next = nextForResult(a)!!
        // Compared as a pair, so a failure shows the class and the request code together.
        assertEquals(type.name to requestCode, next.intent.component!!.className to next.requestCode)
        return next.intent
    }

    private fun travelStatus(a: FindPlacesActivity) =
        (FindPlacesActivity::class.java.getDeclaredField("travel").apply { isAccessible = true }.get(a) as Travel).status

    /** A ride the server keeps before the screen starts. */
    private fun rideOnServer(then: TaxiServer.() -> Unit = {}) {
        // A request for service 16, posted before any screen exists, so the server holds a ride
        // that start() then finds.
        bus.post(ServiceRequestEvent(benThanh, postOffice, benThanhAddress, postOfficeAddress, 16))
        server.then()
        idle()
    }

    @Test
    fun fareShowsTabsAndAServiceShowsOnlyItsDrivers() {
        val a = startWithTabs()
        val tabs = a.binding.tabCategories
        assertEquals(listOf("Car", "Moto"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.VISIBLE, a.binding.bottomSheet.visibility)
        // The expected price comes from TaxiServer's fare for service 16 and the distance between
        // the two ends, formatted with AppUtil.showPriceInVN.
        val fare = TaxiServer.fare(16, TaxiServer.distanceKm(benThanh, postOffice))
        assertEquals(AppUtil.showPriceInVN(fare), serviceRow(a, "Moto").findViewById<TextView>(R.id.textServicePrice).text)
        // The server reports six drivers. After "Moto" is picked, only one ic_moto icon remains.
        waitFor { driverIcons(a).size == 6 }
        pick(a, "Moto")
        assertEquals(listOf(R.mipmap.ic_moto), driverIcons(a))
        assertEquals(a.getString(R.string.confirm_service, "Moto"), a.binding.buttonRequest1.text.toString())
    }

    @Test
    fun requestThenAcceptedRideThenTravelEndsWithOk() {
        val a = startWithTabs()
        pick(a, "Moto")
        a.binding.buttonRequest.performClick()
        // The request goes out with service 16 and the two ends of the trip.
        assertEquals(listOf(Triple(16, benThanh, postOffice)), requests.map { Triple(it.serviceId, it.pickup, it.destination) })
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        // LookingActivity is started with request code 16.
        val looking = assertOpened(a, LookingActivity::class.java, 16)

        val lookingScreen = open(LookingActivity::class.java, looking).get()
        server.driverAccepts(driver)
        waitFor { lookingScreen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(lookingScreen).resultCode)
        // Robolectric does not pass results between built activities, so LookingActivity's result
        // is forwarded by hand.
        shadowOf(a).receiveResult(looking, Activity.RESULT_OK, shadowOf(lookingScreen).resultIntent)

        val travel = assertOpened(a, TravelActivity::class.java, 14)
        val ride = Travel.fromJson(travel.getStringExtra("travel"))
        // The travel extra carries the server's ride id, the driver's first name, status "rider
        // accepted" and the server's costBest as the cost.
        assertEquals(listOf(server.ride!!.id, "An", "rider accepted", server.ride!!.costBest), listOf(ride.id, ride.driver.firstName, ride.status, ride.cost))

        val travelScreen = open(TravelActivity::class.java, travel).get()
        server.travelFinishes(false)
        waitFor { travelScreen.isFinishing }
        // The screen is still open until TravelActivity's result is fed back; only then does it
        // finish with RESULT_OK.
        assertFalse(a.isFinishing)
        shadowOf(a).receiveResult(travel, shadowOf(travelScreen).resultCode, shadowOf(travelScreen).resultIntent)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun offlineRequestShowsTheAlertAndPostsNothing() {
        val a = startWithTabs()
        pick(a, "Black")
        val network = shadowOf(a.getSystemService(ConnectivityManager::class.java))
        for (type in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI))
            // Both mobile and Wi-Fi are marked disconnected.
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, true, State.DISCONNECTED))
        a.binding.buttonRequest.performClick()
        idle()
        assertEquals(a.getString(R.string.user_offline), alertMessage())
        assertTrue(requests.isEmpty() && server.ride == null && nextForResult(a) == null)
        // After the offline attempt the button stays disabled, and picking the service again
        // enables it.
        assertFalse(a.binding.buttonRequest.isEnabled)
        pick(a, "Black")
        assertTrue(a.binding.buttonRequest.isEnabled)
    }

    @Test
    fun fareErrorsShowTheirAlerts() {
        // Equal ends: no distance to measure.
        val a = start(benThanh)
        // With equal ends the distance error alert appears; the fare error event posted next
        // replaces it with the server's message.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(a.getString(R.string.error_api_distance_matrix), alertMessage())
        post(CalculateFareResultEvent(ServerResponse.UNKNOWN_ERROR, "Fares are down"))
        assertEquals("Fares are down", alertMessage())
        // After the fare errors there are no service tabs and the bottom sheet stays hidden.
        assertEquals(0, a.binding.tabCategories.tabCount)
        assertEquals(View.GONE, a.binding.bottomSheet.visibility)
    }

    @Test
    fun requestErrorReEnablesTheButtonAndShowsTheError() {
        val a = startWithTabs()
        pick(a, "Moto")
        // With the server stopped, the request is still posted on the bus once and the button
        // stays disabled until a result arrives.
        server.stop()
        a.binding.buttonRequest.performClick()
        idle()
        assertEquals(1, requests.size)
        assertFalse(a.binding.buttonRequest.isEnabled)
        post(ServiceRequestResultEvent(ServerResponse.UNKNOWN_ERROR, "busy"))
        // An error result enables the button again and opens no screen.
        assertTrue(a.binding.buttonRequest.isEnabled && nextForResult(a) == null)
        post(ServiceRequestErrorEvent(ServerResponse.UNKNOWN_ERROR, "No driver nearby"))
        assertEquals("No driver nearby", alertMessage())
    }

    @Test
    fun driversGetIconsByServiceAndAnErrorChangesNothing() {
        val a = start()
        // The server's drivers come before the pick-up lookup.
        waitFor { a.findViewById<TextView>(R.id.edtPickUp).text.toString() == benThanhAddress }
        assertEquals(6, driverIcons(a).size)
        // Service 16 gets ic_moto and service 99 ic_7_trip.
        val drivers = arrayListOf(DriverLocation(16, LatLng(10.773, 106.699)), DriverLocation(99, LatLng(10.771, 106.697)))
        val icons = listOf(R.mipmap.ic_moto, R.mipmap.ic_7_trip).sorted()
        post(GetDriversLocationResultEvent(ServerResponse.OK, drivers))
        assertEquals(icons, driverIcons(a))
        // The markers now sit exactly at the two new drivers; the server's six are gone.
        assertEquals(drivers.map { it.location }.toSet(), a.mMap!!.markers.map { it.position }.toSet())
        // A driver result with an error code leaves the markers as they were.
        post(GetDriversLocationResultEvent(ServerResponse.UNKNOWN_ERROR, arrayListOf(DriverLocation(14, benThanh))))
        assertEquals(icons, driverIcons(a))
    }

    @Test
    fun foundRideOnResumeOpensLookingOnce() {
        // With a ride already on the server, the screen opens LookingActivity on its own start.
        rideOnServer()
        val a = start()
        assertOpened(a, LookingActivity::class.java, 16)
        screen.pause().resume(); idle()
        // A later pause and resume opens nothing more.
        assertNull(nextForResult(a))
    }

    @Test
    fun startedRideWithDriverOnResumeOpensTravelOnce() {
        rideOnServer { driverAccepts(driver); travelStarts() }
        val a = start()
        // A ride that is accepted and started opens TravelActivity with code 14, carrying the
        // driver and status "travel started".
        val ride = Travel.fromJson(assertOpened(a, TravelActivity::class.java, 14).getStringExtra("travel"))
        assertEquals("An" to "travel started", ride.driver.firstName to ride.status)
        screen.pause().resume(); idle()
        assertNull(nextForResult(a))
    }

    @Test
    fun canceledRideOnResumeShowsTheDriverCanceledDialog() {
        rideOnServer { driverCancels() }
        val a = start()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(a.getString(R.string.travel_status_driver_canceled), dialog.titleView.text.toString())
        // A canceled ride shows the driver-canceled dialog and starts no screen.
        assertNull(nextForResult(a))
    }

    @Test
    fun travelPushesKeepTheStatusOnceBothEndsAreSet() {
        val a = start(postOffice)
        val statuses = listOf({ server.travelStarts() }, { server.travelFinishes(true) }, { server.travelFinishes(false) }, { server.driverCancels() })
            .map { it(); idle(); travelStatus(a) }
        assertEquals(listOf("travel started", "travel finished credit", "travel finished cash", "driver canceled"), statuses)
        val plain = start()
        server.travelStarts(); idle()
        // A screen started without a trip (no HISTORY) ignores the push, and its status stays
        // null.
        assertNull(travelStatus(plain))
    }

    @Test
    fun favouriteAddressesListMovesTheCamera() {
        val a = start()
        val work = LatLng(10.7626, 106.6822)
        server.sendAddresses(listOf(Address("Home", LatLng(10.78, 106.70)), Address("Work", work)))
        waitFor { ShadowDialog.getLatestDialog() is MaterialDialog }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(a.getString(R.string.drawer_favorite_locations), dialog.titleView.text.toString())
        assertEquals(listOf("Home", "Work"), dialog.items!!.map { it.toString() })
        // Tapping the second address, Work, moves the camera exactly to its point.
        dialog.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(work, a.mMap!!.cameraPosition.target)
    }

    @Test
    fun subscriptionPostsThePlayerIdOnceAndNothingAfterTheScreenIsDestroyed() {
        val a = start()
        OneSignal.reportSubscription("player-7")
        // The reported id reaches the server.
        assertEquals("player-7", server.playerId)
        a.onOSSubscriptionChanged(OSSubscriptionStateChanges(OSSubscriptionState(true, "player-7"), OSSubscriptionState(true, "player-8")))
        // A later subscription change with another id does not replace the id the server holds.
        assertEquals("player-7", server.playerId)

        // Screens that other tests left open post too; the destroyed one must not.
        val whileOpen = playerIds.count { it == "player-7" }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(a in locations.locationUpdateListeners)
        screen.pause().stop().destroy()
        OneSignal.reportSubscription("player-9")
        // The destroyed screen no longer posts, so one fewer player-9 post arrives than player-7
        // posts did while it was open.
        assertEquals(whileOpen - 1, playerIds.count { it == "player-9" })
        // Destroying the screen also removes it from the location update listeners.
        assertFalse(a in locations.locationUpdateListeners)
    }
}
