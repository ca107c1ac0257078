/*
 * Shared click listener that does nothing for any view, even null.
 */
package com.renrenex.taxi.rider.activities.main.find_places

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
