/*
 * Feeds a ViewPager one ServiceCarousalFragment per category, in list order, and labels each tab
 * with that category's title. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page.
 */
package com.renrenex.taxi.rider.activities.main.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.renrenex.taxi.common.models.ServiceCategory
import com.renrenex.taxi.rider.activities.main.fragments.ServiceCarousalFragment

/** One tab per service category, titled by it, listing its services. */
class ServiceCategoryViewPagerAdapter(fragmentManager: FragmentManager, private val categories: List<ServiceCategory>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Builds a new fragment on each call; the state adapter decides when to call it and when to
     * restore saved pages instead.
     */
    override fun getItem(position: Int): Fragment = ServiceCarousalFragment.newInstance(categories[position])

    override fun getCount(): Int = categories.size

    override fun getPageTitle(position: Int): CharSequence? = categories[position].title
}
