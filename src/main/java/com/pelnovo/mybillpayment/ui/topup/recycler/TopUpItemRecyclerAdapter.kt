/*
 * Shows a list of Account rows in a RecyclerView, and every row uses the prepaid electric item
 * layout. onBindViewHolder passes the account at a position and the adapter-wide topUpType to the
 * holder. The holder picks the number's format string from that type, then fills the title and
 * number text. The rows change only when accounts is replaced.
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

class TopUpItemRecyclerAdapter(accounts: List<Account>, val topUpType: TopUpActivity.TopUpType) :
    RecyclerView.Adapter<TopUpItemRecyclerAdapter.ViewHolder>() {

    /**
     * The list is copied at construction, so later changes to the caller's list do not reach the
     * adapter. After a new list is assigned here, the RecyclerView must be notified before it
     * redraws.
     */
    var accounts: List<Account> = ArrayList(accounts)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindAccount(accounts[position], topUpType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_prepaid_electric, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return accounts.size
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * ELECTRIC passes the whole number as one format argument. The phone and account types
         * split it into two arguments. Types not listed here set neither text view.
         */
        fun bindAccount(account: Account, viewType: TopUpActivity.TopUpType) {
            when (viewType) {
                TopUpActivity.TopUpType.ELECTRIC -> {
                    itemView.findViewById<TextView>(R.id.topUpItemTitle).text = account.description
                    itemView.findViewById<TextView>(R.id.topUpItemNumber).text =
                        formatString(account.number, R.string.top_up_meter_no)
                }

                TopUpActivity.TopUpType.PROGRESIF,
                TopUpActivity.TopUpType.EASI,
                TopUpActivity.TopUpType.IMAGINEWISHPREPAID -> {
                    itemView.findViewById<TextView>(R.id.topUpItemTitle).text = account.description
                    itemView.findViewById<TextView>(R.id.topUpItemNumber).text =
                        formatString(account.number, R.string.top_up_phone_no, true)
                }

                TopUpActivity.TopUpType.DES,
                TopUpActivity.TopUpType.PROGRESIFPOSTPAID -> {
                    itemView.findViewById<TextView>(R.id.topUpItemTitle).text = account.description
                    itemView.findViewById<TextView>(R.id.topUpItemNumber).text =
                        formatString(account.number, R.string.top_up_accountno, true)
                }
                else -> {
                }
            }
        }

        // With number set, the first three characters and the rest are passed as separate format arguments
        private fun formatString(str: String, res: Int, number: Boolean = false): String {
            // The split needs at least three characters, or substring throws. For example,
            // "0123456789" gives "012" and "3456789" as the two arguments.
            return if (number)
                String.format(view.context.getString(res), str.substring(0..2), str.substring(3))
            else
                String.format(view.context.getString(res), str)
        }
    }
}
