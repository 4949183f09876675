/*
 * Lists bank name strings, one per item_bank_name row, and reports the tapped name through a
 * BankNameSpinnerCallback.
 */
package com.pelnovo.mybillpayment.ui.cards.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.ui.topup.recycler.BankNameSpinnerCallback

/**
 * The list is kept as passed, not copied, so changes to it appear only after the adapter is
 * notified.
 */
class BankNameRecyclerAdapter(val banks: List<String>) : RecyclerView.Adapter<BankNameRecyclerAdapter.ViewHolder>() {
  var callback: BankNameSpinnerCallback? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
      ViewHolder(
          LayoutInflater.from(parent.context)
              .inflate(R.layout.item_bank_name, parent, false))

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bindBankName(banks[position])
  }

  override fun getItemCount(): Int = banks.size

  inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bindBankName(bankName: String) {
      itemView.findViewById<TextView>(R.id.bankNameTV).text = bankName

      // The listener is set on each bind so a recycled row reports its current name. If no
      // callback is set, the tap is ignored.
      itemView.setOnClickListener {
        callback?.onSomethingPicked(bankName)
      }
    }
  }
}
