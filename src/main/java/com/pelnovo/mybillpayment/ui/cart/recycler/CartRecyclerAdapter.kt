/*
 * Lists the cart, one row per item, showing the product name and the amount in BND rounded to two
 * places. Each row also has a number line and a description line whose wording depends on the
 * product name. Five names get fixed wording. Any other product takes its icon and a string
 * template from productToImageDescMap, filled with the item's number. Before branching, each bind
 * clears the icon and makes the description visible again, so a recycled row drops those
 * leftovers.
 */
package com.pelnovo.mybillpayment.ui.cart.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.CartItem

import java.math.BigDecimal

/**
 * The map is keyed by product name, with first a drawable resource and second a string resource.
 * When it is not null, every name outside the five handled by name must be a key, or the !!
 * lookups throw a NullPointerException.
 */
class CartRecyclerAdapter(cartItems:List<CartItem>, val productToImageDescMap: HashMap<String, Pair<Int, Int>>?): RecyclerView.Adapter<CartRecyclerAdapter.ViewHolder>() {
    var cartItems: List<CartItem> = ArrayList(cartItems)


    override fun onCreateViewHolder(parent:ViewGroup, viewType: Int): CartRecyclerAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cart, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder:ViewHolder, position: Int) {
        holder.bindNotification(cartItems[position])
    }

    override fun getItemCount(): Int = cartItems.size


    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){

        fun bindNotification(cart: CartItem) {

            println("=== here too")
                itemView.findViewById<TextView>(R.id.topUpTypeTV).text = cart.name
                // Rounding half up turns 5.005 into 5.01 and 5 into 5.00. With a positive scale,
                // toString gives plain digits, so the text reads BND5.01 with no space.
                val tempAmount = cart.amount.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
                val tpamount = "BND" + tempAmount
                itemView.findViewById<TextView>(R.id.topUpAmountTV).text = tpamount
                // sets number, description and icon based on product; a recycled row first loses
                // the icon and hidden description of the item it showed before
                itemView.findViewById<ImageView>(R.id.topUpItemIcon).setImageDrawable(null)
                itemView.findViewById<TextView>(R.id.topUpDescriptionTV).visibility = View.VISIBLE
                if (cart.name == "Charities") {

                    itemView.findViewById<TextView>(R.id.topUpNumberTV).text = cart.number
                    // INVISIBLE hides the description but keeps its space in the layout.
                    itemView.findViewById<TextView>(R.id.topUpDescriptionTV).visibility = View.INVISIBLE

                } else if (cart.name == "Progresif ZOOM!") {
                    // This product shows its description on the number line and blanks the
                    // description view.
                    itemView.findViewById<TextView>(R.id.topUpNumberTV).text = cart.description
                    itemView.findViewById<TextView>(R.id.topUpDescriptionTV).text = ""
                }else if (cart.name == "imagine WiFi Prepaid") {
                    itemView.findViewById<TextView>(R.id.topUpNumberTV).text = "Deno: ${cart.number}"
                    itemView.findViewById<TextView>(R.id.topUpDescriptionTV).text = cart.description
                }else if (cart.name == "imagine Wish Prepaid") {

                    println("=== this name ${cart.name}")
                    // The number gets a plus sign, so "12345" shows as "Phone No: +12345".
                    itemView.findViewById<TextView>(R.id.topUpNumberTV).text = "Phone No: +${cart.number}"
                    itemView.findViewById<TextView>(R.id.topUpDescriptionTV).text = cart.description
                } else if (cart.name == "DES Postpaid") {

                    println("=== this name ${cart.name}")
                    itemView.findViewById<TextView>(R.id.topUpNumberTV).text = "Acc No: ${cart.number}"
                    itemView.findViewById<TextView>(R.id.topUpDescriptionTV).text = cart.description
                } else if (cart.name == "Progresif Postpaid") {

                    println("=== this name ${cart.name}")
                    itemView.findViewById<TextView>(R.id.topUpNumberTV).text = "Acc No: ${cart.number}"
                    itemView.findViewById<TextView>(R.id.topUpDescriptionTV).text = cart.description
                } else {
                    if (productToImageDescMap != null) {

                        println("=== here")
                        itemView.findViewById<ImageView>(R.id.topUpItemIcon).apply {
                            setImageResource(productToImageDescMap[cart.name]!!.first) // icon
                        }
                        // The string resource is a format template whose placeholder is filled
                        // with cart.number.
                        val description=
                            itemView.context.getString(productToImageDescMap[cart.name]!!.second).format(cart.number) // desc
                        itemView.findViewById<TextView>(R.id.topUpNumberTV).text = description
                    } else {
                        // Without a map, the raw number is shown and the icon stays cleared.
                        itemView.findViewById<TextView>(R.id.topUpNumberTV).text = cart.number
                    }

                    itemView.findViewById<TextView>(R.id.topUpDescriptionTV).text = cart.description
                }
        }
    }
}
