/*
 * Shows each string of the list as a row from item_bank_name in a RecyclerView and passes the
 * string of a tapped row to the optional callback.
 */
package com.pelnovo.mybillpayment.ui.standingorder.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.ui.topup.recycler.BankNameSpinnerCallback

class SpinnerWithHintAdapter(val str: List<String>) :
    RecyclerView.Adapter<SpinnerWithHintAdapter.ViewHolder>() {
        /**
         * Read at tap time, so setting it after binding still works; while null, taps do nothing.
         */
        var callback: BankNameSpinnerCallback? = null

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bindBankName(str: String) = with(itemView) {
                this.findViewById<TextView>(R.id.bankNameTV).apply {
                    text = str
                }

                // Reset on each bind, so a recycled row reports its current string, not an earlier
                // one.
                setOnClickListener { callback?.onSomethingPicked(str) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // False, because RecyclerView attaches the row itself.
            val view = inflater.inflate(R.layout.item_bank_name, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // bind the item
            holder.bindBankName(str[position])
        }

        /**
         * An empty list gives no rows.
         */
        override fun getItemCount(): Int {
            return str.size
        }
    }
