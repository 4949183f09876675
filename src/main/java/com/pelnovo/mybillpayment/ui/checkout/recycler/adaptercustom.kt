/*
 * Lists completed transactions in a RecyclerView, one row per transDetails, showing its reference,
 * name, amount and a status icon. The constructor copies the given items into a new ArrayList, so
 * later changes to the caller's list don't reach the adapter. onCreateViewHolder inflates a row,
 * and onBindViewHolder passes the item at that position to the holder's bindTransaction.
 */
package com.pelnovo.mybillpayment.ui.checkout.recycler

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.transDetails

class adaptercustom(transactioncomplete: List<transDetails>) :
    RecyclerView.Adapter<adaptercustom.ViewHolder>() {

    /**
     * Public and replaceable. After assigning a new list, the caller must notify the adapter for
     * the rows to change.
     */
    var transcomplete: List<transDetails> = ArrayList<transDetails>().apply { addAll(transactioncomplete) }
    var callback : Callback? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_adaptercustom,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindTransaction(transcomplete[position])
        print("=== transcomplete adapter $transcomplete")
    }

    override fun getItemCount(): Int {
        return transcomplete.size
    }

    /**
     * Contract for reporting a clicked row as a Bundle plus its position.
     */
    interface  Callback{
        fun onItemClicked(bundle : Bundle, position: Int)
    }


    inner class ViewHolder(view:View) : RecyclerView.ViewHolder(view){
        /**
         * Looks up each child view on every bind instead of caching the views in the holder.
         */
        fun bindTransaction(transaction: transDetails){
            itemView.findViewById<TextView>(R.id.refNo).text = transaction.ref
            itemView.findViewById<TextView>(R.id.type).text = transaction.name
            itemView.findViewById<TextView>(R.id.amount).text = transaction.amount
            print("=== amount adaptercustom ${transaction.amount}")

            // Only an exact "00" shows the tick. Any other status, e.g. "05", shows the red cross.
            itemView.findViewById<ImageView>(R.id.status).setImageResource(when (transaction.status) {
                    "00" -> R.drawable.tick
                    else -> R.drawable.redx
            })
        }
    }
}
