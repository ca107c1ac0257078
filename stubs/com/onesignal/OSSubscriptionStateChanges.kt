// Stand-in for the OneSignal push SDK's subscription change (com.onesignal.OSSubscriptionStateChanges).
// Plain stand-in written from the app's calls: the state before and after the change.
package com.onesignal

class OSSubscriptionStateChanges(val from: OSSubscriptionState, val to: OSSubscriptionState)
