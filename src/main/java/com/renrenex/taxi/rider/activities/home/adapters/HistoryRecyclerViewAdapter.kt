/*
 * Shows Travel entries as tappable destination cards. Ids -1 and 0 become one-line home and work
 * rows, travels tagged Home or Work get a fixed title above the address, and other travels split
 * their address at the first comma. The adapter reads the caller's list by position.
 * notifyDataPosition replaces one entry and redraws only that row. Taps go to
 * OnGoHistoryItemInteractionListener with the travel and its position.
 */
package com.renrenex.taxi.rider.activities.home.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrenex.taxi.common.models.Travel
import com.renrenex.taxi.rider.R
import com.renrenex.taxi.rider.databinding.ItemGoHistoryBinding

class HistoryRecyclerViewAdapter(private val context: Context, private val listHistory: ArrayList<Travel>, val listener: OnGoHistoryItemInteractionListener) : RecyclerView.Adapter<HistoryRecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflating against the parent without attaching gives the root RecyclerView layout
            // params to adjust, and RecyclerView adds the view itself.
            val binding = ItemGoHistoryBinding.inflate(LayoutInflater.from(parent.context),parent, false)

            val layoutParams = binding.root.layoutParams
            // Each row is 12% of the screen height (0.24 / 2), so a 2000 px tall screen gives 240
            // px rows.
            layoutParams.height = (0.24 * context.resources.displayMetrics.heightPixels / 2).toInt()
            binding.root.layoutParams = layoutParams
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(listHistory[position], position,listener)

        }

        /**
         * The position must lie inside the list, or the set throws IndexOutOfBoundsException. The
         * caller's list is changed in place.
         */
        fun notifyDataPosition(travel:Travel, position: Int) {
            listHistory[position] = travel
            notifyItemChanged(position)
        }

        inner class ViewHolder(var binding: ItemGoHistoryBinding) : RecyclerView.ViewHolder(binding.root) {
            /**
             * Each branch sets the visibility of all three text views and the icon, because a
             * recycled holder still carries the previous row's state.
             */
            fun bind(travel:Travel, position: Int, listener: OnGoHistoryItemInteractionListener) {
                // Ids -1 and 0 show only the address in a single line
                if(travel.id == -1 || travel.id == 0){
                    binding.textTitle.visibility = View.GONE
                    binding.textTitleSub.visibility = View.GONE
                    binding.textTitleHistory.visibility = View.VISIBLE

                    binding.textTitleHistory.text = travel.destinationAddress

                    // Only -1 and 0 reach here, so those two cases cover every entry.
                    when(travel.id){
                        -1->
                            binding.imgGo.setImageResource(R.drawable.ic_home_address)
                        0->
                            binding.imgGo.setImageResource(R.drawable.ic_work_address)
                    }

                }else{
                    // Tags are compared exactly, so "home" in lower case falls through to the
                    // address-split layout.
                    if(travel.tag == "Home"){
                        binding.textTitle.visibility = View.VISIBLE
                        binding.textTitleSub.visibility = View.VISIBLE
                        binding.textTitleHistory.visibility = View.GONE
                        binding.textTitle.text = context.getString(R.string.home_place)
                        binding.textTitleSub.text = travel.destinationAddress
                        binding.imgGo.setImageResource(R.drawable.ic_home_address)
                    }else if(travel.tag == "Work"){
                        binding.textTitle.visibility = View.VISIBLE
                        binding.textTitleSub.visibility = View.VISIBLE
                        binding.textTitleHistory.visibility = View.GONE
                        binding.textTitle.text = context.getString(R.string.work_place)
                        binding.textTitleSub.text = travel.destinationAddress
                        binding.imgGo.setImageResource(R.drawable.ic_work_address)
                    }else{
                        binding.textTitle.visibility = View.VISIBLE
                        binding.textTitleSub.visibility = View.VISIBLE
                        binding.textTitleHistory.visibility = View.GONE
                        val address = travel.destinationAddress
                        // Split the address at the first comma into title and subtitle
                        if(address.contains(",")){
                            binding.textTitle.text = address.substring(0,address.indexOf(",")).trim()
                            binding.textTitleSub.text = address.substring(address.indexOf(",")+1,address.length).trim()
                        }else{
                            // With no comma there is nothing to split, so both lines show the
                            // whole address.
                            binding.textTitle.text = address
                            binding.textTitleSub.text = address
                        }

                        binding.imgGo.setImageResource(R.drawable.ic_history_address)
                    }

                }


                // The click reports the position captured at this bind, and a notifyDataPosition
                // on this row rebinds it.
                binding.cardGoHistory.setOnClickListener { listener.onSelect(travel,position) }
                // Applies the pending binding changes now, so the row shows its content before it
                // is drawn.
                binding.executePendingBindings()
            }
        }

        override fun getItemCount(): Int {
            return listHistory.size
        }

        /**
         * Implemented by the screen that owns the adapter, which receives the tapped travel and
         * its row index.
         */
        interface OnGoHistoryItemInteractionListener {
            fun onSelect(travel : Travel, position: Int)
        }
    }
