/*
 * Binds a list of saved bank cards into RecyclerView rows. Each row gets a background image, a
 * bank logo, a card-type logo, the bank name, the masked last digits and the expiry date.
 * ViewHolder.bindNotification fills every view of a row from one BankCard and loads the images
 * through Picasso. A tap packs the card's fields into a Bundle and passes it to the optional
 * Callback.
 */
package com.pelnovo.mybillpayment.ui.cards.recycler

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.pelnovo.mybillpayment.R
import com.pelnovo.mybillpayment.model.BankCard
import com.pelnovo.mybillpayment.ui.cards.RoundedCornersTransformation

class BankCardRecyclerAdapter(bankCards: List<BankCard>) : RecyclerView.Adapter<BankCardRecyclerAdapter.ViewHolder>() {
  /**
   * The cards are copied into a fresh list, so later edits to the constructor's list are not seen
   * here. Assigning a new list does not by itself notify the RecyclerView.
   */
  var cards: List<BankCard> = ArrayList<BankCard>().apply { addAll(bankCards) }

  /**
   * This stays null until the host sets it; while it is null, row taps do nothing.
   */
  var callback: Callback? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
      ViewHolder(
          LayoutInflater.from(parent.context)
              .inflate(R.layout.item_card, parent, false))

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bindNotification(cards[position])
  }

  /**
   * If the payloads include "Selection-Changed", the row keeps its current views and images. Any
   * other payload, or an empty payload list, runs the full bind.
   */
  override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
    if (payloads.contains("Selection-Changed"))
      return
    else {
      holder.bindNotification(cards[position])
    }
  }

  override fun getItemCount(): Int = cards.size

  inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    // Off-screen target for Picasso, one per row, so loading a row's next card cancels the load
    // of the card it showed before. On success its drawable becomes the background; on error the
    // background is left as it was.
    private val bt = ImageView(view.context)

    /**
     * Rows are recycled, so each branch below has to reset whatever a previous card set on the
     * same views. For example, it clears the logo or falls back to the default card-type image.
     */
    fun bindNotification(card: BankCard) {
      itemView.findViewById<ImageView>(R.id.goToIcon).visibility = View.VISIBLE
      val transformation = RoundedCornersTransformation(8, 1)
      val imageView = itemView.findViewById<View>(R.id.cardItemLayout) as ImageView

      // Load the card background off-screen, then apply it as the item's background drawable
      Picasso.with(bt.context)
          .load(card.backgroundLogo)
          .transform(transformation)
          .into(bt, object : com.squareup.picasso.Callback {
            override fun onSuccess() {
              // The load only targets the off-screen view, so the loaded, rounded drawable is
              // copied onto the visible layout here.
              imageView.setBackgroundDrawable(bt.drawable)

            }

            override fun onError() {

            }
          })

      // The logo is loaded only when bankLogo contains "http"; otherwise logocard is cleared, with
      // any load of the row's previous card cancelled.
      if (card.bankLogo.contains("http")) {
        Picasso.with(itemView.context)
          .load(card.bankLogo)

          .into(itemView.findViewById<ImageView>(R.id.logocard), object : com.squareup.picasso.Callback {
            override fun onSuccess() {
              // Once the logo arrives, the bank name is written again from anotherbankname.
              itemView.findViewById<TextView>(R.id.bankNameTV).setText(card.anotherbankname)

            }

            override fun onError() {

            }
          })

      } else {
        Picasso.with(itemView.context).cancelRequest(itemView.findViewById<ImageView>(R.id.logocard))
        itemView.findViewById<ImageView>(R.id.logocard).setImageDrawable(null)
      }

      // Both recognised card types load cardtypeImg. Any other value cancels a pending load on
      // this recycled view and shows the built-in fallback drawable.
      if (card.cardType.contains("VISA"))
        Picasso.with(itemView.context).load(card.cardtypeImg).into(itemView.findViewById<ImageView>(R.id.cardLogo))
      else if (card.cardType.contains("MASTERCARD"))
        Picasso.with(itemView.context).load(card.cardtypeImg).into(itemView.findViewById<ImageView>(R.id.cardLogo))
      else {
        Picasso.with(itemView.context).cancelRequest(itemView.findViewById<ImageView>(R.id.cardLogo))
        itemView.findViewById<ImageView>(R.id.cardLogo).setImageResource(R.drawable.visacard_canvas)
      }

      // Every branch shows anotherbankname and makes the label visible; only the last branch also
      // prints the name to standard output.
      if (card.anotherbankname.contains("BIBD")) {
        itemView.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
        itemView.findViewById<TextView>(R.id.bankNameTV).visibility = View.VISIBLE
      }
      else if(card.anotherbankname.contains("Baiduri")) {
        itemView.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
        itemView.findViewById<TextView>(R.id.bankNameTV).visibility = View.VISIBLE
      }
      else if(card.anotherbankname.contains("Standard")) {
        itemView.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
        itemView.findViewById<TextView>(R.id.bankNameTV).visibility = View.VISIBLE
      }else{
        itemView.findViewById<TextView>(R.id.bankNameTV).text = card.anotherbankname
        itemView.findViewById<TextView>(R.id.bankNameTV).visibility = View.VISIBLE
      println("=== abn lagi "+card.anotherbankname)

      }



      // This reads four characters from lastDigits, so the string needs at least four; a shorter
      // one throws. For "4821", the mask receives '4', '8', '2' and '1'.
      itemView.findViewById<TextView>(R.id.cardNumber).text =
          String.format(itemView.context.getString(R.string.card_number_last_four_mask),card.lastDigits[0],card.lastDigits[1],card.lastDigits[2],card.lastDigits[3])

      // Month and year are passed to the expiry mask exactly as stored.
      itemView.findViewById<TextView>(R.id.cardExpiryDate).text =
          String.format(itemView.context.getString(R.string.card_expiration_date_mask),card.month, card.year)

      // The listener is replaced on every bind, so a tap reports the card the row shows now.
      // CARD_NO4 carries lastDigits as stored.
      itemView.setOnClickListener {
        val bundle = Bundle()

        bundle.putString("CARD_NO4", card.lastDigits)
        bundle.putString("CARD_YEAR", card.year)
        bundle.putString("CARD_MONTH", card.month)
        bundle.putString("BANK_NAME", card.bankName)
        bundle.putString("CARD_INDEX", card.index)
        bundle.putBoolean("IS_CARD_DEFAULT", card.isDefault)

        callback?.onItemClicked(bundle)
      }
    }
  }

  /**
   * The host implements this to receive the Bundle of the tapped card.
   */
  interface Callback {
    fun onItemClicked(bundle: Bundle)
  }
}
