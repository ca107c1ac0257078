package com.renrenex.taxi.rider.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.google.android.material.card.MaterialCardView
import com.renrenex.taxi.rider.R

/**
 * Hand-written in place of what the data binding compiler would generate for
 * res/layout/item_find_places.xml (a plain layout: no <layout> wrapper, no compiler, no variables).
 */
class ItemFindPlacesBinding(component: DataBindingComponent?, root: View) :
    PlainBinding(component, root) {
    val cardGoPlace: MaterialCardView = root as MaterialCardView
    val imgGo: ImageView = root.findViewById(R.id.imgGo)
    val textTitle: TextView = root.findViewById(R.id.textTitle)
    val textTitleSub: TextView = root.findViewById(R.id.textTitleSub)
    val textSelectAddOnMaps: TextView = root.findViewById(R.id.textSelectAddOnMaps)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemFindPlacesBinding =
            inflateInternal(inflater, R.layout.item_find_places, parent, attachToParent, null)
    }
}
