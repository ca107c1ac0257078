/*
 * Renders one service category as a list of tappable rows. newInstance stores the category as Gson
 * JSON in the fragment's arguments, and onCreateView parses it back and inflates an item_service
 * row for each service, showing its title and its cost formatted by showPriceInVN. A tap passes
 * that row's service to the host activity when the host implements
 * OnServicesCarousalFragmentListener.
 */
package com.renrenex.taxi.rider.activities.main.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.renrenex.taxi.common.components.BaseFragment
import com.renrenex.taxi.common.helper.AppUtil
import com.renrenex.taxi.common.models.Service
import com.renrenex.taxi.common.models.ServiceCategory
import com.renrenex.taxi.rider.R

/** The services of one category, each with its title and price; a tap selects it. */
class ServiceCarousalFragment : BaseFragment() {

    interface OnServicesCarousalFragmentListener {
        fun onServiceSelected(service: Service?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_service_carousal, container, false)
        val listServices = view.findViewById<LinearLayout>(R.id.listServices)
        // requireArguments throws if the fragment was created without newInstance. Because the
        // category travels as a string in the arguments, it is still available after the fragment
        // is recreated.
        val category = Gson().fromJson(requireArguments().getString(ARG_CATEGORY), ServiceCategory::class.java)
        for (service in category.services) {
            val row = inflater.inflate(R.layout.item_service, listServices, false)
            row.findViewById<TextView>(R.id.textServiceTitle).text = service.title
            row.findViewById<TextView>(R.id.textServicePrice).text = AppUtil.showPriceInVN(service.cost)
            // The host is looked up at tap time, so a recreated activity is still reached. If the
            // host is not a listener, as? yields null and the tap does nothing.
            row.setOnClickListener { (activity as? OnServicesCarousalFragmentListener)?.onServiceSelected(service) }
            listServices.addView(row)
        }
        return view
    }

    companion object {
        private const val ARG_CATEGORY = "category"

        fun newInstance(category: ServiceCategory): ServiceCarousalFragment {
            val fragment = ServiceCarousalFragment()
            fragment.arguments = Bundle().apply { putString(ARG_CATEGORY, Gson().toJson(category)) }
            return fragment
        }
    }
}
