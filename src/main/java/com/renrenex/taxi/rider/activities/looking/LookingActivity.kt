/*
 * Shows the waiting layout until a DriverAcceptedEvent arrives, then closes with RESULT_OK. The
 * event is delivered only while the screen is started, because RiderBaseActivity registers with
 * EventBus in onStart and unregisters in onStop.
 */
package com.renrenex.taxi.rider.activities.looking

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.events.DriverAcceptedEvent
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** Waits for a driver to accept the requested ride; back gives up waiting. */
class LookingActivity : RiderBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_looking)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDriverAccepted(event: DriverAcceptedEvent) {
        // The DriverAccept is stored as Gson JSON under "travelInfo", so the caller must parse it
        // back.
        setResult(Activity.RESULT_OK, Intent().putExtra("travelInfo", Gson().toJson(event.driverAccept)))
        finish()
    }
}
