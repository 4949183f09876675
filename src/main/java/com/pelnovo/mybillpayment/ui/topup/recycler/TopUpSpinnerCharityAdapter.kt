/*
 * Lists Charitylist entries as picker rows that show a logo and a name, and a click on a row
 * reports that entry to the callback. The callback is looked up at click time, so it may be set
 * after binding. While it is null, clicks are ignored.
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
import com.pelnovo.mybillpayment.model.Charitylist

class TopUpSpinnerCharityAdapter(charitylist: List<Charitylist>) :
    RecyclerView.Adapter<TopUpSpinnerCharityAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_spinner_top_up_charity, parent, false)
        return ViewHolder(view)
    }

    var callback: CharitySpinnerCallback? = null
    var charitylist: List<Charitylist> = ArrayList(charitylist)

    override fun getItemCount(): Int {
        return charitylist.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindAccount(charitylist[position])
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bindAccount(charitylist: Charitylist) {

            // Picasso fetches the image at charitylist.logo and sets it on the ImageView once it
            // loads, so the name can appear before the logo does.
            Picasso.with(itemView.context).load(charitylist.logo).into(itemView.findViewById<ImageView>(R.id.topUpItemLogo))
            itemView.findViewById<TextView>(R.id.topUpItemName).text = charitylist.name
            itemView.setOnClickListener { callback?.onSomethingPicked(charitylist) }
        }
    }

}
