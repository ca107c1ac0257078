/*
 * Shows a ride in progress, built from the Travel JSON passed in the "travel" extra: the driver's
 * names and car plate, the cost and the status text. It closes with RESULT_OK when a
 * ServiceFinishedEvent arrives while the screen is started.
 */
package com.renrenex.taxi.rider.activities.travel

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.events.ServiceFinishedEvent
import com.renrenex.taxi.rider.ui.RiderBaseActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** The ride under way: its driver, cost and status, until it is finished. */
class TravelActivity : RiderBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel)
        val travel = Travel.fromJson(intent.getStringExtra("travel"))
        val driver = travel.driver
        findViewById<TextView>(R.id.textDriver).text =
            getString(R.string.travel_driver, driver?.firstName, driver?.lastName, driver?.carPlate)
        // Falls back to costBest while the final cost is null; for example, cost null and costBest
        // 45000.0 shows the 45000 estimate.
        findViewById<TextView>(R.id.textCost).text = AppUtil.showPriceInVN(travel.cost ?: travel.costBest)
        findViewById<TextView>(R.id.textStatus).text = travel.status
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceFinished(event: ServiceFinishedEvent) {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
