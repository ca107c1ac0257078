/*
 * Gives the find-places screen its views as typed fields, each looked up once when the binding is
 * constructed; PlainBinding supplies the rebinding behaviour. The root view must itself be a
 * CoordinatorLayout, or the first cast throws. Each findViewById result goes into a non-null
 * Kotlin property, so an id missing from the layout makes construction throw rather than a later
 * access.
 */
package com.renrenex.taxi.rider.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.databinding.DataBindingComponent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import com.renrenex.taxi.rider.R

/**
 * Hand-written in place of what the data binding compiler would generate for
 * res/layout/activity_find_places.xml (a plain layout: no <layout> wrapper, no compiler, no variables).
 * Created through androidx.databinding.DataBinderMapperImpl by DataBindingUtil.setContentView.
 */
class ActivityFindPlacesBinding(component: DataBindingComponent?, root: View) :
    PlainBinding(component, root) {
    /**
     * The container is the root view itself, not a child found by id.
     */
    val containerLayout: CoordinatorLayout = root as CoordinatorLayout
    /**
     * findViewById searches the whole tree under root, so each of these views may sit at any depth
     * in the layout.
     */
    val mapLayout: FrameLayout = root.findViewById(R.id.mapLayout)
    val imagePickup: ImageView = root.findViewById(R.id.imagePickup)
    val imageDestination: ImageView = root.findViewById(R.id.imageDestination)
    val btnMyLocation: ImageView = root.findViewById(R.id.btnMyLocation)
    val buttonBack: ImageView = root.findViewById(R.id.buttonBack)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val progressLoading: FrameLayout = root.findViewById(R.id.progressLoading)
    val buttonConfirmDone: MaterialButton = root.findViewById(R.id.buttonConfirmDone)
    val constraintHeader: ConstraintLayout = root.findViewById(R.id.constraintHeader)
    val bottomSheet: LinearLayout = root.findViewById(R.id.bottomSheet)
    val tabCategories: TabLayout = root.findViewById(R.id.tabCategories)
    val serviceTypesViewPager: ViewPager = root.findViewById(R.id.serviceTypesViewPager)
    /**
     * buttonRequest is the card, and buttonRequest1 is a separate TextView with its own id; both
     * ids must exist in the layout.
     */
    val buttonRequest: MaterialCardView = root.findViewById(R.id.buttonRequest)
    val buttonRequest1: TextView = root.findViewById(R.id.buttonRequest1)

}
