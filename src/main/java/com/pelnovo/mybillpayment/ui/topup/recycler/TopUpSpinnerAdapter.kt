/*
 * Lists Account entries as rows for a picker, and every row uses the top-up spinner item layout.
 * Binding fills the description and number text and shows or hides the plus and dash markers by
 * topUpType. It also sends a row click to the callback. Only onSomethingPicked is called from
 * here. The owner sets callback and must notify the adapter if it replaces accounts.
 */
package com.pelnovo.mybillpayment.ui.topup.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.Account
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity
import com.pelnovo.mybillpayment.ui.topup.TopUpActivity.TopUpType

class TopUpSpinnerAdapter(accounts: List<Account>, val topUpType: TopUpActivity.TopUpType) :
    RecyclerView.Adapter<TopUpSpinnerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_spinner_top_up, parent, false)
        return ViewHolder(view)
    }

    /**
     * The callback is read at click time, so it can be set after rows are bound. While it is null,
     * clicks do nothing.
     */
    var callback: AccountSpinnerCallback? = null
    var accounts: List<Account> = ArrayList(accounts)

    override fun getItemCount(): Int {
        return accounts.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindAccount(accounts[position], topUpType)
    }

    /**
     * The holder is an inner class so that its click listener can reach the adapter's callback.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bindAccount(account: Account, topUpType: TopUpType) {

            // Visibility changes only for the listed types. Other types leave both markers as the
            // layout or an earlier bind set them.
            when (topUpType) {
                TopUpType.EASI,
                TopUpType.PROGRESIF,
                TopUpType.IMAGINEWISHPREPAID -> {
                    itemView.findViewById<TextView>(R.id.topUpItemPlus).visibility = View.VISIBLE
                }
                TopUpType.GOOGLE,
                TopUpType.ITUNES,
                TopUpType.BLIZZARD,
                TopUpType.MINECRAFT,
                TopUpType.KARMAKOIN,
                TopUpType.CRUNCHYROLL,
                TopUpType.ROBLOX,
                TopUpType.PLAYSTATION,
                TopUpType.NINTENDO,
                TopUpType.XBOX,
                TopUpType.WOW,
                TopUpType.IMAGINEWIFIPREPAID -> {
                    itemView.findViewById<TextView>(R.id.topUpDash).visibility = View.GONE
                }
                else -> {

                }
            }

            itemView.findViewById<TextView>(R.id.topUpItemDescription).text = account.description
            itemView.findViewById<TextView>(R.id.topUpItemNumber).text = account.number
            itemView.setOnClickListener { callback?.onSomethingPicked(account) }
        }
    }

}
