/*
 * Shows favourite items as cards, each with an icon picked from the item's name plus its number
 * and description. Every bind reads the adapter's own list in favs. A tap on a card passes the
 * item at that position to onItemClick. A bind whose payloads include the Selection-Changed marker
 * leaves the card's views as they are.
 */
package com.pelnovo.mybillpayment.ui.cart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.FavItem

class FavListRecyclerAdapter(favlist:List<FavItem>): RecyclerView.Adapter<FavListRecyclerAdapter.ViewHolder>(){

    var myfav = emptyList<FavItem>()
    /**
     * A copy of the constructor list, so later changes to that list do not reach the adapter. A
     * new list assigned here needs a notify call before rows redraw.
     */
    var favs: List<FavItem> = ArrayList(favlist)

    var onItemClick: ((FavItem) -> Unit)? = null
    var callback: Callback? = null

    override fun onBindViewHolder(holder:ViewHolder, position: Int) {
        val item = favs[position]
        holder.bindNotification(favs[position])

    }

    interface Callback {
        fun onItemClicked(bundle: Bundle)
    }


    override fun onCreateViewHolder(parent:ViewGroup, viewType: Int): FavListRecyclerAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fav, parent, false)
        view.layoutParams.width = parent.measuredWidth / 3
        view.layoutParams.height = parent.measuredWidth /3
        // These params size each card to 35% of the parent's width at inflation time and the
        // parent's full height. For example, a 1000-pixel parent gives 350-pixel cards.
        view.layoutParams =
            ViewGroup.LayoutParams((parent.width * 0.35).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)

        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder:ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only a payload list holding "Selection-Changed" skips the rebind. An empty list, as in a
        // full bind, redraws the card.
        if (!payloads.contains("Selection-Changed")){
            holder.bindNotification(favs[position])
        }
    }

    override fun getItemCount(): Int = favs.size


    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){

        init {
            itemView.setOnClickListener{
                // The position is read at click time, so the callback gets the item now at that
                // row. A row being removed or not yet laid out has no position and ignores the tap.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(favs[adapterPosition])
            }
        }
        fun bindNotification(fav:FavItem){
           val image = itemView.findViewById<ImageView>(R.id.imfav)
           // Names must match exactly, including case. Any other name falls back to the charity
           // icon.
           image.setImageResource(
              when (fav.name){
                  "POWERInstant" -> R.drawable.pwricon
                  "EASI Top-Up" -> R.drawable.phoneicon
                  "Progresif TopUp" -> R.drawable.phoneicon
                  else -> R.drawable.charity_icon
              }
           )
           itemView.findViewById<TextView>(R.id.tvfavnumber).text = fav.number
           itemView.findViewById<TextView>(R.id.tvfavdesc).text = fav.description
        }

    }
}
