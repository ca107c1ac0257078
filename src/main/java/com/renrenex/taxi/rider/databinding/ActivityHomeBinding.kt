/*
 * Exposes the home screen's drawer, navigation view, "where to" card and history list as typed
 * fields, each looked up once at construction. The root must itself be the DrawerLayout, or the
 * cast throws.
 */
package com.renrenex.taxi.rider.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigation.NavigationView
import com.renrenex.taxi.rider.R

/** Binding for res/layout/activity_home.xml, written by hand as the data binding compiler would generate it. */
class ActivityHomeBinding(component: DataBindingComponent?, root: View) : PlainBinding(component, root) {
    val drawerLayout: DrawerLayout = root as DrawerLayout
    val navView: NavigationView = root.findViewById(R.id.navView)
    val whereTo: MaterialCardView = root.findViewById(R.id.whereTo)
    val recyclerHistory: RecyclerView = root.findViewById(R.id.recyclerHistory)

}
