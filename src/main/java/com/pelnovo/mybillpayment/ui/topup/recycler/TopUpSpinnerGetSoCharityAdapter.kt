/*
 * Shows charity entries as tappable rows with a logo and a name, and reports the tapped entry
 * through a callback. RecyclerView sizes the list from getItemCount and inflates rows in
 * onCreateViewHolder. onBindViewHolder then passes each item to its holder, which fills the views
 * and sets up the tap.
 */
package com.pelnovo.mybillpayment.ui.topup.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.GetSoCharitylist

class TopUpSpinnerGetSoCharityAdapter(getsocharitylist: List<GetSoCharitylist>) : RecyclerView.Adapter<TopUpSpinnerGetSoCharityAdapter.ViewHolder>() {

    /**
     * Copied into a new list, so later changes to the caller's list do not show here.
     */
    var getsocharitylist: List<GetSoCharitylist> = ArrayList(getsocharitylist)
    var callback: GetSoCharitySpinnerCallback? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_spinner_top_up_charity, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return getsocharitylist.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindAccount(getsocharitylist[position])
    }

    /**
     * Inner, so that taps can reach the adapter's current callback.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bindAccount(getsocharitylist: GetSoCharitylist) {
            Picasso.with(itemView.context).load(getsocharitylist.logo).into(itemView.findViewById<ImageView>(R.id.topUpItemLogo))
            itemView.findViewById<TextView>(R.id.topUpItemName).text = getsocharitylist.name
            // Set on every bind, so a recycled row reports the item it now shows; with no callback
            // set, taps do nothing.
            itemView.setOnClickListener {
                callback?.onSomethingPicked(getsocharitylist)
            }
        }
    }
}
