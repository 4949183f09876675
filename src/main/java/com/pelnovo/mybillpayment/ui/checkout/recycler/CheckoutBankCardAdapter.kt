/*
 * Feeds a pager one SwipeCardHostFragment per BankCard, in list order, and hands each card over
 * through the fragment's argument Bundle.
 */
package com.pelnovo.mybillpayment.ui.checkout.recycler

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.ui.checkout.SwipeCardHostFragment

class CheckoutBankCardAdapter(fragmentManager: FragmentManager,
                              val cards: List<BankCard>
) : FragmentPagerAdapter(fragmentManager) {
    private val LOG_TAG = "CheckoutBankCardAdapter"
    /**
     * The pager asks for this when it holds no fragment for a position. position must lie in 0
     * until cards.size.
     */
    override fun getItem(position: Int): Fragment {
        val frag = SwipeCardHostFragment()
        val args = Bundle()
        // pass the card object to the fragment through its arguments
        val card = cards[position]
        args.putParcelable(SwipeCardHostFragment.EXTRA_CARD, card)
        // Arguments are set before the fragment is attached, so onCreateView can read them and
        // they survive recreation.
        frag.arguments = args
        return frag
    }

    override fun getCount(): Int {
        return cards.size
    }
}
