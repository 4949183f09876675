/*
 * Shows standing orders as item_cart rows and reports taps on them. Each row gets the order's
 * name, scheduled days, description, a formatted number and an amount prefixed with BND. Each row
 * also gets a click handler that passes the order, wrapped in a Bundle, to callback. The optional
 * map links a product name to an icon resource and a string resource used to format the number.
 * The constructor copies the given list, and the adapter reads only that copy.
 */
package com.pelnovo.mybillpayment.ui.standingorder.recycler

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.StandingOrderItem
import kotlinx.android.synthetic.main.item_cart.view.*

class OrderRecyclerAdapter(standingOrders: List<StandingOrderItem>, val productToImageDescMap: HashMap<String, Pair<Int,Int>>?) : RecyclerView.Adapter<OrderRecyclerAdapter.ViewHolder>(){

    // toMutableList makes a copy, so later changes to the caller's list do not reach the adapter.
    // After editing this list, the adapter must be notified before the rows change.
    var standingOrders: MutableList<StandingOrderItem> = standingOrders.toMutableList()
    // When this is null, taps do nothing. It is read at tap time, so it can be set after rows are
    // bound.
    var callback: Callback? = null

    interface Callback {
        fun onItemClicked(bundle: Bundle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cart, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindNotification(standingOrders[position])
    }

    override fun getItemCount() = standingOrders.size


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){

        fun bindNotification(order: StandingOrderItem) {
            itemView.topUpTypeTV.text = order.name
            itemView.orderDaysTV.visibility = View.VISIBLE
            val s = itemView.context.getString(R.string.scheduled_day_s)
            // scheduled_day_s is a format pattern, and days fills its placeholder.
            itemView.orderDaysTV.text = String.format(s, order.days)
            itemView.topUpDescriptionTV.text = order.description
            println("=== product standing:"+order.name)
            // A recycled row may still show another product's icon; rows below that set none
            // show none.
            itemView.topUpItemIcon.setImageDrawable(null)
            // Names are matched exactly and case-sensitively. For Charities the map gives only the
            // icon, and the number is shown as it is.
            if(order.name == "Charities"){
                // When a map is given, it must contain a Charities entry, or the !! throws; only
                // the icon half of that entry is used.
                if(productToImageDescMap != null){
                    itemView.topUpItemIcon.setImageResource(productToImageDescMap[order.name]!!.first)
                }
                itemView.topUpNumberTV.text = order.number
            }else if(order.name == "imagine Wish Prepaid"){
                // These three products get fixed labels and no icon.
                itemView.topUpNumberTV.text = "Phone No: +" +order.number
            }else if(order.name == "DES Postpaid"){
                println("=== this name "+order.name)
                itemView.topUpNumberTV.text = "Acc No: " +order.number
            }else if(order.name == "Progresif Postpaid"){
                println("=== this name "+order.name)
                itemView.topUpNumberTV.text = "Acc No: " +order.number
            }

            else if(productToImageDescMap != null){
                // Every other name that reaches this branch needs a map entry, where first is a
                // drawable and second a format string. For example, an entry whose string is "No:
                // %s", with number 123, shows "No: 123".
                itemView.topUpItemIcon.setImageResource(productToImageDescMap[order.name]!!.first)
                val desc = itemView.context.getString(productToImageDescMap[order.name]!!.second)
                val host = String.format(desc, order.number)
                itemView.topUpNumberTV.text = host
            }else {
                // With no map, the raw number is shown and the icon stays cleared.
                itemView.topUpNumberTV.text = order.number
            }

            // The amount is appended with no space, so an amount of 10 shows BND10.
            itemView.topUpAmountTV.text = "BND" + order.amount
            // The Bundle is built at bind time, so a tap hands over the order as it was when the
            // row was last bound, under the key EXTRA_ORDER_ITEM.
            val bundle = Bundle()
            bundle.putParcelable("EXTRA_ORDER_ITEM", order)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    callback?.onItemClicked(bundle)
                }
            })
        }

    }
}
