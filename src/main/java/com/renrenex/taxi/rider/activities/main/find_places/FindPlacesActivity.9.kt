package com.renrenex.taxi.rider.activities.main.find_places

import android.app.Activity
import android.content.Intent
import android.location.LocationListener
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Log

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.gson.Gson
import com.renrenex.taxi.common.events.GetStatusResultEvent
import com.renrenex.taxi.common.events.ServiceCancelResultEvent
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.common.location.model.StructuredFormatting
import com.renrenex.taxi.common.models.DriverAccept
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.common.rest.bookmark.Bookmark
import com.renrenex.taxi.common.rest.bookmark.Location_
import com.renrenex.taxi.common.utils.AlerterHelper
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.looking.LookingActivity
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.activities.travel.TravelActivity
import com.renrenex.taxi.rider.events.ServiceFinishedEvent
import com.renrenex.taxi.rider.events.ServiceStartedEvent
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FindPlacesActivity : RiderBaseActivity(), OnMapReadyCallback, ServiceCarousalFragment.OnServicesCarousalFragmentListener, LocationListener, OSSubscriptionObserver,FindPlacesAdapter.OnGoPlacesItemInteractionListener, PlaceAPI.IPlaceInteractionListener {
    override fun onProviderEnabled(s: String) {
    }

    override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {
    }
    override fun onProviderDisabled(s: String) {}

    private enum class MarkerMode {
        origin,
        destination,
        serviceSelection
    }

    /**
     * [FillMode.pickup] if you are selecting pick up place
     * [FillMode.destination] if you are selecting destination place
     */
    private enum class FillMode {
        pickup,
        destination,
        none
    }

lateinit var currentLocation:LatLng
    var mMap: GoogleMap? = null
    private var isFillSearchPlace: Boolean = false
    private var isOpenedLookingActivity: Boolean = false
    private var isOpenedActivityOther: Boolean = false
    private var markerMode: MarkerMode? = MarkerMode.origin
    private var travel: Travel = Travel()
    private var findPlacesAdapter: FindPlacesAdapter?=null
    private val listSearchPlace: ArrayList<Prediction> = arrayListOf()

    companion object {
        private var ACTIVITY_PROFILE: Int = 0
        private var ACTIVITY_WALLET: Int = 0
        private var ACTIVITY_PLACES: Int = 0
        private var ACTIVITY_LOOKING: Int = 0
        private var ACTIVITY_TRAVEL: Int = 0
        internal var ACTIVITY_VOICE_RECOGNITION = 0
        var ID_SERVICE_MOTO_TRIP: Int = 0
        var ID_SERVICE_BLACK: Int = 0
        var ID_SERVICE_MOTO: Int = 0
        var ID_SERVICE_BLACK_7: Int = 0
        var ID_SERVICE_YOU_TRIP: Int = 0
        var ID_SERVICE_YOU_7_TRIP: Int = 0
    }
@Subscribe(threadMode = ThreadMode.MAIN)
    fun OnGetStatusResultReceived(event: GetStatusResultEvent) {
        if (event.travel != null) {
            val gsr = event.travel

            if (gsr!!.status != null) {
                Log.d("Status", "Service " + gsr.status + "\nRating : " + gsr.rating)
            }
        }
        // Events with an error stop here after the status log. Without an error, event.travel must
        // be non-null, or the !! below throws.
        if (event.hasError()) {
            return
        }
        val gsr = event.travel

        // Kotlin binds && tighter than ||, so the non-null check pairs only with "rider accepted",
        // and the missing-rating requirement applies only to the two finished statuses. "travel
        // started" matches whatever the rating is.
        if (gsr!!.status != null &&
            gsr.status == "rider accepted" ||
            gsr.status == "travel started" ||
            (gsr.status == "travel finished cash" || gsr.status == "travel finished credit") && gsr.rating == null) {

            if (gsr.driver != null) {

                // This flag keeps repeated status events from stacking several TravelActivity
                // screens. It is cleared only when the ACTIVITY_TRAVEL result arrives.
                if (!isOpenedActivityOther && isInForeground()) {
                    markerMode = MarkerMode.serviceSelection
                    isOpenedActivityOther = true
                    val mActivityIntent = Intent(this, TravelActivity::class.java)
                    mActivityIntent.putExtra(
                        "travel",
                        event.travel!!.toJson()
                    )
                    startActivityForResult(
                        mActivityIntent,
                        ACTIVITY_TRAVEL
                    )
                }
                // For a matching status with a driver, this always returns, even when nothing is
                // opened. A found status then never reaches the LookingActivity branch.
                return
            }
        }

        // This works the same way for LookingActivity. The flag is cleared when its result
        // arrives, whatever the result code was.
        if (!isOpenedLookingActivity && isInForeground()) {
            if (gsr.status == "found") {
                this.travel = gsr
                isOpenedLookingActivity = true
                markerMode = MarkerMode.serviceSelection
                startActivityForResult(
                    Intent(this, LookingActivity::class.java),
                    ACTIVITY_LOOKING
                )
                return
            }
        }

        if (gsr.status == "driver canceled") {
            // The cancel status is copied only onto a travel that already has a status.
            if (this.travel.status != null) {
                this.travel.status = gsr.status
            }
            isInForeground()
        }
    }

    private fun dialogCanceledTravel() {
        MaterialDialog.Builder(this)
            .title(R.string.travel_status_driver_canceled)
            .content(R.string.travel_message_driver_canceled)
            .positiveText(R.string.alert_ok)
            .cancelable(false)
            .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                // Nothing to do, the dialog just closes
            })
            .show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceCanceled(event: ServiceCancelResultEvent) {
        Log.d("Service Travel Main", "onServiceCanceled")
        // Status changes from the service are recorded only after a Looking or Travel screen has
        // been opened, since that is when serviceSelection is set.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Branches are tested in order. A request code equal to several of these constants runs
        // only the first matching branch.
        if (requestCode == ACTIVITY_PROFILE) {

            if (resultCode == Activity.RESULT_OK) {
                AlerterHelper.showInfo(this, getString(R.string.info_edit_profile_success))
            }

        } else if (requestCode == ACTIVITY_WALLET) {

            if (resultCode == Activity.RESULT_OK) {
                AlerterHelper.showInfo(this, getString(R.string.account_charge_success))
            }

        } else if (requestCode == ACTIVITY_PLACES) {
            if (resultCode == Activity.RESULT_OK) {
                isFillAddress = true
                val place = Autocomplete.getPlaceFromIntent(data!!)
                mMap!!.animateCamera(CameraUpdateFactory.newLatLng(place.latLng))
                // In origin mode the chosen place fills the pickup address. In every other mode it
                // fills the destination.
                if (markerMode == MarkerMode.origin) {
                    travel.pickupAddress = place.address

                } else {
                    travel.destinationAddress = place.address
                }


            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                val status = Autocomplete.getStatusFromIntent(data!!)
                Log.i("PLACES", status.statusMessage)
            }
            // This is cleared whatever the autocomplete result was, including cancel and error.
            isFillSearchPlace = false
        } else if (requestCode == ACTIVITY_LOOKING) {

            if (resultCode == Activity.RESULT_OK) {
                val mapActivityIntent = Intent(this, TravelActivity::class.java)
                val gson = Gson()
                val travelInfo: DriverAccept = gson.fromJson(
                    data!!.getStringExtra("travelInfo"),
                    DriverAccept::class.java
                )
                travel.id = travelInfo.id
                travel.costBest = travelInfo.costBest
                // Multiplying by 1.0 makes the value a Double, for example 12 becomes 12.0. The
                // three !! here throw if the reply omits cost, durationBest or distanceBest.
                travel.cost = travelInfo.cost!! * 1.0
                travel.durationBest = travelInfo.durationBest!!
                travel.distanceBest = travelInfo.distanceBest!!
                travel.driver = travelInfo.driver
                travel.status = travelInfo.status
                Log.d("Status", "Find" + travelInfo.status)
                mapActivityIntent.putExtra("travel", travel.toJson())
                startActivityForResult(mapActivityIntent, ACTIVITY_TRAVEL)
            } else {
                // Any result other than OK from the looking screen closes this activity.
                finish()
            }
            isOpenedLookingActivity = false
        } else if (requestCode == ACTIVITY_VOICE_RECOGNITION) {
            if (resultCode == Activity.RESULT_OK) {
                val results =
                    data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                // Only an empty result list is acted on here, by showing a warning.
                if (results.size <= 0) {
                    AlerterHelper.showWarning(this, getString(R.string.warning_voice_recognizer_failed))
                }
            }
        } else if (requestCode == ACTIVITY_TRAVEL) {
            // Any result from the travel screen closes this activity and reports OK to the caller.
            isOpenedActivityOther = false
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else if (requestCode == 17) {

            if (resultCode == Activity.RESULT_OK) {
                // The cast throws if the result has no BOOKMARK extra. positionBookmark must be a
                // valid index into listSearchPlace.
                val mBookmArk = data?.getSerializableExtra("BOOKMARK") as Bookmark
                listSearchPlace[positionBookmark]=castHistoryToPrediction(castBookToTravel(mBookmArk))
                findPlacesAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun castBookToTravel(mBookMark: Bookmark): Travel {
        val travel = Travel()
        travel.tag=mBookMark.title
        travel.id=mBookMark.id
        travel.destinationAddress = mBookMark.address

        // Bookmark y is latitude and x is longitude, the same mapping written back below. A
        // missing location throws.
        travel.destinationPoint =
            LatLng(mBookMark.location?.y!!, mBookMark.location?.x!!)

        // currentLocation is lateinit. Reading it before it is assigned throws.
        travel.pickupPoint = this.currentLocation
        travel.pickupAddress = this.addressCurrent.pickupAddress.toString()
        return travel
    }
    private var isFillAddress: Boolean = false
    private var addressCurrent: Travel = Travel()
    private var positionBookmark: Int = 0
    private fun castHistoryToPrediction(travel: Travel): Prediction {
        val prediction = Prediction()
        // Id 0 marks Home, id -1 marks Work, and any other id is a plain bookmark.
        if (travel.id==0){
            prediction.id="idHome"
        }else if (travel.id==-1){
            prediction.id="idWork"
        }else{
            prediction.id="idBookmark"
        }
        // A Home tag is kept only off the Work id, and a Work tag only off the Home id.
        if (travel.id!=-1 && travel.tag=="Home"){
            prediction.tag="Home"
        } else if (travel.id!=0 && travel.tag=="Work"){
            prediction.tag="Work"
        }

        prediction.bookmark = true

        // Only plain bookmarks get a description, formatting and location. For them
        // destinationAddress must be non-null.
        if (travel.id!=-1 && travel.id!=0){

            prediction.description = travel.destinationAddress
            val strAddress: String = travel.destinationAddress!!
            // The address is split at its first comma only. "12 Main St, Springfield, IL" gives
            // main text "12 Main St" and secondary text "Springfield, IL". Without a comma, both
            // texts hold the whole address.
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
}
