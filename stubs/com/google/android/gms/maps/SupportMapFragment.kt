// Stand-in for the Google Maps SDK's SupportMapFragment: shows a plain view and hands one
// GoogleMap (which keeps state but draws nothing) to getMapAsync's callbacks on the main thread.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val handler = Handler(Looper.getMainLooper())
    private var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ready = GoogleMap()
        map = ready
        for (callback in waiting) handler.post { callback.onMapReady(ready) }
        waiting.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map
        if (ready != null) handler.post { callback.onMapReady(ready) } else waiting.add(callback)
    }
}
