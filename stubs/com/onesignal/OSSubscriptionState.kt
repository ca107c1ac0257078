// Stand-in for the OneSignal push SDK's subscription state (com.onesignal.OSSubscriptionState).
// Plain stand-in written from the app's calls: whether the device is subscribed, and its player id.
package com.onesignal

class OSSubscriptionState(val subscribed: Boolean, val userId: String?)
