/*
 * Only sets the window title from the drawer's profile string resource; the activity has no layout
 * and no other logic.
 */
package com.renrenex.taxi.rider.activities.profile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrenex.taxi.rider.R

/** Drawer screen: opens with its title. */
class ProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_profile)
    }
}
