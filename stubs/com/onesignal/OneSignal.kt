// Stand-in for the OneSignal push SDK (com.onesignal.OneSignal), which needs the push service.
// Plain stand-in written from the app's calls: it keeps the subscription observers;
// a run reports a new subscription with reportSubscription.
package com.onesignal

object OneSignal {
    private val observers = ArrayList<OSSubscriptionObserver>()

    @JvmStatic
    fun addSubscriptionObserver(observer: OSSubscriptionObserver) {
        observers.add(observer)
    }

    @JvmStatic
    fun removeSubscriptionObserver(observer: OSSubscriptionObserver) {
        observers.remove(observer)
    }

    /**
     * Reports that the device is now subscribed under [userId]: every observer gets the change from
     * an unsubscribed state to a subscribed one with that id.
     */
    @JvmStatic
    fun reportSubscription(userId: String) {
        val changes = OSSubscriptionStateChanges(OSSubscriptionState(false, null), OSSubscriptionState(true, userId))
        for (observer in ArrayList(observers)) {
            observer.onOSSubscriptionChanged(changes)
        }
    }
}
