/*
 * Routes each tap in the home screen's navigation drawer. It closes the drawer on the HomeActivity
 * it holds, then opens the screen that matches the item id, asks for confirmation before logging
 * out, or shows a toast with the title of any unmatched item. The profile and charge-account
 * screens are started for a result under request codes 11 and 12, so HomeActivity can tell their
 * returns apart.
 */
package com.renrenex.taxi.rider.activities.home

import android.content.Intent
import android.view.MenuItem
import android.widget.Toast
import com.google.android.material.navigation.NavigationView
import com.renrenex.taxi.common.interfaces.AlertDialogEvent
import com.renrenex.taxi.common.utils.AlertDialogBuilder
import com.renrenex.taxi.common.utils.LocationHelper
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.activities.about.AboutActivity
import com.renrenex.taxi.rider.activities.addresses.AddressesActivity
import com.renrenex.taxi.rider.activities.chargeAccount.ChargeAccountActivity
import com.renrenex.taxi.rider.activities.coupon.CouponActivity
import com.renrenex.taxi.rider.activities.profile.ProfileActivity
import com.renrenex.taxi.rider.activities.promotions.PromotionsActivity
import com.renrenex.taxi.rider.activities.transactions.TransactionsActivity
import com.renrenex.taxi.rider.activities.travels.TravelsActivity

/**
 * Reaches into HomeActivity's binding, currentLocation and logout, so it can only serve that
 * activity.
 */
class NavigationItemListener(private val activity :HomeActivity) : NavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Runs before the branch for every item, so the logout dialog also appears over a closed
        // drawer.
        activity.binding.drawerLayout.closeDrawers()

        when(menuItem.itemId){
            R.id.nav_item_about ->{
                activity.startActivity(Intent(activity,AboutActivity::class.java))
            }
            R.id.nav_item_charge_account ->{
                // Request code 12 keeps this result separate from the profile screen's 11.
                activity.startActivityForResult(Intent(activity,ChargeAccountActivity::class.java),12)
            }
            R.id.nav_item_coupons ->{
                activity.startActivity(Intent(activity,CouponActivity::class.java))
            }
            R.id.nav_item_exit ->{
                // Only an OK result logs out; Cancel or any other result leaves the session as it
                // is.
                AlertDialogBuilder.show(activity,activity.getString(R.string.message_logout),
                    AlertDialogBuilder.DialogButton.OK_CANCEL, AlertDialogEvent { result ->
                        if (result == AlertDialogBuilder.DialogResult.OK) {
                            activity.logout()
                        }
                    })

            }
            R.id.nav_item_favorites ->{
                val intent = Intent(activity,AddressesActivity::class.java)
                // The current location goes to the addresses screen as a double array under the
                // "currentLocation" key, converted by LocationHelper.
                intent.putExtra("currentLocation", LocationHelper.LatLngToDoubleArray(activity.currentLocation))
                activity.startActivity(intent)
            }
            R.id.nav_item_profile ->{
                activity.startActivityForResult(Intent(activity,ProfileActivity::class.java),11)
            }
            R.id.nav_item_promotions ->{
                activity.startActivity(Intent(activity,PromotionsActivity::class.java))
            }
            R.id.nav_item_transactions ->{
                activity.startActivity(Intent(activity,TransactionsActivity::class.java))
            }
            R.id.nav_item_travels ->{
                activity.startActivity(Intent(activity,TravelsActivity::class.java))
            }
            else ->{
             // Items without a case of their own just echo their menu title.
             Toast.makeText(activity,menuItem.title,Toast.LENGTH_SHORT).show()
            }
        }

        // Returning true for every item tells NavigationView the selection was handled, so it
        // shows the item as selected.
        return true
    }

}
