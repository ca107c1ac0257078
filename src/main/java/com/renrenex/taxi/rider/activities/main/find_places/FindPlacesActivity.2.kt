package com.renrenex.taxi.rider.activities.main.find_places

import android.content.Context
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.location.LocationListener
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.location.PlaceAPI
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.main.find_places.adapters.FindPlacesAdapter
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import com.onesignal.OSSubscriptionObserver

/**
 * Screen with pickup and destination fields over a map, backed by a list of bookmarks and place
 * predictions.
 */
class FindPlacesActivity : RiderBaseActivity(),
    OnMapReadyCallback,
    ServiceCarousalFragment.OnServicesCarousalFragmentListener,
    LocationListener,
    OSSubscriptionObserver,
    FindPlacesAdapter.OnGoPlacesItemInteractionListener,
    PlaceAPI.IPlaceInteractionListener {
    private var findPlacesAdapter: FindPlacesAdapter? = null
    private var avd: AnimatedVectorDrawable? = null
    private lateinit var placeAPI: PlaceAPI
    private lateinit var lnPickUp: ConstraintLayout
    private lateinit var lnDestination: ConstraintLayout
    private lateinit var edtPickUp: EditText
    private lateinit var edtDestination: EditText
    private lateinit var btnClearAddressPickUp: ImageView
    private lateinit var btnClearAddressDestination: ImageView
    private lateinit var btnAddAddress: CardView

    private val listSearchPlace: ArrayList<Prediction> = ArrayList()

    private var listBookmark: ArrayList<Prediction> = ArrayList()

    lateinit var binding: ActivityFindPlacesBinding

    private fun setView() {
        // This throws if R.id.map is missing or is not a SupportMapFragment. onMapReady is called
        // later, not during setView.
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        val actionBar = supportActionBar
        actionBar?.setHomeAsUpIndicator(R.drawable.menu)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = getString(R.string.app_name)

        // Reordering the header makes it draw above its sibling views.
        binding.constraintHeader.bringToFront()

        edtPickUp = binding.constraintHeader.findViewById(R.id.edtPickUp)
        edtDestination = binding.constraintHeader.findViewById(R.id.edtDestination)
        btnClearAddressPickUp = binding.constraintHeader.findViewById(R.id.btnClearAddressPickUp)
        btnClearAddressDestination =
            binding.constraintHeader.findViewById(R.id.btnClearAddressDestination)
        btnAddAddress = binding.constraintHeader.findViewById(R.id.lnAddAddress)
        lnPickUp = binding.constraintHeader.findViewById(R.id.lnPickUp)
        lnDestination = binding.constraintHeader.findViewById(R.id.lnDestination)

        // This throws if the background of iv_line is not an AnimatedVectorDrawable.
        avd =
            binding.progressLoading.findViewById<View>(R.id.iv_line).background as AnimatedVectorDrawable
        // Restart the loading animation each time it ends so it loops
        avd!!.registerAnimationCallback(object : Animatable2.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                avd!!.start()
            }
        })

        placeAPI = PlaceAPI(this, this)
    }

    private fun setUpListSearchPlaces(listData: ArrayList<Prediction>) {
        findPlacesAdapter = FindPlacesAdapter(this, listData, this)

        val linearLayoutManager =
            LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        // Fixed size assumes that adding or removing rows never changes the RecyclerView's own
        // dimensions.
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = linearLayoutManager
        (binding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        binding.recyclerView.adapter = findPlacesAdapter
        binding.recyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        // The keyboard is hidden as soon as the user starts dragging the list, so
                        // more results come into view. Idle and settling states do nothing.
                        AppUtil.hiddenKeyboard(edtDestination, this@FindPlacesActivity)
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> {}
                    RecyclerView.SCROLL_STATE_SETTLING -> {}
                }
            }
        })
    }

    private fun setListFindPlaceDefault() {
        listSearchPlace.clear()
        // The list is cleared before refilling so repeated calls do not duplicate rows. It always
        // ends up as every bookmark in order, then one extra placeholder Prediction with id
        // "idDefault" as the last row.
        listSearchPlace.addAll(listBookmark)
        val prediction = Prediction()
        prediction.setId("idDefault")
        listSearchPlace.add(prediction)
        // Before setUpListSearchPlaces runs, the adapter is null, so only the backing list is
        // refilled and nothing is redrawn.
        findPlacesAdapter?.notifyDataSetChanged()
    }
}
