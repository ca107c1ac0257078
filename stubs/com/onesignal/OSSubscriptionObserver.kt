// Stand-in for the OneSignal push SDK's subscription observer (com.onesignal.OSSubscriptionObserver).
// Plain stand-in written from the app's calls.
package com.onesignal

interface OSSubscriptionObserver {
    fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges)
}
