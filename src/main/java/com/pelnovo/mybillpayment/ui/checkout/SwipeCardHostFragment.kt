/*
 * Shows one bank card as a page of the checkout swipe menu, taking the BankCard from the
 * fragment's arguments under EXTRA_CARD when the view is created. onCreateView inflates the layout
 * and then, only if a card is present, starts Picasso loads for the background, network logo and
 * bank logo, and fills in the bank name, the masked last digits and the expiry date. The creator
 * must set the arguments before the view is built, as CheckoutBankCardAdapter does. With no card,
 * the layout comes back unfilled. lastDigits needs at least four entries, or the indexing for the
 * card number throws.
 */
package com.pelnovo.mybillpayment.ui.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.ui.cards.RoundedCornersTransformation

/**
 * A fragment representing a card item in the card swipe menu
 */
class SwipeCardHostFragment : Fragment() {

    companion object {
        /**
         * Bundle key for the Parcelable BankCard. CheckoutBankCardAdapter writes it and
         * onCreateView reads it.
         */
        const val EXTRA_CARD = "EXTRA_CARD"
    }

    /**
     * Reassigned from the arguments on every onCreateView. It stays null when no card was passed,
     * and then nothing below runs.
     */
    var bankCard: BankCard? = null
    private val LOG_TAG = "SwipeCardHostFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_swipe_card_host, container, false)

        // get the card item from the fragment arguments
        bankCard = arguments?.getParcelable(EXTRA_CARD)

        // populate the view
        bankCard?.let { card ->
            run {
                // load the background image
                val transformation = RoundedCornersTransformation(8 , 1)
                val viewTarget = view.findViewById<ImageView>(R.id.cardItemLayout)
                // Off-screen ImageView used only as a Picasso target, so the rounded bitmap can
                // become the background of cardItemLayout rather than its image content.
                val bitmapTarget = ImageView(view.context)
                Picasso.with(bitmapTarget.context)
                    .load(card.backgroundLogo)
                    .transform(transformation)
                    .into(bitmapTarget, object : Callback {
                        override fun onSuccess() {
                            // Copies the drawable Picasso put on the helper view into the card
                            // layout's background. On error the background stays as the layout
                            // defines it.
                            viewTarget.setBackgroundDrawable(bitmapTarget.drawable)
                        }

                        override fun onError() {
                        }
                    })

                // Matching is a case-sensitive substring test, so "VISA_DEBIT" takes this branch.
                // VISA and MASTERCARD both load cardtypeImg from the network, while any other
                // type, e.g. "AMEX", gets the bundled visacard_canvas drawable.
                if (card.cardType.contains("VISA")) {
                    Picasso.with(view.context)
                        .load(card.cardtypeImg)
                        .into(view.findViewById<ImageView>(R.id.cardLogo))
                } else if(card.cardType.contains("MASTERCARD")){
                    Picasso.with(view.context)
                        .load(card.cardtypeImg)
                        .into(view.findViewById<ImageView>(R.id.cardLogo))
                } else {
                    view.findViewById<ImageView>(R.id.cardLogo).setImageResource(R.drawable.visacard_canvas)
                }

                // The bank logo is fetched only when the field contains "http". Otherwise logocard
                // keeps its layout default.
                if(card.bankLogo.contains("http")){
                    Picasso.with(view.context)
                        .load(card.bankLogo)
                        .into(view.findViewById<ImageView>(R.id.logocard), object : Callback {
                            // Sets bankNameTV again once the logo arrives, after the synchronous
                            // name block below has already set it.
                            override fun onSuccess() {view.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
                            }

                            override fun onError() {
                            }

                        })
                }

                // show the bank name
                if (card.anotherbankname.contains("BIBD")) {
                    // Every branch sets the same text and makes the label visible. Only the last
                    // branch also prints the name.
                    view.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
                    view.findViewById<TextView>(R.id.bankNameTV).visibility = View.VISIBLE
                }else if (card.anotherbankname.contains("Baiduri")) {
                    view.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
                    view.findViewById<TextView>(R.id.bankNameTV).visibility = View.VISIBLE
                }else if (card.anotherbankname.contains("Standard")) {
                    view.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
                    view.findViewById<TextView>(R.id.bankNameTV).visibility = View.VISIBLE
                } else {
                    view.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
                    view.findViewById<TextView>(R.id.bankNameTV).visibility = View.VISIBLE
                    println("=== abn lagi ${card.anotherbankname}")
                }

                // load card number label with the last four digits
                view.findViewById<TextView>(R.id.cardNumber).text = String.format(getString(R.string.card_number_last_four_mask),
                    card.lastDigits[0], card.lastDigits[1], card.lastDigits[2],  card.lastDigits[3])

                // display expiration date
                view.findViewById<TextView>(R.id.cardExpiryDate).text = String.format(getString(R.string.card_expiration_date_mask), card.month, card.year)
            }
        }

        // The view is returned whether or not a card was found. Picasso callbacks may still fire
        // on it later.
        return view
    }

}
