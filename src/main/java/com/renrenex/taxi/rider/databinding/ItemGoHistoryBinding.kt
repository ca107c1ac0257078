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
 * res/layout/item_go_history.xml (a plain layout: no <layout> wrapper, no compiler, no variables).
 */
class ItemGoHistoryBinding(component: DataBindingComponent?, root: View) :
    PlainBinding(component, root) {
    val cardGoHistory: MaterialCardView = root as MaterialCardView
    val imgGo: ImageView = root.findViewById(R.id.imgGo)
    val textTitle: TextView = root.findViewById(R.id.textTitle)
    val textTitleSub: TextView = root.findViewById(R.id.textTitleSub)
    val textTitleHistory: TextView = root.findViewById(R.id.textTitleHistory)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemGoHistoryBinding =
            inflateInternal(inflater, R.layout.item_go_history, parent, attachToParent, null)
    }
}
