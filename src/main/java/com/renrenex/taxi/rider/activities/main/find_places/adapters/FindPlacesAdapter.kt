/*
 * Shows a list of Prediction entries in a RecyclerView, one ItemFindPlacesBinding card per entry.
 * onCreateViewHolder inflates the card and onBindViewHolder hands the entry at each position to
 * ViewHolder.bind. bind picks the icon, texts and visibilities from the entry's id, isBookmark
 * flag and tag, using the id constants in PlacePrediction's companion to mark the default prompt
 * and no-results rows. A tap on any card reports that entry and its position to the listener.
 */
package com.renrenex.taxi.rider.activities.main.find_places.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.recyclerview.widget.RecyclerView
import com.renrenex.taxi.common.location.model.Prediction
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.databinding.ItemFindPlacesBinding

/**
 * context resolves string resources in several branches of bind; listPlaces is read on every bind
 * and count, so its contents decide what rows exist.
 */
class FindPlacesAdapter(
    private val context: Context,
    private val listPlaces: List<Prediction>,
    val listener: OnGoPlacesItemInteractionListener
) : RecyclerView.Adapter<FindPlacesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself; parent is
        // passed only so the layout params are applied.
        val binding = ItemFindPlacesBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(listPlaces[position], position, listener)
    }

    /**
     * Fades the view from 60% to full opacity over 300 ms; used on the no-results message and on
     * plain search results.
     */
    private fun setFadeAnimation(view: View) {
        val anim = AlphaAnimation(0.6f, 1.0f)
        anim.duration = 300
        view.startAnimation(anim)
    }

    override fun getItemCount(): Int {
        return listPlaces.size
    }

    inner class ViewHolder(var binding: ItemFindPlacesBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Checks run in order: idDefault and errorSearch first, then for bookmarks the tag "Home"
         * or "Work", then the idHome and idWork ids, then any other bookmark; non-bookmarks are
         * plain results. Every branch sets the icon and all three text views' visibility, because
         * a recycled holder keeps whatever the previous row left.
         */
        fun bind(
            place: Prediction,
            position: Int,
            listener: OnGoPlacesItemInteractionListener
        ) {
            if (place.id == PlacePrediction.idDefault) {
                binding.imgGo.setImageResource(R.drawable.ic_pick_location)
                binding.textSelectAddOnMaps.visibility = View.VISIBLE
                binding.textSelectAddOnMaps.text =
                    context.getString(R.string.label_select_add_on_map)
                binding.textTitle.visibility = View.GONE
                binding.textTitleSub.visibility = View.GONE
            } else if (place.id == PlacePrediction.errorSearch) {
                binding.imgGo.setImageResource(R.drawable.ic_enter_location_later)
                binding.textSelectAddOnMaps.setText( binding.root.context.getString(R.string.label_no_result_search_place))
                binding.textSelectAddOnMaps.visibility = View.VISIBLE
                setFadeAnimation(binding.textSelectAddOnMaps)
                binding.textTitle.visibility = View.GONE
                binding.textTitleSub.visibility = View.GONE
            } else {
                // isBookmark is forced non-null here, so an entry that reaches this point with a
                // null flag throws NullPointerException.
                if (place.isBookmark!!) {
                    if (place.tag == "Home") {
                        binding.imgGo.setImageResource(R.drawable.ic_home_address)
                        binding.textTitle.setText(binding.root.context.getString(R.string.home_place))
                        binding.textTitleSub.text = place.structuredFormatting?.mainText + ", " + place.structuredFormatting?.secondaryText
                        binding.textSelectAddOnMaps.visibility = View.GONE
                        binding.textTitle.visibility = View.VISIBLE
                        binding.textTitleSub.visibility = View.VISIBLE
                    } else if (place.tag == "Work") {
                        binding.imgGo.setImageResource(R.drawable.ic_work_address)
                        binding.textTitle.setText(binding.root.context.getString(R.string.work_place))
                        binding.textTitleSub.text = place.structuredFormatting?.mainText + ", " + place.structuredFormatting?.secondaryText
                        binding.textSelectAddOnMaps.visibility = View.GONE
                        binding.textTitle.visibility = View.VISIBLE
                        binding.textTitleSub.visibility = View.VISIBLE
                    } else if (place.id == PlacePrediction.idHome) {
                        binding.imgGo.setImageResource(R.drawable.ic_home_address)
                        binding.textSelectAddOnMaps.visibility = View.VISIBLE
                        binding.textSelectAddOnMaps.text =
                            context.getString(R.string.add_home_place)
                        binding.textTitle.visibility = View.GONE
                        binding.textTitleSub.visibility = View.GONE
                    } else if (place.id == PlacePrediction.idWork) {
                        binding.imgGo.setImageResource(R.drawable.ic_work_address)
                        binding.textSelectAddOnMaps.visibility = View.VISIBLE
                        binding.textSelectAddOnMaps.text =
                            context.getString(R.string.add_work_place)
                        binding.textTitle.visibility = View.GONE
                        binding.textTitleSub.visibility = View.GONE
                    } else {
                        // Any other bookmark shows as a past address, with main text as title and
                        // secondary text below.
                        binding.imgGo.setImageResource(R.drawable.ic_history_address)
                        binding.textTitle.text = place.structuredFormatting?.mainText
                        binding.textTitleSub.text = place.structuredFormatting?.secondaryText
                        binding.textSelectAddOnMaps.visibility = View.GONE
                        binding.textTitle.visibility = View.VISIBLE
                        binding.textTitleSub.visibility = View.VISIBLE
                    }
                } else {
                    binding.imgGo.setImageResource(R.drawable.ic_maker_location)
                    binding.textTitle.text = place.structuredFormatting?.mainText
                    binding.textTitleSub.text = place.structuredFormatting?.secondaryText
                    binding.textSelectAddOnMaps.visibility = View.GONE
                    binding.textTitle.visibility = View.VISIBLE
                    binding.textTitleSub.visibility = View.VISIBLE
                    setFadeAnimation(binding.textTitle)
                }
            }
            // The listener is set again on each bind so the card reports the entry and position of
            // its current binding, not of a row it showed earlier.
            binding.cardGoPlace.setOnClickListener {
                listener.onSelect(place, position)
            }
            // Runs pending data-binding work now rather than on the next frame, so the row is laid
            // out with its final content.
            binding.executePendingBindings()
        }
    }

    /**
     * onSelect also receives special rows such as the default prompt, so implementers must check
     * the entry's id.
     */
    interface OnGoPlacesItemInteractionListener {
        fun onSelect(place: Prediction, position: Int)
    }
}
