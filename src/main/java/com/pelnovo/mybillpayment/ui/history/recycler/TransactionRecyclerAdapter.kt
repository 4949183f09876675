/*
 * Shows a list of transaction records in a RecyclerView, one inflated row per record, and reports
 * row taps to an optional callback. The constructor copies the given list into the adapter's own
 * mutable list, which onBindViewHolder and getItemCount both read. A tap puts the tapped record
 * into a Bundle under "EXTRA_TRANSACTION" and passes it, with the holder's position, to the
 * callback.
 */
package com.pelnovo.mybillpayment.ui.history.recycler

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.TransactionRecord

class TransactionRecyclerAdapter(transactions: List<TransactionRecord>) : RecyclerView.Adapter<TransactionRecyclerAdapter.ViewHolder>() {

    var transactions: MutableList<TransactionRecord> = arrayListOf()

    var callback: Callback? = null

    init {
        // Copies the list so later changes to the caller's list don't change what is shown; edits
        // to this list need a notify call before rows update.
        this.transactions = ArrayList(transactions)
        print("=== transaction history recycler $transactions")
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindTransaction(transaction: TransactionRecord) {
            itemView.findViewById<TextView>(R.id.date).text = transaction.date
            itemView.findViewById<TextView>(R.id.refNo).text = transaction.refNo
            itemView.findViewById<TextView>(R.id.type).text = transaction.billerType
            itemView.findViewById<TextView>(R.id.amount).text = transaction.amount
            // Only a status of exactly "00" shows the tick; any other value, empty included, shows
            // the red cross.
            itemView.findViewById<ImageView>(R.id.status).setImageResource(if (transaction.status == "00") R.drawable.tick else R.drawable.redx)

            itemView.setOnClickListener {
                val bundle = Bundle()
                bundle.putParcelable("EXTRA_TRANSACTION", transaction)
                // The position is read when the tap happens, not when the row was bound; with no
                // callback set, a tap does nothing.
                callback?.onItemClicked(bundle, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindTransaction(transactions[position])
    }

    override fun getItemCount(): Int {
        return transactions.size
    }

    interface Callback {
        fun onItemClicked(bundle: Bundle, position: Int)
    }

}
