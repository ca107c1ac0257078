package com.renrenex.taxi.rider.activities.main.dialogs

import android.app.Dialog
import android.content.Context

/** The dialog that tells the rider a driver accepted the ride. */
class DriverAcceptedDialog(context: Context) : Dialog(context)
